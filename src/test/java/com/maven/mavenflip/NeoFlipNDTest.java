/*
 * Exercises the ND variant's screens under Robolectric against the stub content server, checking
 * each screen against what that server serves. Before each test, the app's year is set to the
 * newest served edition's year and the launcher chain runs to the ND main screen, whose refresh
 * fills the datasource. Tests build each activity with the Intent its caller would send, then pump
 * the main looper with idle or waitFor until background answers land. Expected values come from
 * fetching the same publication endpoints over HTTP and from the stub server's users file, so
 * assertions follow the served data rather than fixed constants.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.maven.mavenflip.LaunchApp.idle;
import static com.maven.mavenflip.LaunchApp.tapFirst;
import static com.maven.mavenflip.LaunchApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.DateUtil;
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDChoosePlanActivity;
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDClubActivity;
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity;
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity;
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDMainActivity;
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDSubjectActivity;
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDEditionSearchFragment;
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDHomeFragment;
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDSubjectFragment;
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDSubjectListFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ND variant's jobs, each started by the Intent its caller builds, on the catalogue
 * the launcher's refresh stores from the content server. Its screens need the variant's values
 * (PDF downloader, the newspaper's cd, the first year), so they run in that build:
 *   mvn -B -ntp test -Dvariant=neoflipnd -Dtest=NeoFlipNDTest
 */
@RunWith(RobolectricTestRunner.class)
public class NeoFlipNDTest {

    private MavenFlipApp app;
    /**
     * Kept so a test can pause and resume the main screen and run its resume-time refresh again.
     */
    private ActivityController<? extends Activity> mainController;
    private NeoFlipNDMainActivity main;

    @BeforeClass
    public static void server() {
        stubs.server.ContentServer.start();
    }

    /** The app's own start, as a user opens it; the refresh asks for the year of the newest edition. */
    @Before
    public void start() throws Exception {
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // Must be set before launching, since the launch's refresh asks for app.year; servedDates
        // is newest first, so get(0) is the newest edition, and an empty catalogue throws
        // IndexOutOfBoundsException here.
        app.year = year(servedDates().get(0));
        mainController = LaunchApp.launcher();
        main = (NeoFlipNDMainActivity) mainController.get();
        // Tests below take the first stored issue and expect more than one edition, so a refresh
        // that stored too few fails here first.
        assertTrue(app.getDatasourceReadonly().getAllIssue().size() > 1);
    }

    @Test
    public void homeShowsTheNewestEdition() throws Exception {
        TextView date = main.findViewById(R.id.txtDate);
        // The cover date is filled in once the home's data arrives, so the test waits for
        // non-empty text.
        waitFor(() -> date != null && date.getText().length() > 0);
        assertTrue(shown(main) instanceof NeoFlipNDHomeFragment);
        // The home must show the newest served date in DateUtil's cover format.
        assertEquals(DateUtil.formatCoverDate(new Date(servedDates().get(0))), date.getText().toString());
    }

    @Test
    public void editionsTabListsTheEditionsOfTheChosenYear() throws Exception {
        tab(R.id.nav_editions);
        Spinner years = main.findViewById(R.id.spinnerYear);
        waitFor(() -> years != null && years.getAdapter() != null);
        // The last of the newest-first list is the oldest edition.
        int oldest = year(servedDates().get(servedDates().size() - 1));
        // Spinner items are compared as strings; if no item matches the oldest year, the selection
        // stays and the wait below times out.
        for (int i = 0; i < years.getCount(); i++)
            if (years.getItemAtPosition(i).equals(String.valueOf(oldest))) years.setSelection(i);
        idle();
        RecyclerView list = main.findViewById(R.id.recyclerAll);
        // Counts served editions of that year in UTC, the same zone year() uses: an edition at
        // 23:00 UTC on 31 December counts in that year.
        long served = servedDates().stream().filter(d -> year(d) == oldest).count();
        // The list must hold exactly that many rows, no more and no fewer.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == served);
    }

    @Test
    public void editionOpensMovesAndItsFavouritePageShowsInTheFavouritesTab() throws Exception {
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        NeoFlipNDEditionActivity reader = edition(issue.getEd());
        ViewPager pager = reader.findViewById(R.id.viewPager);
        assertTrue(pager.getAdapter().getCount() > 1);
        // Page index 1 is the second page, so the status bar's page number is one-based.
        pager.setCurrentItem(1);
        idle();
        assertTrue(((TextView) reader.findViewById(R.id.txtStatusBar)).getText().toString().endsWith("Pág. 2"));

        reader.findViewById(R.id.imgFavorite).performClick();
        // The favourites list opens on the main screen, not in the reader, so the favourite must
        // have been stored in shared data.
        drawer(R.id.action_favorites);
        RecyclerView pages = main.findViewById(R.id.recyclerPages);
        waitFor(() -> pages != null && pages.getAdapter() != null && pages.getAdapter().getItemCount() == 1);
        // The empty-list message is hidden once one favourite exists.
        assertEquals(View.GONE, main.findViewById(R.id.txtMessage2).getVisibility());
    }

    @Test
    public void downloadedEditionShowsInTheDownloadsTab() throws Exception {
        // download opens the reader, taps its download button and waits up to 60 seconds for
        // status 100.
        Issue issue = download(app.getDatasourceReadonly().getAllIssue().get(0).getEd());
        drawer(R.id.action_download);
        RecyclerView editions = main.findViewById(R.id.recyclerEditions);
        waitFor(() -> editions != null && editions.getAdapter() != null && editions.getAdapter().getItemCount() == 1);
        // The only downloaded issue must be the one just downloaded.
        assertEquals(issue.getEd(), app.getDatasourceReadonly().getAllIssueDownloads().get(0).getEd());
    }

    @Test
    public void searchInADownloadedEditionFindsAWordAndSaysNoneForAnAbsentOne() throws Exception {
        String ed = app.getDatasourceReadonly().getAllIssue().get(0).getEd();
        // The search runs on a downloaded edition, so the edition is fetched completely first.
        download(ed);
        NeoFlipNDEditionActivity reader = edition(ed);
        reader.findViewById(R.id.imgSearch).performClick();
        idle();
        // The search screen replaces the reader's content under the tag "container".
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("container") instanceof NeoFlipNDEditionSearchFragment);

        EditText word = reader.findViewById(R.id.txtSearch);
        RecyclerView results = reader.findViewById(R.id.recyclerSearch);
        // A word taken from a served page of this edition, so at least one result is expected.
        submit(word, aWordOfAPage(ed));
        assertTrue(results.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, reader.findViewById(R.id.txtNotFound).getVisibility());

        // A string not expected in any page, to reach the not-found state.
        submit(word, "xqzwvkj");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.txtNotFound).getVisibility());
        // With no hits the list is hidden as well as the message being shown.
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void articlesOfAnEditionAreListedAndOneReadsLarger() throws Exception {
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        // The articles screen takes the whole Issue object as the "issue" extra.
        Activity subjects = Robolectric.buildActivity(NeoFlipNDSubjectActivity.class,
                new Intent(main, NeoFlipNDSubjectActivity.class).putExtra("issue", issue)).setup().get();
        RecyclerView list = subjects.findViewById(R.id.recyclerSubject);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        // Fixed layout makes the list create its rows, so getChildAt(0) is not null.
        list.layout(0, 0, 1000, 4000);
        list.getChildAt(0).performClick();
        idle();
        Fragment shown = ((NeoFlipNDSubjectActivity) subjects).getSupportFragmentManager().findFragmentByTag("Frag");
        assertTrue(shown instanceof NeoFlipNDSubjectFragment);
        TextView text = subjects.findViewById(R.id.txtText);
        float size = text.getTextSize();
        subjects.findViewById(R.id.imgMoreSize).performClick();
        // One tap on the larger-text button must increase the article's text size.
        assertTrue(text.getTextSize() > size);
    }

    @Test
    public void backFromASecondArticleShowsTheListAgain() throws Exception {
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        NeoFlipNDSubjectActivity subjects = Robolectric.buildActivity(NeoFlipNDSubjectActivity.class,
                new Intent(main, NeoFlipNDSubjectActivity.class).putExtra("issue", issue)).setup().get();
        // Two rounds check that back from a second article also returns to the list instead of
        // closing the screen.
        for (int i = 0; i < 2; i++) {
            tapFirst(subjects.findViewById(R.id.recyclerSubject));
            idle();
            assertTrue(subjects.getSupportFragmentManager().findFragmentByTag("Frag") instanceof NeoFlipNDSubjectFragment);
            // Goes through the back dispatcher as a system back press does, so fragment back-stack
            // handling runs.
            subjects.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertTrue(subjects.getSupportFragmentManager().findFragmentByTag("Frag") instanceof NeoFlipNDSubjectListFragment);
        }
        // Back only popped articles; the activity itself stays open.
        assertTrue(!subjects.isFinishing());
    }

    @Test
    public void librarySearchListsTheEditionsOfAWord() throws Exception {
        tab(R.id.nav_library);
        EditText search = main.findViewById(R.id.txtSearch);
        RecyclerView results = main.findViewById(R.id.recyclerResults);
        String word = aWordOfAPage(app.getDatasourceReadonly().getAllIssue().get(0).getEd());
        search.setText(word);
        // Submits as the keyboard's search key does.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The title changes to the results string only once the search answer has been shown.
        waitFor(() -> main.getString(R.string.neoflip_search_results)
                .equals(((TextView) main.findViewById(R.id.txtResultTitle)).getText().toString()));
        assertTrue(results.getAdapter().getItemCount() > 0);
    }

    @Test
    public void cpfLoginRejectsAMalformedCpfAndAcceptsAKnownOne() throws Exception {
        Activity login = Robolectric.buildActivity(NeoFlipNDLoginCpfActivity.class,
                new Intent(main, NeoFlipNDLoginCpfActivity.class)).setup().get();
        EditText cpf = login.findViewById(R.id.txtCpf);
        // Seven digits, fewer than the eleven servedCpf returns, so the login must show its
        // message and not log in.
        cpf.setText("1234567");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtMessage).getVisibility());
        assertTrue(!app.isLogin);

        cpf.setText(servedCpf());
        // Eleven digits set, fourteen characters held: the field adds three characters to the text
        // as it is set.
        assertEquals(14, cpf.getText().length());
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> app.isLogin);
        // The stored user is the digits only, without the characters the field added.
        assertEquals(servedCpf(), app.getDatasourceReadonly().getConfig("USER"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void drawerOffersTheClubToALoggedReaderAndItsLogoffRowLogsOut() throws Exception {
        // a returning reader: the base screens end, once, a login made without this mark
        app.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putInt("logado", 1).commit();
        Activity login = Robolectric.buildActivity(NeoFlipNDLoginCpfActivity.class,
                new Intent(main, NeoFlipNDLoginCpfActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.txtCpf)).setText(servedCpf());
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> app.isLogin);
        // A pause and resume makes the main screen rebuild its drawer for the new login state.
        mainController.pause().resume();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        assertTrue(menu.findItem(R.id.action_card_club).isVisible());
        assertTrue(!menu.findItem(R.id.action_login).isVisible());

        // Logoff acts at once, with no looper pumping: the flag, the row and the menu change in
        // the same call.
        main.findViewById(R.id.layoutLogoff).performClick();
        assertTrue(!app.isLogin);
        assertEquals(View.GONE, main.findViewById(R.id.layoutLogoff).getVisibility());
        assertTrue(menu.findItem(R.id.action_login).isVisible());
    }

    @Test
    public void clubShowsTheMembersCardAndItsBenefits() throws Exception {
        // Sets the stored user directly instead of logging in, since the club screen reads it.
        app.getDatasourceReadonly().setConfig("USER", servedCpf());
        Activity club = Robolectric.buildActivity(NeoFlipNDClubActivity.class,
                new Intent(main, NeoFlipNDClubActivity.class)).setup().get();
        TextView name = club.findViewById(R.id.txtName);
        RecyclerView cards = club.findViewById(R.id.recyclerClub);
        // Waits for both the member's name and the card list, which arrive from the server.
        waitFor(() -> name.getText().length() > 0 && cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
        club.findViewById(R.id.txtCpf).performClick();
        // Tapping the CPF field shows the full CPF digits.
        assertEquals(servedCpf(), ((TextView) club.findViewById(R.id.txtCpf)).getText().toString());
    }

    @Test
    public void clubCpfShowsAgainAfterASearchReloadsTheCard() throws Exception {
        app.getDatasourceReadonly().setConfig("USER", servedCpf());
        Activity club = Robolectric.buildActivity(NeoFlipNDClubActivity.class,
                new Intent(main, NeoFlipNDClubActivity.class)).setup().get();
        TextView cpf = club.findViewById(R.id.txtCpf);
        waitFor(() -> ((TextView) club.findViewById(R.id.txtName)).getText().length() > 0);
        cpf.performClick();
        assertEquals(servedCpf(), cpf.getText().toString());
        // An empty search reloads the card, and the wait below sees the CPF field cleared.
        submit(club.findViewById(R.id.txtSearch), "");
        waitFor(() -> cpf.getText().length() == 0);
        cpf.performClick();
        // After the reload, a tap must show the CPF again.
        assertEquals(servedCpf(), cpf.getText().toString());
    }

    @Test
    public void plansScreenShowsTheSubscriptionPage() throws Exception {
        drawer(R.id.action_buy);
        // The drawer's buy action starts the plans screen; the intent is taken from the shadow
        // before building it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NeoFlipNDChoosePlanActivity.class.getName(), intent.getComponent().getClassName());
        Activity plans = Robolectric.buildActivity(NeoFlipNDChoosePlanActivity.class, intent).setup().get();
        // The plans WebView must load the purchase URL from the variant's resources.
        assertEquals(main.getString(R.string.neoFlipNDUrlCompra),
                shadowOf((WebView) plans.findViewById(R.id.webViewBuy)).getLastLoadedUrl());
    }

    // ---- helpers ----

    private void tab(int id) {
        ((BottomNavigationView) main.findViewById(R.id.pagerHomeBottomBar)).setSelectedItemId(id);
        idle();
    }

    private void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static Fragment shown(NeoFlipNDMainActivity main) {
        // The main screen swaps its fragments in the fragment_content container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Opens the edition as the home and lists do, and waits for its pages. */
    private NeoFlipNDEditionActivity edition(String ed) throws Exception {
        // Opens the edition by its ed alone, the way the home and lists start the reader.
        NeoFlipNDEditionActivity reader = Robolectric.buildActivity(NeoFlipNDEditionActivity.class,
                new Intent(main, NeoFlipNDEditionActivity.class).putExtra("ed", ed)).setup().get();
        ViewPager pager = reader.findViewById(R.id.viewPager);
        // Waits only for the adapter, not for a page count; callers that need pages check the
        // count themselves.
        waitFor(() -> pager.getAdapter() != null);
        return reader;
    }

    /** Downloads the edition from the reader's toolbar and waits until it is complete. */
    private Issue download(String ed) throws Exception {
        edition(ed).findViewById(R.id.imgDownload).performClick();
        long end = System.currentTimeMillis() + 60000;
        // Polls the stored status every 100 milliseconds while pumping the looper; a status of 100
        // means complete, and after 60 seconds the assertion below fails.
        while (app.getDatasourceReadonly().getIssueByEd(ed).getDownloadStatus() != 100 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(100);
        }
        Issue issue = app.getDatasourceReadonly().getIssueByEd(ed);
        assertEquals(100, issue.getDownloadStatus());
        return issue;
    }

    private static void submit(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }


    private static int year(long date) {
        // Year of an epoch-millisecond date in UTC, independent of the default time zone.
        return Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC).getYear();
    }

    // ---- what the content server serves, read over HTTP as the app does ----

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The \A delimiter makes the whole stream one token; an empty body returns "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static String publication() {
        // The publication endpoint with this variant's cd, as the app queries it.
        return RuntimeEnvironment.getApplication().getString(R.string.urlWebservicePublish)
                + "?cd=" + RuntimeEnvironment.getApplication().getString(R.string.cd);
    }

    /** The newspaper's edition dates, newest first. */
    private static List<Long> servedDates() throws Exception {
        List<Long> dates = new ArrayList<>();
        // Collects the data attribute of each Edicao element as epoch milliseconds.
        Matcher m = Pattern.compile("<Edicao\\b[^>]*\\bdata=\"(\\d+)\"").matcher(get(publication()));
        while (m.find()) dates.add(Long.parseLong(m.group(1)));
        // Sorts newest first: dates 5, 9 and 7 become 9, 7 and 5.
        dates.sort((a, b) -> Long.compare(b, a));
        return dates;
    }

    /** A word of a page's text. */
    private static String aWordOfAPage(String ed) throws Exception {
        // Each textURL attribute in the edition's answer points to one page's text.
        Matcher m = Pattern.compile("\\btextURL=\"([^\"]*)\"").matcher(get(publication() + "&ed=" + ed));
        while (m.find()) {
            String best = "";
            // &amp; is unescaped before fetching, and the text is split on runs of anything but
            // letters and digits.
            for (String w : get(m.group(1).replace("&amp;", "&")).split("[^\\p{L}\\p{N}]+"))
                if (w.length() > best.length()) best = w;
            // A page whose longest word has three characters or fewer is skipped for the next
            // page.
            if (best.length() > 3) return best;
        }
        throw new AssertionError("no page text served for " + ed);
    }

    /** A club member's CPF (digits), from the server's users file. */
    private static String servedCpf() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        String users = new String(Files.readAllBytes(Paths.get("stubs/server/data/usuarios.json")), StandardCharsets.UTF_8);
        // Splitting on the username key leaves roughly one user's fields in each chunk.
        for (String user : users.split("\"username\"")) {
            Matcher m = Pattern.compile("\"cpf\"\\s*:\\s*\"(\\d{11})\"").matcher(user);
            // The first chunk that holds a clube key and an 11-digit cpf supplies the answer.
            if (user.contains("\"clube\"") && m.find()) return m.group(1);
        }
        throw new AssertionError("no club member in the users file");
    }
}
