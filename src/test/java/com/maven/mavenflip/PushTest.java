/*
 * Robolectric tests that feed Firebase messaging intents straight into the app's FirebaseService.
 * They inspect the notifications posted through the NotificationManager shadow and the calls the
 * stub content server records. Setup clears PushGCMUtil's static App field by reflection, then
 * waits for the app's catalogue loads to finish. appIn sets the process importance that the shadow
 * ActivityManager reports. A notification's content PendingIntent is unpacked to its saved Intent
 * and followed through LaunchApp.follow to the activity it ends on.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.maven.common.push.PushGCMUtil;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.FirebaseService;
import com.maven.mavenflip.view.activity.IssueDetailActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ContentServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Push: an FCM message delivered to FirebaseService as the system does shows a notification whose
 * tap opens what it points to; the app registers its install and push token with the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The current test's application, fetched in setup after the static field is cleared.
     */
    private MavenFlipApp app;

    @BeforeClass
    public static void server() {
        ContentServer.start();
    }

    @Before
    public void catalogue() throws Exception {
        Field f = PushGCMUtil.class.getDeclaredField("App");      // App is set once per process, and each test has its own app
        f.setAccessible(true);
        // Passing null as the target sets the static field back to null.
        f.set(null, null);
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // Waits for both the publication and the issue loads; waitUntil gives up silently after 20
        // s, and the test then runs on whatever has been stored.
        waitUntil(() -> !app.loadingPublishs && !app.loadingIssues);
    }

    /** Where the app is when the message comes: FCM shows a background app's notification itself. */
    private void appIn(int importance) {
        // Built for this package and this pid so the importance applies to the app itself; the
        // package list is left null.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        // Replaces whatever the shadow reported before with this single process entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void pushOfAnIssueOpensIt() throws Exception {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);     // FirebaseService builds it
        // The first stored issue; the cd of its publication together with its ed identify it in
        // the message.
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        String cd = app.getDatasourceReadonly().getPublish(issue.getIdPublish()).getCd();
        // deliver returns every notification posted; the saved Intent of the first one's content
        // PendingIntent is what a tap would send.
        Intent tap = shadowOf(deliver(message().putExtra("cd", cd).putExtra("ed", issue.getEd())).get(0).contentIntent).getSavedIntent();
        Activity shown = LaunchApp.follow(tap, 30).get();
        assertTrue(shown.getClass().getName(), shown instanceof IssueDetailActivity);
        // The detail must have been opened for this issue, passed as its id_issue extra.
        assertEquals(issue.getDbId(), shown.getIntent().getExtras().getInt("id_issue"));
    }

    @Test
    public void pushWithALinkOpensThePage() throws Exception {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);         // FCM shows it
        // A link built from the server's base URL, which the tap should open unchanged in the web
        // view.
        String link = app.getString(R.string.urlWebservicePublish) + "?service=banca";
        Intent tap = shadowOf(deliver(message().putExtra("link", link)).get(0).contentIntent).getSavedIntent();
        Activity shown = LaunchApp.follow(tap, 30).get();
        assertEquals(com.maven.noticias.WebViewActivity.class, shown.getClass());
        assertEquals(link, shown.getIntent().getStringExtra("url"));
    }

    @Test
    public void noNotificationWhenNotificationsAreOff() {
        // Only the in-memory config is changed here; saveConfig is not called.
        app.config.setReceiveNotifications(false);
        // An empty list means no notification was posted at all.
        assertTrue(deliver(message().putExtra("link", "http://localhost/")).isEmpty());
    }

    @Test
    public void atStartTheAppRegistersItsInstallDeviceAndPushTokenWithTheServer() throws Exception {
        LaunchApp.launcher();
        // A NEW_TOKEN intent carrying a token extra, delivered to a fresh service the way FCM
        // hands over a new push token.
        Robolectric.buildService(FirebaseService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        // The token counts as handled once it is stored under the TOKEN_ID config key.
        waitUntil(() -> "token-1".equals(app.getDatasourceReadonly().getConfig("TOKEN_ID")));
        // The device's ANDROID_ID, which the server should have received as user, deviceKey and
        // username.
        String device = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        String key = app.getDatasourceReadonly().getConfig("MAVEN_ID");
        assertTrue(received("/flip/install", "user", device));
        assertTrue(received("/device/registerDevice", "deviceKey", device));
        assertTrue(received("/flip/push", "chave", key, "token", "token-1", "username", device));
    }

    /** Whether the server recorded a call to the path with these parameters (name, value, ...). */
    private static boolean received(String path, String... parameters) {
        // Holds the shared list's lock while streaming it, so a call cannot be added mid-read.
        synchronized (ContentServer.registrations) {
            return ContentServer.registrations.stream().anyMatch(call -> {
                // Parameters come in pairs, the name at even and the value at odd indexes; for
                // example ("user", device) needs call.get("user") to equal device, and an odd
                // count would throw.
                for (int i = 0; i < parameters.length; i += 2)
                    if (!parameters[i + 1].equals(call.get(parameters[i]))) return false;
                return path.equals(call.get("path"));
            });
        }
    }

    /** An FCM notification message as it reaches the app. */
    private static Intent message() {
        // Each message gets its own id from nanoTime, so two deliveries in one test carry
        // different ids.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m" + System.nanoTime())
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Nova edição")
                .putExtra("gcm.n.body", "Chegou a nova edição");
    }

    private List<Notification> deliver(Intent message) {
        // Each delivery uses a new service instance; the main looper is then idled so any work it
        // posted runs before the notifications are read.
        Robolectric.buildService(FirebaseService.class).create().get().handleIntent(message);
        shadowOf(Looper.getMainLooper()).idle();
        return notifications();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s; unlike the waitFor helpers in the other tests, this one asserts
        // nothing when time runs out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 200 ms each round so delayed posts run, then
            // sleeps 50 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }
}
