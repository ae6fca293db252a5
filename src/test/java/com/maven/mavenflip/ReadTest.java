/*
 * Robolectric tests of the classic reading flows: issue detail, download and delete, the
 * auto-download alarm, the image reader, the PDF reader online and word search. Setup launches the
 * app, registers Picasso's provider and asserts that the catalogue is not empty. Tests pick issues
 * from the stored catalogue, often by fetching an edition's XML from the content server and
 * counting its page elements. They drive downloads through the app's downloader and poll the
 * stored download status with waitFor, which idles the main looper while background threads work.
 * Status 30 is awaited from the app's downloader and 100 from PdfController, and 0 is checked
 * after a delete.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.maven.mavenflip.downloader.pdf.PdfController;
import com.maven.mavenflip.downloader.pdf.PdfFileExecute;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.util.AlarmReceiver;
import com.maven.mavenflip.view.activity.IndexActivity;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.MediaActivity;
import com.maven.mavenflip.view.activity.PdfViewActivity;
import com.maven.mavenflip.view.activity.SearchableWordActivity;
import com.maven.mavenflip.view.activity.ViewActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The classic reading jobs on the catalogue the launcher stores from the content server:
 * issue detail, download and delete, the image reader, the PDF reader online, word search.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {

    /**
     * The running application, fetched in setup and used by every test and helper for its
     * datasource, config and downloader.
     */
    private MavenFlipApp app;

    @BeforeClass
    public static void server() {
        stubs.server.ContentServer.start();
    }

    @Before
    public void catalogue() throws Exception {
        LaunchApp.launcher();
        Robolectric.setupContentProvider(PicassoProvider.class);            // the manifest's provider, which Picasso.get() needs
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // Each test picks an issue from this catalogue, so an empty one would make them fail later
        // in less clear ways.
        assertFalse(app.getDatasourceReadonly().getAllIssue().isEmpty());
    }

    @Test
    public void detailShowsTheIssuesCoverDescriptionAndAccess() throws Exception {
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        // The detail is built with the issue's id_issue and idled, so its views are filled before
        // they are read.
        IssueDetailActivity detail = detail(issue);

        assertEquals(issue.getTitulo(), text(detail, R.id.detailIssueName));
        assertEquals(issue.getDescription(), text(detail, R.id.detailIssueDescriptionText));
        assertNotNull(detail.findViewById(R.id.detailIssueImg));
        // not logged in, with permission checks on: the code offers the subscriber's access
        assertEquals(app.getString(R.string.priceAssinante), text(detail, R.id.button));
    }

    @Test
    public void downloadFetchesThePagesIntoTheAppsFilesAndTheIssueShowsAsDownloaded() throws Exception {
        // a free issue: its download button fetches it without a login
        Issue issue = freeIssue();
        // freeIssue returns the first stored issue whose access matches the free type, ignoring
        // case.
        IssueDetailActivity detail = detail(issue);
        detail.findViewById(R.id.button).performClick();
        // the detail follows the download and offers to read it once it is stored
        waitFor(() -> status(issue) == 30 && app.getString(R.string.view).equals(text(detail, R.id.button)), 60);

        // Each page's large image is stored as a file named after the page id plus BIG; a length
        // of 0 covers a missing file as well as an empty one.
        for (Page page : app.getDatasourceReadonly().getAllPage(issue.getDbId(), false))
            assertTrue(page.getPageId() + "BIG", new File(folder(issue), page.getPageId() + "BIG").length() > 0);
    }

    /** Interactivity download "Não" (settings) fetches the pages as PDFs, which the image reader shows in its PDF view. */
    @Test
    public void withoutInteractivityThePagesArePdfsWhichTheImageReaderShows() throws Exception {
        // Saved at once, so the download queued below uses the new setting.
        app.getConfig().setDownloadInteractivity(1);
        app.saveConfig();
        Issue issue = download(freeIssue());
        for (Page page : app.getDatasourceReadonly().getAllPage(issue.getDbId(), false))
            assertTrue(page.getPageId() + "BIG/page.pdf", new File(folder(issue), page.getPageId() + "BIG/page.pdf").length() > 0);
        Robolectric.buildActivity(ViewActivity.class, new Intent(app, ViewActivity.class)
                .putExtra("id_issue", issue.getDbId()).putExtra("download", 30)).setup();
        idle();
        // mViewPager is a static field of ViewActivity; its first child is the first spread, and
        // the first child of that spread's first child should be a PDFView.
        ViewGroup spread = (ViewGroup) ViewActivity.mViewPager.getChildAt(0);
        assertTrue(((ViewGroup) spread.getChildAt(0)).getChildAt(0) instanceof PDFView);
    }

    @Test
    public void withWifiOnlySetADownloadOnAMobileNetworkIsNotQueued() throws Exception {
        Issue issue = freeIssue();
        IssueDetailActivity detail = detail(issue);
        app.getConfig().setOnlyWifi(true);     // as the settings' check box does; Robolectric's network is a mobile one
        app.saveConfig();
        detail.findViewById(R.id.button).performClick();
        idle();
        // Status 0 means the issue was never queued.
        assertEquals(0, status(issue));
        // The refusal is shown as an alert whose title mentions WIFI.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().contains("WIFI"));
    }

    /** The alarm keeps the newest editions (N + 1) marked auto and fetches the free ones; a lower N deletes those beyond. */
    @Test
    public void autoDownloadAlarmFetchesTheEditionsToKeepAndDeletesThoseBeyond() throws Exception {
        // Gives the data directory 100000 blocks, 50000 of them free and available, so the alarm
        // has space to download into.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000);   // a device with free space
        app.getConfig().setAutoDownload(true);      // as the settings screen stores each one
        app.saveConfig();
        app.getConfig().setKeepAvailableValue(2);   // "3 edições"
        app.saveConfig();
        fireAlarm();
        // Worked example: a keep value of 2 means 3 editions, so items 0 to 2 are kept and
        // everything from index 3 on lies beyond.
        List<Issue> newest = app.getDatasourceReadonly().getAllIssue();
        Issue kept = newest.subList(0, 3).stream()      // not logged in: of those, the free ones
                .filter(i -> i.getAcesso().equalsIgnoreCase(app.getString(R.string.type_access_free))).findFirst().get();
        // Allows up to 60 s for the free issue among the three newest to be stored.
        waitFor(() -> status(kept) == 30, 60);
        // No issue past the third should have been downloaded.
        for (Issue beyond : newest.subList(3, newest.size())) assertEquals(0, status(beyond));

        app.getConfig().setKeepAvailableValue(0);   // "1 edições": the newest only
        app.saveConfig();
        fireAlarm();
        // With a keep value of 0 the kept issue now lies beyond the limit, so its status must drop
        // to 0 and its folder must be removed.
        assertEquals(0, status(kept));
        assertFalse(folder(kept).exists());
    }

    @Test
    public void deletingAnIssueRemovesItsFiles() throws Exception {
        // Any edition served with at least one page, with or without media.
        Issue issue = download(issueWithPages(1, false));
        assertTrue(folder(issue).exists());

        // The delete is checked right after the call without waiting, so it must remove the folder
        // and reset the status synchronously.
        app.deleteIssue(issue.getDbId());
        assertFalse(folder(issue).exists());
        assertEquals(0, status(issue));
    }

    @Test
    public void imageReaderOpensAtPageOneGoesToPageThreeAndOpensTheIndexAndTheMedia() throws Exception {
        Issue issue = download(issueWithPages(3, true));
        ViewActivity reader = Robolectric.buildActivity(ViewActivity.class, new Intent(app, ViewActivity.class)
                .putExtra("id_issue", issue.getDbId()).putExtra("download", 30)).setup().get();
        idle();
        // The reader opens at pager item 0, the first page.
        assertEquals(0, ViewActivity.mViewPager.getCurrentItem());

        // gotoPage is called with its own button view, as a click on it would do.
        reader.gotoPage(reader.findViewById(R.id.gotoPage));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, ViewActivity.mViewPager.getCurrentItem());

        // openIndex is called with a null menu item, as the test passes no item.
        reader.openIndex((android.view.MenuItem) null);
        Intent index = shadowOf(reader).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
        IndexActivity indexActivity = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
        ListView sections = indexActivity.findViewById(R.id.listView);
        // The index list should have one row for each index entry stored for the issue.
        assertEquals(app.getDatasourceReadonly().getAllIndex(issue.getDbId()).size(), sections.getAdapter().getCount());

        reader.openMedia(null);
        Intent media = shadowOf(reader).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        MediaActivity mediaActivity = Robolectric.buildActivity(MediaActivity.class, media).setup().get();
        int shown = 0;
        // Adds up the items of the video, sound and picture grids, counting a grid with no adapter
        // as zero; issueWithPages(3, true) guarantees a video or sound.
        for (int id : new int[]{R.id.gridVideos, R.id.gridSounds, R.id.gridPics}) {
            android.widget.AdapterView<?> grid = mediaActivity.findViewById(id);
            if (grid.getAdapter() != null) shown += grid.getAdapter().getCount();
        }
        assertTrue(shown > 0);
    }

    /** In landscape the cover stands alone and the later pages go in pairs. */
    @Test
    @Config(qualifiers = "+land")
    public void imageReaderInLandscapeShowsSpreads() throws Exception {
        Issue issue = download(issueWithPages(3, true));
        List<Page> pages = app.getDatasourceReadonly().getAllPage(issue.getDbId(), false);
        ViewActivity reader = Robolectric.buildActivity(ViewActivity.class, new Intent(app, ViewActivity.class)
                .putExtra("id_issue", issue.getDbId()).putExtra("download", 30)
                .putExtra("id_page", pages.get(2).getPageId())).setup().get();
        idle();
        // Worked example: 3 pages give 3 / 2 + 1 = 2 items (the cover, then 2-3), and 4 pages give
        // 3 (the cover, 2-3, 4).
        assertEquals(pages.size() / 2 + 1, ViewActivity.mViewPager.getAdapter().getCount());
        assertEquals(1, ViewActivity.mViewPager.getCurrentItem());     // pages 2 and 3 side by side
    }

    @Test
    public void pdfReaderReadOnlineShowsThePages() throws Exception {
        Issue issue = issueWithPages(1, false);
        Intent online = new Intent(app, PdfViewActivity.class)
                .putExtra("issue", issue).putExtra("download", 0).putExtra("online", true);
        PdfViewActivity reader = Robolectric.buildActivity(PdfViewActivity.class, online).setup().get();
        ViewPager pager = reader.findViewById(R.id.pagerPdf);
        waitFor(() -> pager.getAdapter() != null, 20);
        // There must be one pager item for each page element the server serves for this edition.
        assertEquals(servedPages(issue), pager.getAdapter().getCount());
    }

    /** The downloader MavenFlipApp creates for the PDF readers (readerPDF, NeoFlip variants). */
    @Test
    public void pdfDownloadStoresEachPagesPdfTheReaderShowsThemAndCancellingDropsThem() throws Exception {
        Issue issue = issueWithPages(1, false);
        // A separate controller built on the app, not the app's own downloader, so its state
        // belongs to this test.
        PdfController pdf = new PdfController(app);
        pdf.addIssueForDownload(issue.getDbId());
        // isDownloading is keyed by edition and must be true as soon as the issue is queued.
        assertTrue(pdf.isDownloading(issue.getEd()));
        waitFor(() -> status(issue) == 100 && !pdf.isDownloading(issue.getEd()), 60);

        List<Page> pages = app.getDatasourceReadonly().getAllPage(issue.getDbId(), false);
        assertEquals(servedPages(issue), pages.size());
        for (Page page : pages)
            assertTrue(page.getPdf(), new File(PdfFileExecute.getPdfPath(app, page.getPdf(), issue.getEd())).length() > 0);
        // with readerPDF, openViewActivity opens the stored issue in the PDF reader
        PdfViewActivity reader = Robolectric.buildActivity(PdfViewActivity.class, new Intent(app, PdfViewActivity.class)
                .putExtra("id_issue", issue.getDbId()).putExtra("download", 100)).setup().get();
        idle();
        assertEquals(pages.size(), ((ViewPager) reader.findViewById(R.id.pagerPdf)).getAdapter().getCount());

        // Cancelling an issue that has finished downloading should reset its status to 0 and
        // delete its stored PDFs.
        pdf.cancelDownloadIssue(issue.getDbId());
        assertEquals(0, status(issue));
        assertFalse(new File(PdfFileExecute.getPdfPath(app, pages.get(0).getPdf(), issue.getEd())).exists());
    }

    @Test
    public void wordSearchFindsThePageOfAWordAndReportsNoneForAnAbsentWord() throws Exception {
        Issue issue = download(issueWithPages(1, false));
        Page page = app.getDatasourceReadonly().getAllPage(issue.getDbId(), false).get(0);
        // The longest word of the first page's stored text, so the search has a word that is known
        // to appear on that page.
        String word = longestWord(app.getDatasourceReadonly().getPageText(page.getPageId()).getTextContent());
        // The search runs against the app's current issue, which is set here to the downloaded
        // one.
        app.actualIssue = app.getDatasourceReadonly().getIssue(issue.getDbId());

        SearchableWordActivity search = search(word);
        ListView results = search.findViewById(R.id.listView);
        assertTrue(results.getAdapter().getCount() > 0);
        // The first result should point to the page the word was taken from.
        assertEquals(page.getPageId(), ((TextItemSearch) results.getAdapter().getItem(0)).getPageid());

        // A made-up word that should match nothing, so the screen shows the empty-pages message.
        SearchableWordActivity none = search("xqzwvkj");
        assertEquals(app.getString(R.string.emptypages), text(none, R.id.txtSearching));
    }

    // ---- helpers ----

    private IssueDetailActivity detail(Issue issue) {
        IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class,
                new Intent(app, IssueDetailActivity.class).putExtra("id_issue", issue.getDbId())).setup().get();
        idle();
        return detail;
    }

    private SearchableWordActivity search(String word) {
        return Robolectric.buildActivity(SearchableWordActivity.class, new Intent(app, SearchableWordActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word)).setup().get();
    }

    /** Delivers the auto-download alarm the app has set, as the system does when it is due. */
    private void fireAlarm() {
        // Takes the first scheduled alarm whose saved Intent targets AlarmReceiver, delivers it
        // and returns; if there is none, the test fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                // onReceive is called directly on a new receiver, so the test does not have to
                // wait for the alarm's time.
                new AlarmReceiver().onReceive(app, intent);
                return;
            }
        }
        throw new AssertionError("no auto-download alarm set");
    }

    /** Queues the issue as its download button does and waits until it is stored. */
    private Issue download(Issue issue) throws Exception {
        app.getDownloaderController().addIssueForDownload(issue.getDbId());
        // Status 30 is what the tests await as stored from the app's downloader.
        waitFor(() -> status(issue) == 30, 60);
        return issue;
    }

    private Issue freeIssue() {
        for (Issue issue : app.getDatasourceReadonly().getAllIssue())
            if (issue.getAcesso().equalsIgnoreCase(app.getString(R.string.type_access_free))) return issue;
        throw new AssertionError("no free issue");
    }

    /** An issue of the catalogue whose served edition has at least that many pages (and media). */
    private Issue issueWithPages(int pages, boolean media) throws Exception {
        for (Issue issue : app.getDatasourceReadonly().getAllIssue()) {
            String xml = edition(issue);
            // Counts the page elements; when media is wanted, the XML must also contain a Video or
            // Som element.
            if (count(xml, "<Pagina ") >= pages && (!media || xml.contains("<Video ") || xml.contains("<Som ")))
                return issue;
        }
        throw new AssertionError("no edition with " + pages + " pages");
    }

    private int servedPages(Issue issue) throws Exception {
        return count(edition(issue), "<Pagina ");
    }

    private String edition(Issue issue) throws Exception {
        String cd = app.getDatasourceReadonly().getPublish(issue.getIdPublish()).getCd();
        // Builds the edition's URL from the publish web service, the publication's cd and the
        // issue's ed.
        try (InputStream in = new URL(app.getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + issue.getEd()).openStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter makes the Scanner read the whole stream as one token; an empty
            // response returns "".
            return s.hasNext() ? s.next() : "";
        }
    }

    private File folder(Issue issue) {
        String cd = app.getDatasourceReadonly().getPublish(issue.getIdPublish()).getCd();
        // An issue's files are stored under the app's files directory, in cd/ed.
        return new File(app.getFilesDir(), cd + "/" + issue.getEd());
    }

    private int status(Issue issue) {
        return app.getDatasourceReadonly().getIssue(issue.getDbId()).getDownloadStatus();
    }

    private static int count(String text, String part) {
        int n = 0;
        // The search restarts at i + 1, so overlapping matches are counted too; for example "X" in
        // "aXbX" gives 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String longestWord(String text) {
        String best = "";
        // Splits on runs of anything that is not a letter or digit; on a tie the first word is
        // kept, and text with no words returns "".
        for (String w : text.split("[^\\p{L}\\p{N}]+")) if (w.length() > best.length()) best = w;
        return best;
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (downloads run on other threads). */
    private static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
        // Multiplying by 1000L does the arithmetic in long, so a large number of seconds cannot
        // overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a wait that ran out fails with the message "timed
        // out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
