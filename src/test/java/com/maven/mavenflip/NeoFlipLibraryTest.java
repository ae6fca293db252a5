package com.maven.mavenflip;

import static com.maven.mavenflip.LaunchApp.idle;
import static com.maven.mavenflip.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The NeoFlip library (issue 21) opens editions of the variant's publication (its cd), so it runs in
 * that build:
 *   mvn -B -ntp test -Dvariant=neoflip -Dtest=NeoFlipLibraryTest
 */
@RunWith(RobolectricTestRunner.class)
public class NeoFlipLibraryTest {

    @BeforeClass
    public static void server() {
        stubs.server.ContentServer.start();
    }

    @Test
    public void aSearchResultOpensItsEditionInTheReader() throws Exception {
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        NeoFlipMainActivity main = (NeoFlipMainActivity) LaunchApp.launcher().get();
        NeoFlipLoginActivity login = Robolectric.buildActivity(NeoFlipLoginActivity.class,
                new Intent(app, NeoFlipLoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText("leitor@editora.local");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("senha123");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(app::isLogin);

        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.nav_library);
        idle();
        View library = main.getSupportFragmentManager().findFragmentByTag("Frag").requireView();
        ((EditText) library.findViewById(R.id.txtSearch)).setText("recorde");    // in two editions
        library.findViewById(R.id.imgSearch).performClick();
        RecyclerView results = library.findViewById(R.id.recyclerResults);
        waitFor(() -> library.findViewById(R.id.txtResultTitle).isShown() && results.getAdapter().getItemCount() == 2);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 4000);
        for (int position = 0; position < 2; position++) {
            results.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgCover).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(NeoFlipHarpersEditionActivity.class.getName(), opened.getComponent().getClassName());
            ViewPager pages = Robolectric.buildActivity(NeoFlipHarpersEditionActivity.class, opened).setup().get()
                    .findViewById(R.id.viewPager);
            waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
        }
    }
}
