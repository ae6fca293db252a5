/*
 * Robolectric tests of the PDF reader activity, opened either from the issue detail screen or from
 * an Intent built the way a stored issue is opened. Before each test, setup registers Picasso's
 * provider, launches the app, and polls until the catalogue is loaded and edition 5101 is stored.
 * The helpers share the steps. downloaded queues an issue with the app's downloader, waits for
 * status 100 and builds the reader Intent. reader checks that an Intent targets PdfViewActivity,
 * runs it through setup and idles the main looper. choose runs the word search flow end to end and
 * returns its result to the reader.
 */
package com.maven.mavenflip;

import static com.maven.mavenflip.LaunchApp.idle;
import static com.maven.mavenflip.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.Callbacks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.PdfViewActivity;
import com.maven.mavenflip.view.activity.SearchableWordActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * The classic newsstand with readerPDF (the pdf variant's build, README): the issue detail opens the
 * PDF reader online and after download; the reader handles a turn of the phone itself, labels its
 * spreads, goes to the page (or spread) of a chosen search result, and reads a page aloud. Edition
 * 5101 has 3 pages, 6201 has 4.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

    /**
     * The running application, fetched in setup; tests read the catalogue through its readonly
     * datasource and queue downloads through its downloader controller.
     */
    private MavenFlipApp app;

    @BeforeClass
    public static void server() {
        stubs.server.ContentServer.start();
    }

    @Before
    public void catalogue() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);            // the manifest's provider, which Picasso.get() needs
        LaunchApp.launcher();
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // Polls until the loading flag is clear and edition 5101 is stored; otherwise the tests'
        // lookups of 5101 would return null.
        waitFor(() -> !app.loadingIssues && app.getDatasourceReadonly().getIssueByEd("5101") != null);
    }

    @Test
    public void detailOpensThePdfReaderOnlineAndAfterDownloadWithADarkTitleAndCounterOnItsWhiteBar() throws Exception {
        Issue issue = app.getDatasourceReadonly().getIssueByEd("5101");
        IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class,
                new Intent(app, IssueDetailActivity.class).putExtra("id_issue", issue.getDbId())).setup().get();
        detail.openLogin((MenuItem) null);                                  // "Ler online" is offered to a reader logged in
        idle();
        // The login dialog is held by a DialogFragment found by the tag "login"; the idle() before
        // it lets the fragment transaction commit so the lookup finds it.
        Dialog login = ((DialogFragment) detail.getFragmentManager().findFragmentByTag("login")).getDialog();
        ((TextView) login.findViewById(R.id.editLogin)).setText("leitor");
        ((TextView) login.findViewById(R.id.editPassword)).setText("senha123");
        login.findViewById(R.id.login).performClick();
        // The online button only becomes visible after the login reply is handled, so the test
        // waits for it instead of clicking at once.
        waitFor(() -> detail.findViewById(R.id.btnOnline).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnOnline).performClick();
        // getNextStartedActivity returns the Intent the detail started; reader asserts that it
        // targets PdfViewActivity before building it.
        PdfViewActivity online = reader(shadowOf(detail).getNextStartedActivity()).get();
        // The pager's adapter is only set once the pages have loaded online, so the test waits for
        // it.
        waitFor(() -> pager(online).getAdapter() != null);
        // Edition 5101 has three pages, and in portrait each page is its own pager item.
        assertEquals(3, pager(online).getAdapter().getCount());
        // The title and the "1/3" counter must both be found in the window and drawn in a dark
        // colour; a luminance under 0.5 is nearer black than white. If the text is absent, bar
        // returns null and the call throws.
        for (String text : new String[]{issue.getTitulo(), "1/3"})
            assertTrue(text, Color.luminance(bar(online.getWindow().getDecorView(), text).getCurrentTextColor()) < 0.5f);

        detail.findViewById(R.id.button).performClick();                    // download
        // The download is judged finished when the button's label switches to the view string,
        // which is also what makes the next click open the reader.
        waitFor(() -> app.getString(R.string.view).equals(((TextView) detail.findViewById(R.id.button)).getText().toString()));
        detail.findViewById(R.id.button).performClick();                    // read
        PdfViewActivity stored = reader(shadowOf(detail).getNextStartedActivity()).get();
        assertEquals(3, pager(stored).getAdapter().getCount());
    }

    @Test
    public void turningThePhoneKeepsTheReaderWhichShowsSpreads() throws Exception {
        // downloaded(1) opens edition 5101 at page id 51012, its second page.
        ActivityController<PdfViewActivity> reader = reader(downloaded(1));
        PdfViewActivity shown = reader.get();
        Configuration land = new Configuration(app.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric's configurationChange recreates the activity unless it declares that it
        // handles the change itself, so assertSame below checks that the reader kept its instance.
        reader.configurationChange(land);
        idle();
        assertSame(shown, reader.get());
        assertEquals(2, pager(shown).getAdapter().getCount());                    // the cover, then pages 2 and 3
        // Page 2 lies in spread 1: the cover is item 0 and pages 2 and 3 are item 1.
        assertEquals(1, pager(shown).getCurrentItem());
    }

    @Test
    @Config(qualifiers = "+land")
    public void theLastSpreadOfAThreePageIssueIsLabelledWithBothPages() throws Exception {
        PdfViewActivity reader = reader(downloaded(1)).get();
        // The +land qualifier starts the reader in landscape, so page id 51012 (page 2) sits in
        // spread 1.
        assertEquals(1, pager(reader).getCurrentItem());
        // MenuBuilder gives the reader a real menu to inflate; the page index item's title then
        // reads first-last/total, here "2-3/3".
        Menu menu = new MenuBuilder(reader);
        reader.onCreateOptionsMenu(menu);
        assertEquals("2-3/3", menu.findItem(R.id.nav_page_index).getTitle().toString());
    }

    @Test
    public void aChosenSearchResultShowsItsPageInTheReader() throws Exception {
        PdfViewActivity reader = reader(downloaded(2)).get();
        // downloaded(2) opens at 51013 (page 3); choosing the "juros" result on 51012 should move
        // the pager back to item 1, page 2.
        choose(reader, "juros", 51012);
        assertEquals(1, pager(reader).getCurrentItem());
    }

    @Test
    @Config(qualifiers = "+land")
    public void aChosenSearchResultInSpreadsShowsTheSpreadHoldingItsPage() throws Exception {
        // 62011 is the first page of edition 6201, so the reader opens on the cover.
        PdfViewActivity reader = reader(downloaded("6201", 62011)).get();     // 4 pages: the cover, 2-3, 4
        // 62013 is the third page; the spreads are the cover (0), pages 2-3 (1) and page 4 (2), so
        // its spread is item 1.
        choose(reader, "biblioteca", 62013);
        assertEquals(1, pager(reader).getCurrentItem());
    }

    @Test
    public void readingAloudAPageMarkedAsFavouriteOnlineSpeaksItsTextAfterTheDownload() throws Exception {
        Issue issue = app.getDatasourceReadonly().getIssueByEd("5101");
        // The online reader is given the Issue object itself rather than a stored id, and opens at
        // page id 51012.
        PdfViewActivity online = reader(new Intent(app, PdfViewActivity.class).putExtra("online", true)
                .putExtra("issue", issue).putExtra("id_page", 51012)).get();
        waitFor(() -> pager(online).getAdapter() != null);
        // Marks the page shown as a favourite while reading online, before any download exists.
        menu(online).performIdentifierAction(R.id.nav_favorite, 0);

        // The downloaded copy opens at pageIndex 1, which is the same page id 51012.
        PdfViewActivity stored = reader(downloaded(1)).get();
        menu(stored).performIdentifierAction(R.id.nav_dynamic_read, 0);
        // Reading aloud creates a TextToSpeech; Robolectric's shadow keeps the last instance made
        // so the test can drive it.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Gives the engine a Brazilian Portuguese voice before it reports that it is ready.
        engine.setVoice(new Voice("pt-BR", new Locale("pt", "BR"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the device's engine is ready
        idle();
        // The spoken text should be the text of page 51012; trim drops any surrounding whitespace.
        assertEquals("Os juros caem e o emprego cresce no comércio", shadowOf(engine).getLastSpokenText().trim());
    }

    /** Searches the reader's issue for the word as the search dialog does, and chooses its result on that page. */
    private void choose(PdfViewActivity reader, String word, int pageId) throws Exception {
        menu(reader).performIdentifierAction(R.id.nav_search, 0);
        // the system's search dialog starts the search activity through the reader
        reader.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(app, SearchableWordActivity.class)
                .putExtra(SearchManager.QUERY, word).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The test expects the reader to have passed the search on for a result; the recorded
        // IntentForResult is used below to match the returned result to this request.
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        SearchableWordActivity search = Robolectric.buildActivity(SearchableWordActivity.class, started.intent).setup().get();

        ListView results = search.findViewById(R.id.listView);
        // Scans the results for the first one whose page id matches; if none matches, getItem runs
        // past the end and throws.
        int onPage = 0;
        while (((TextItemSearch) results.getAdapter().getItem(onPage)).getPageid() != pageId) onPage++;
        results.performItemClick(null, onPage, 0);
        Field callbacks = PDFView.class.getDeclaredField("callbacks");                 // a tap on the page shown
        // The callbacks field is private, so it must be made accessible before it can be read.
        callbacks.setAccessible(true);
        ((Callbacks) callbacks.get(search.findViewById(R.id.readerSearchPdfView))).callOnTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(search.isFinishing());
        // Hands the search's result code and Intent back to the reader, as the system does when a
        // started-for-result activity finishes.
        shadowOf(reader).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private static Menu menu(Activity reader) {
        // This is the bottom bar's menu, not the options menu; performIdentifierAction fires one
        // of its items as a tap would.
        return ((BottomNavigationView) reader.findViewById(R.id.pagerPdfBottomBar)).getMenu();
    }

    /** Edition 5101 (or the given one), downloaded as the detail's button does, in the reader as openViewActivity opens it at this page. */
    private Intent downloaded(int pageIndex) throws Exception {
        // Page ids of 5101 run from 51011, so for example pageIndex 1 gives 51012, the second
        // page.
        return downloaded("5101", 51011 + pageIndex);
    }

    private Intent downloaded(String ed, int pageId) throws Exception {
        Issue issue = app.getDatasourceReadonly().getIssueByEd(ed);
        app.getDownloaderController().addIssueForDownload(issue.getDbId());
        // Polls until the stored issue's download status reaches 100; the Intent then passes that
        // same 100 as its download extra.
        waitFor(() -> app.getDatasourceReadonly().getIssue(issue.getDbId()).getDownloadStatus() == 100);
        return new Intent(app, PdfViewActivity.class).putExtra("id_issue", issue.getDbId()).putExtra("download", 100)
                .putExtra("id_page", pageId);
    }

    private static ActivityController<PdfViewActivity> reader(Intent intent) {
        assertEquals(PdfViewActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and becoming visible.
        ActivityController<PdfViewActivity> reader = Robolectric.buildActivity(PdfViewActivity.class, intent).setup();
        // Lets the work the reader posted during setup run before the test inspects it.
        idle();
        return reader;
    }

    private static ViewPager pager(Activity reader) {
        return reader.findViewById(R.id.pagerPdf);
    }

    /** The text view of the window that reads this. */
    private static TextView bar(View view, String text) {
        // A depth-first search in child order that returns the first matching view, or null when
        // no view in the tree shows that text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        // The instanceof check is in the loop condition, so a view that is not a group simply
        // skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = bar(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
