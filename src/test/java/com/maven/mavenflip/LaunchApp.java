package com.maven.mavenflip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: starts the app as a user does, from the command line (README). It starts the content
 * server (unless -Dserver=off), launches SplashActivity under Robolectric, follows the activities
 * that each one starts (Splash -> PosSplash -> main screen), prints the view tree of the screen
 * then shown and writes target/screenshots/launch-<Activity>.png. The variant is a build property:
 *   mvn test -Dtest=LaunchApp [-Dvariant=neoflip] [-Dserver=off] [-Dlaunch.seconds=20]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h640dp-xhdpi")
public class LaunchApp {

    /** Before the application is created: its onCreate starts the catalogue refresh. */
    @BeforeClass
    public static void server() {
        if (!"off".equals(System.getProperty("server")))
            stubs.server.ContentServer.start();
    }

    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("launch.seconds", 20L);
        ActivityController<? extends Activity> current = follow(new Intent(Intent.ACTION_MAIN)
                .setClassName("com.maven.mavenflip", SplashActivity.class.getName()), seconds);
        Activity a = current.get();
        System.out.println("=== variant " + System.getProperty("variant", "classic") + ": " + a.getClass().getName() + " shown; view tree:");
        dump(a.getWindow().getDecorView(), "");
        System.out.println("=== screenshot: " + screenshot(a, "launch-" + a.getClass().getSimpleName()).getAbsolutePath());
    }

    /** The app's start from the launcher (SplashActivity), followed to the screen it shows. */
    static ActivityController<? extends Activity> launcher() throws Exception {
        return follow(new Intent(Intent.ACTION_MAIN).setClassName("com.maven.mavenflip", SplashActivity.class.getName()), 30);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
    }

    /** Once the list holds items, lays it out and taps its first row; returns that row's tag. */
    static Object tapFirst(androidx.recyclerview.widget.RecyclerView list) throws Exception {
        return tap(list, 0);
    }

    /** Once the list holds that row, lays it out and taps it; returns the row's tag. */
    static Object tap(androidx.recyclerview.widget.RecyclerView list, int row) throws Exception {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > row);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        Object tag = list.getChildAt(row).getTag();
        list.getChildAt(row).performClick();
        return tag;
    }

    /**
     * Starts the activity of the intent, lets its work run, and moves on to each activity it starts,
     * as the system would; returns the last one, once nothing new is started for two seconds.
     */
    static ActivityController<? extends Activity> follow(Intent intent, long seconds) throws Exception {
        ActivityController<? extends Activity> current = start(intent);
        long end = System.currentTimeMillis() + seconds * 1000, quiet = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() < quiet) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);                                   // background work (catalogue refresh)
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next != null) {
                ActivityController<? extends Activity> previous = current;
                current = start(next);
                if (previous.get().isFinishing()) previous.pause().stop().destroy();
                else previous.pause().stop();
                quiet = System.currentTimeMillis() + 2000;
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("=== start " + cls.getName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static File screenshot(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    static void dump(View v, String indent) {
        String id = v.getId() == View.NO_ID || v.getId() < 0 ? "" : " #" + entryName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String vis = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + v.getClass().getName() + id + text + vis + " [" + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String entryName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }
}
