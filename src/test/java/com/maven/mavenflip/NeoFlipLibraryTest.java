/*
 * Drives the NeoFlip library screen under Robolectric against the stub content server, comparing
 * what it lists with what the app stored from the launch's refresh. Before each test, library()
 * launches the app through LaunchApp.launcher, logs a reader in on a separately built login
 * activity, and selects the library tab on the main screen it keeps. Each test then types, taps or
 * edits stored issues and pumps the main looper with idle or waitFor until results land. The
 * helpers opens and shown both work on that kept main activity, so they assume library() has
 * already run.
 */
package com.maven.mavenflip;

import static com.maven.mavenflip.LaunchApp.idle;
import static com.maven.mavenflip.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity;
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter;
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter;
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryAdvancedSearchFragment;
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The NeoFlip library lists and opens editions of the variant's publication (its cd),
 * so it runs in that build:
 *   mvn -B -ntp test -Dvariant=neoflip -Dtest=NeoFlipLibraryTest
 */
@RunWith(RobolectricTestRunner.class)
public class NeoFlipLibraryTest {

    /**
     * The application under test: its datasources and login flag are read to see what the screens
     * did.
     */
    private MavenFlipApp app;
    /**
     * The cast fails with a ClassCastException if the launcher chain ends on any other activity.
     */
    private NeoFlipMainActivity main;

    /**
     * Runs once for the class, before any test's application exists, so the refresh started by the
     * launch finds the server up.
     */
    @BeforeClass
    public static void server() {
        stubs.server.ContentServer.start();
    }

    /** The app's start, a subscriber's login (the library opens editions to readers logged in), the library tab. */
    @Before
    public void library() throws Exception {
        // The application Robolectric created for this test.
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // launcher() follows Splash through every activity it starts, for up to 30 seconds, and
        // returns the last one.
        main = (NeoFlipMainActivity) LaunchApp.launcher().get();
        // Built outside the launcher chain and never finished here; only its effect on the shared
        // application matters.
        NeoFlipLoginActivity login = Robolectric.buildActivity(NeoFlipLoginActivity.class,
                new Intent(app, NeoFlipLoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText("leitor@editora.local");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("senha123");
        login.findViewById(R.id.btnLogin).performClick();
        // The login answer comes from another thread, so waitFor pumps the main looper until
        // isLogin is true, failing with "timed out" after 20 seconds.
        waitFor(app::isLogin);
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.nav_library);
        // Lets the fragment transaction started by the tab change commit before tests look up its
        // views.
        idle();
    }

    @Test
    public void theLibraryListsOnlyTheMagazinesEditionsAndOneOpens() throws Exception {
        // Looked up through the activity, so it finds the list of whichever fragment currently
        // holds this id.
        RecyclerView results = main.findViewById(R.id.recyclerResults);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        List<String> listed = new ArrayList<>(), magazines = new ArrayList<>();
        for (Issue issue : ((NeoFlipHarpersListEditionAdapter) results.getAdapter()).getLstIssue()) listed.add(issue.getEd());
        for (Issue issue : app.getDatasourceReadonly().getAllIssue(main.getString(R.string.cd))) magazines.add(issue.getEd());
        // The listing must equal the first eight stored issues for this cd, in the same order:
        // with 12 stored, items 0 to 7 are expected; with 5 stored, all 5.
        assertEquals(magazines.subList(0, Math.min(8, magazines.size())), listed);
        assertTrue(listed.contains("5101"));        // of 2025: the refresh asks for every year
        opens(results, 0);
    }

    @Test
    public void anAdvancedSearchByDateNarrowsTheEditions() throws Exception {
        // an empty form is refused as the form says, and nothing is searched
        main.findViewById(R.id.txtAdvancedSearch).performClick();
        idle();
        // Tapping the advanced-search link replaces the library with the form fragment under the
        // same tag.
        assertTrue(shown() instanceof NeoFlipLibraryAdvancedSearchFragment);
        main.findViewById(R.id.btnSearch).performClick();
        idle();
        // ShadowToast keeps the text of the latest toast, so this checks the refusal message.
        assertEquals(main.getString(R.string.neoflip_fill_at_least_one), ShadowToast.getTextOfLatestToast());
        // Still the form: the refused search did not switch back to the results.
        assertTrue(shown() instanceof NeoFlipLibraryAdvancedSearchFragment);

        // the day of the newest edition only
        Issue newest = app.getDatasourceReadonly().getAllIssue(main.getString(R.string.cd)).get(0);
        // Formats the newest stored edition's day in the default locale and time zone; with the
        // same day as both bounds, only editions of that single day can match.
        String day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(newest.getData()));
        ((EditText) main.findViewById(R.id.txtDate1)).setText(day);
        ((EditText) main.findViewById(R.id.txtDate2)).setText(day);
        main.findViewById(R.id.btnSearch).performClick();
        idle();
        // A valid search swaps the library fragment back in to show the hits.
        assertTrue(shown() instanceof NeoFlipLibraryFragment);
        RecyclerView found = main.findViewById(R.id.recyclerResults);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        for (Issue hit : ((NeoFlipHarpersListEditionAdapter) found.getAdapter()).getLstIssue())
            assertEquals(day, new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(hit.getData())));
    }

    @Test
    public void aSearchResultOpensItsEditionInTheReader() throws Exception {
        // requireView throws if the library fragment has no view yet.
        View library = shown().requireView();
        ((EditText) library.findViewById(R.id.txtSearch)).setText("recorde");    // in two editions
        library.findViewById(R.id.imgSearch).performClick();
        RecyclerView results = library.findViewById(R.id.recyclerResults);
        // Waits for the title to show and for exactly two rows, so the search has finished.
        waitFor(() -> library.findViewById(R.id.txtResultTitle).isShown() && results.getAdapter().getItemCount() == 2);
        // Each call to opens consumes one started intent, so the second call checks the second
        // row's own intent.
        for (int position = 0; position < 2; position++) opens(results, position);
    }

    @Test
    public void aDownloadedEditionInAnEventRowIsRemovedThere() throws Exception {
        Issue downloaded = app.getDatasourceReadonly().getIssueByEd("5101");     // in the magazine's only event
        // Marks the stored issue fully downloaded and writes it back, so its event row offers
        // removal instead of download.
        downloaded.setDownloadStatus(100);
        app.getDatasourceWrite().updateIssueDownload(downloaded);
        RecyclerView events = main.findViewById(R.id.recyclerMain);
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getItemCount() == 1);
        events.measure(0, 0);
        // Fixed measure and layout make the list create view holders; without them
        // findViewHolderForAdapterPosition returns null.
        events.layout(0, 0, 1000, 4000);
        RecyclerView row = events.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerHorizontal);
        waitFor(() -> row.getAdapter() != null);
        row.measure(0, 0);
        // A wide layout lets the horizontal row create holders for several covers, including the
        // one searched for below.
        row.layout(0, 0, 4000, 1000);
        // Linear scan for the index of edition 5101; if it is absent, get throws
        // IndexOutOfBoundsException and the test fails.
        int position = 0;
        while (!((NeoFlipHarpersHorizontalAdapter) row.getAdapter()).getLstIssue().get(position).getEd().equals("5101")) position++;
        row.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgDownload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirmation, a stored status of 0 shows the download was removed.
        assertEquals(0, app.getDatasourceReadonly().getIssueByEd("5101").getDownloadStatus());
    }

    /** Taps the cover of that row: the reader opens and shows the edition's pages. */
    private void opens(RecyclerView results, int position) throws Exception {
        results.measure(0, 0);
        // Laid out 4000 pixels tall, so rows beyond what fits would have no holder and the next
        // line would throw a NullPointerException.
        results.layout(0, 0, 1000, 4000);
        results.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgCover).performClick();
        // Robolectric queues the started intent on the shadow instead of launching it;
        // getNextStartedActivity removes and returns it, or null if none.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NeoFlipHarpersEditionActivity.class.getName(), opened.getComponent().getClassName());
        // Builds the reader from that very intent, so its extras are what the cover tap put there.
        ViewPager pages = Robolectric.buildActivity(NeoFlipHarpersEditionActivity.class, opened).setup().get()
                .findViewById(R.id.viewPager);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
    }

    private Fragment shown() {
        // Fragments shown in the main container are all added under the tag "Frag".
        return main.getSupportFragmentManager().findFragmentByTag("Frag");
    }
}
