/*
 * Robolectric tests drive the Harpers screens (main, edition reader, edition search and global
 * search) against a local content server, and check what they show against what that server
 * returns over HTTP. Before each test, LaunchApp.launcher() fills the app's read-only datasource,
 * and catalogue() then replaces the app's downloader with a PdfController. Every screen is built
 * through open(), which records its controller so close() can destroy it after the test. Expected
 * values are mostly read from the server by the helpers at the end, which parse the menu, article
 * JSON and page XML. Some fixed codes and words such as "101", "5101" and "juros" must still exist
 * in the served catalogue.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.maven.mavenflip.LaunchApp.idle;
import static com.maven.mavenflip.LaunchApp.tap;
import static com.maven.mavenflip.LaunchApp.tapFirst;
import static com.maven.mavenflip.LaunchApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.maven.mavenflip.downloader.pdf.PdfController;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.DarkModeUtil;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionSearchActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersGlobalSearchActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity;
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter;
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter;
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter;
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersHomeFragment;
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListEditionFragment;
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment;
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment;
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment;
import com.maven.noticias.model.News;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Harpers variant's jobs, each started by the Intent its caller builds, on the
 * catalogue that the launcher's refresh stores from the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class HarpersTest {

    private MavenFlipApp app;

    @BeforeClass
    public static void server() {
        // Runs once for the class, before any @Before, so each test's launcher refresh and each
        // helper's HTTP read reach a running server.
        stubs.server.ContentServer.start();
    }

    /** The app's own start (launcher, catalogue refresh into SQLite), as a user opens it. */
    @Before
    public void catalogue() throws Exception {
        LaunchApp.launcher();
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // Guards the many tests that take getAllIssue().get(0): an empty refresh fails here with a
        // clear assertion, not later with an index error.
        assertFalse(app.getDatasourceReadonly().getAllIssue().isEmpty());
        // the variant's build reads editions as PDF (readerPDF): its app holds the PDF downloader
        Field downloader = MavenFlipApp.class.getDeclaredField("downloaderController");
        // Required because the declared field is not accessible from this test class.
        downloader.setAccessible(true);
        downloader.set(app, new PdfController(app));
    }

    @Test
    public void mainScreenShowsTheHomeWithTheLatestEdition() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        TextView latest = main.findViewById(R.id.txtLastEdition);
        // The latest edition's title is filled in after the screen is set up, so the check waits
        // until the text is non-empty before comparing it.
        waitFor(() -> latest != null && latest.getText().length() > 0);
        assertTrue(shown(main) instanceof NeoFlipHarpersHomeFragment);
        // The expected title is the first issue of the first stored publication, so this relies on
        // the datasource's ordering matching the home fragment's choice.
        String firstPublication = app.getDatasourceReadonly().getAllPublish().get(0).getCd();
        assertEquals(app.getDatasourceReadonly().getAllIssue(firstPublication).get(0).getTitulo(), latest.getText().toString());
    }

    @Test
    public void darkModeButtonTurnsTheMainScreenDark() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        main.findViewById(R.id.imgDarkMode).performClick();
        // The click must both record dark mode and recolour the toolbar; the cast assumes the
        // toolbar background is a plain ColorDrawable.
        assertTrue(DarkModeUtil.Companion.isDarkMode(main));
        assertEquals(ContextCompat.getColor(main, R.color.neoFlipBackColorDarkToolbar),
                ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void drawerListsTheServersSectionsAndThePublications() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        NavigationView drawer = main.findViewById(R.id.navigationView);
        // The drawer is filled once the menu is fetched; items with order 400 are the news
        // sections and those with order 500 are the publications.
        waitFor(() -> titles(drawer, 400).size() > 0);
        // Compared as sets, so the order of items and any repeated title do not matter, only which
        // names appear.
        assertEquals(servedSections(), titles(drawer, 400));
        Set<String> publications = new HashSet<>();
        for (Publish p : app.getDatasourceReadonly().getAllPublish()) publications.add(p.getTitulo());
        assertEquals(publications, titles(drawer, 500));
    }

    @Test
    public void editionOpensAtItsFirstPageMovesAndItsFavouritePageIsListed() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        String cd = app.getDatasourceReadonly().getPublish(issue.getIdPublish()).getCd();
        NeoFlipHarpersEditionActivity reader = edition(main, cd, issue.getEd());

        ViewPager pager = reader.findViewById(R.id.viewPager);
        // A reader opened without a pageId starts at position 0.
        assertEquals(0, pager.getCurrentItem());
        // At least two pages are needed so that position 1 exists for the favourite.
        assertTrue(pager.getAdapter().getCount() > 1);
        pager.setCurrentItem(1);
        idle();
        reader.findViewById(R.id.imgFavorite).performClick();
        // The favourite is stored by cd, edition and pageId, so the id of the page at position 1
        // is read from the served XML in document order.
        int pageId = servedPageIds(cd, issue.getEd()).get(1);
        assertTrue(app.getDatasourceReadonly().isFavorite(cd, issue.getEd(), pageId));

        drawerAction(main, R.id.action_favorites_downloads);
        waitFor(() -> shown(main) instanceof NeoFlipHarpersListFavoriteDownloadFragment);
        RecyclerView favourites = main.findViewById(R.id.recyclerFavorite);
        waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getItemCount() > 0);
        // The "not found" message must be hidden once the favourites list has at least one entry.
        assertEquals(View.GONE, main.findViewById(R.id.txtFavoriteNotFound).getVisibility());
    }

    @Test
    public void editionOpenedAtAPageShowsThatPage() throws Exception {
        // The id of the second served page; opening with it must land on pager position 1, which
        // relies on the pager keeping the XML's page order.
        int second = servedPageIds("101", "5101").get(1);
        NeoFlipHarpersEditionActivity reader = edition(main(), "101", "5101", second);
        assertEquals(1, ((ViewPager) reader.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void readerSharesTheEditionsLink() throws Exception {
        NeoFlipHarpersEditionActivity reader = edition(main(), "101", "5101");
        reader.findViewById(R.id.imgShare).performClick();
        // The next started activity is a chooser; the send intent itself travels inside it as
        // EXTRA_INTENT.
        Intent shared = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Checked with endsWith, since the shared text may carry something before the edition's
        // share link.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getDatasourceReadonly().getIssueByEd("5101").getLinkshare()));
    }

    @Test
    public void aPublicationInTheDrawerListsItsEditionsAndOnlyAFreeOneOpensWithoutLogin() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        NavigationView drawer = main.findViewById(R.id.navigationView);
        waitFor(() -> titles(drawer, 500).contains("Revista Horizonte"));
        MenuItem publication = null;
        // Picks the publication item by its order and title; if two match, the later one wins.
        for (int i = 0; i < drawer.getMenu().size(); i++)
            if (drawer.getMenu().getItem(i).getOrder() == 500 && "Revista Horizonte".equals(drawer.getMenu().getItem(i).getTitle().toString()))
                publication = drawer.getMenu().getItem(i);
        ((androidx.appcompat.view.menu.MenuBuilder) drawer.getMenu()).performItemAction(publication, 0);
        waitFor(() -> shown(main) instanceof NeoFlipHarpersListEditionFragment);
        View list = shown(main).requireView();
        assertEquals("Revista Horizonte", ((TextView) list.findViewById(R.id.txtTitle)).getText().toString());
        RecyclerView editions = list.findViewById(R.id.recyclerEditions);
        List<Issue> shownIssues = ((NeoFlipHarpersListEditionAdapter) editions.getAdapter()).getLstIssue();
        Set<String> shownEds = new HashSet<>(), servedEds = new HashSet<>();
        for (Issue i : shownIssues) shownEds.add(i.getEd());
        // The expected set is every stored issue whose publication has cd "101", so the list must
        // show exactly that publication's editions.
        for (Issue i : app.getDatasourceReadonly().getAllIssue())
            if (app.getDatasourceReadonly().getPublish(i.getIdPublish()).getCd().equals("101")) servedEds.add(i.getEd());
        assertEquals(servedEds, shownEds);

        // Measuring and laying out at 1000×4000 creates view holders;
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        editions.measure(0, 0);
        editions.layout(0, 0, 1000, 4000);
        for (int position = 0; position < shownIssues.size(); position++) {
            editions.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgCover).performClick();
            // Each click's started intent is taken from the shadow's queue, so each pass checks
            // only the screen that cover opened.
            String opened = shadowOf(main).getNextStartedActivity().getComponent().getClassName();
            assertEquals(shownIssues.get(position).getAcesso().equals("free") ? NeoFlipHarpersEditionActivity.class.getName()
                    : NeoFlipLoginActivity.class.getName(), opened);   // a paid edition asks for the login
        }
    }

    @Test
    public void readerShowsTheEditionsTopAndBottomBannersAndNoneWhenItHasNone() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        NeoFlipHarpersEditionActivity withBanners = edition(main, "101", "5101");
        assertEquals(View.VISIBLE, withBanners.findViewById(R.id.imgBannerTop).getVisibility());
        assertEquals(View.VISIBLE, withBanners.findViewById(R.id.imgBannerBottom).getVisibility());

        // Edition "6203" of publication "202" is expected to carry no banners; its top banner is
        // hidden only after loading, hence the wait.
        NeoFlipHarpersEditionActivity without = edition(main, "202", "6203");
        waitFor(() -> without.findViewById(R.id.imgBannerTop).getVisibility() == View.GONE);
        assertEquals(View.GONE, without.findViewById(R.id.imgBannerBottom).getVisibility());
    }

    @Test
    public void readersIndexTakesItToTheChosenEntrysPage() throws Exception {
        NeoFlipHarpersEditionActivity reader = edition(main(), "101", "5101");
        ((BottomNavigationView) reader.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.nav_edition_index);
        idle();
        Dialog index = ShadowDialog.getLatestDialog();
        RecyclerView entries = index.findViewById(R.id.recycler);
        // The index for edition 5101 is expected to list three entries.
        waitFor(() -> entries != null && entries.getAdapter() != null && entries.getAdapter().getItemCount() == 3);
        entries.measure(0, 0);
        entries.layout(0, 0, 1000, 2000);
        // After layout, child 2 is the third row, which maps to pager position 2.
        entries.getChildAt(2).performClick();                 // "Esportes", the third page
        idle();
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.viewPager)).getCurrentItem());
        // Choosing an entry must also dismiss the index dialog.
        assertFalse(index.isShowing());
    }

    @Test
    public void readersPagesTabListsEveryPageOfATwoAndAThreePageEdition() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        for (String ed : new String[]{"5103", "5101"}) {
            NeoFlipHarpersEditionActivity reader = edition(main, "101", ed);
            ((BottomNavigationView) reader.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.nav_edition_index);
            idle();
            Dialog index = ShadowDialog.getLatestDialog();
            ((ViewPager2) index.findViewById(R.id.viewPagerIndex)).setCurrentItem(1, false);   // "Páginas"
            waitFor(() -> index.findViewById(R.id.recyclerPages) != null);
            RecyclerView pages = index.findViewById(R.id.recyclerPages);
            pages.measure(0, 0);
            pages.layout(0, 0, 1000, 2000);
            List<String> listed = new ArrayList<>(), served = new ArrayList<>();
            // A row can show two page titles; hidden title views are skipped, so a row holding one
            // page adds one title.
            for (int i = 0; i < pages.getChildCount(); i++)
                for (int title : new int[]{R.id.txtTitle1, R.id.txtTitle2})
                    if (pages.getChildAt(i).findViewById(title).getVisibility() == View.VISIBLE)
                        listed.add(((TextView) pages.getChildAt(i).findViewById(title)).getText().toString());
            // The expected titles are "1" to n, where n is the number of served page ids: for a
            // three-page edition, ["1", "2", "3"].
            for (int page = 1; page <= servedPageIds("101", ed).size(); page++) served.add(String.valueOf(page));
            assertEquals(served, listed);
        }
    }

    @Test
    public void readerDownloadsTheEditionAndReadsThePageAloud() throws Exception {
        NeoFlipHarpersEditionActivity reader = edition(main(), "101", "5101");
        reader.findViewById(R.id.imgDownload).performClick();
        // The download progress layout appears as soon as the button is clicked.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layoutDownload).getVisibility());
        // The datasource records 100 when the download finishes; the download button shows again
        // only after that.
        waitFor(() -> app.getDatasourceReadonly().getIssueByEd("5101").getDownloadStatus() == 100);
        waitFor(() -> reader.findViewById(R.id.imgDownload).getVisibility() == View.VISIBLE);

        ((BottomNavigationView) reader.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.nav_accessibility);
        idle();
        // The speech button in the accessibility dialog opens the player and creates a
        // TextToSpeech engine.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgSpeech).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layoutPlayer).getVisibility());
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        engine.setVoice(new Voice("pt-BR", new Locale("pt", "BR"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        // onInit is called by hand with SUCCESS after a voice is set, so the reader goes on to
        // speak the page.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the device's engine is ready
        idle();
        String spoken = shadowOf(engine).getLastSpokenText();
        // The spoken text must equal the first page's served text, trimmed.
        assertEquals(get(servedTextUrl("101", "5101", 0)).trim(), spoken);
    }

    @Test
    public void editionSearchTakesTheReaderToThePageOfAWordAndSaysNoneForAnAbsentWord() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        String cd = app.getDatasourceReadonly().getPublish(issue.getIdPublish()).getCd();
        NeoFlipHarpersEditionActivity reader = edition(main, cd, issue.getEd());
        ViewPager pager = reader.findViewById(R.id.viewPager);
        // Holds the word and its page position as strings, e.g. {"cinema", "1"}.
        String[] wordAndPage = aWordOnlyOnALaterPage(cd, issue.getEd());

        ((BottomNavigationView) reader.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.nav_edition_search);
        // The reader starts its search for a result; the same intent is then used to build the
        // search screen.
        ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(NeoFlipHarpersEditionSearchActivity.class.getName(), asked.intent.getComponent().getClassName());

        Activity search = editionSearch(asked.intent, wordAndPage[0]);
        RecyclerView results = search.findViewById(R.id.recyclerSearch);
        tapFirst(results);
        // Tapping a result must finish the search with RESULT_OK.
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The result is handed back by hand; receiveResult calls the reader's onActivityResult
        // with the search's result intent.
        shadowOf(reader).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        idle();
        // The pager must now show the page where the word was first found.
        assertEquals(Integer.parseInt(wordAndPage[1]), pager.getCurrentItem());

        // A second search screen built from the same intent; a word on no page shows the message
        // and hides the result list.
        Activity none = editionSearch(asked.intent, "xqzwvkj");
        waitFor(() -> none.findViewById(R.id.txtMessage).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.recyclerSearch).getVisibility());
    }

    @Test
    public void globalSearchFindsAnEditionAndANewsArticle() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        main.findViewById(R.id.imgSearch).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NeoFlipHarpersGlobalSearchActivity.class.getName(), intent.getComponent().getClassName());

        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        // The edition word is the first word over three characters from one of that edition's
        // pages.
        String editionWord = aWordOfAPage(app.getDatasourceReadonly().getPublish(issue.getIdPublish()).getCd(), issue.getEd());
        Activity search = open(NeoFlipHarpersGlobalSearchActivity.class, intent);
        RecyclerView editions = search.findViewById(R.id.recyclerEditions);
        ((EditText) search.findViewById(R.id.txtSearch)).setText(editionWord);
        search.findViewById(R.id.imgSearch).performClick();
        waitFor(() -> editions.getAdapter() != null && editions.getAdapter().getItemCount() > 0);

        // The news word is the longest word in the first served article's title.
        String newsWord = longestWord(firstServedNewsTitle());
        // A fresh search screen, so the news check does not depend on the first search's state.
        Activity again = open(NeoFlipHarpersGlobalSearchActivity.class, intent);
        RecyclerView news = again.findViewById(R.id.recyclerNews);
        ((EditText) again.findViewById(R.id.txtSearch)).setText(newsWord);
        again.findViewById(R.id.imgSearch).performClick();
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aGlobalSearchsEditionOpensTheReaderWhenFreeAndTheLoginWhenPaid() throws Exception {
        // "juros" is expected in exactly two editions, one free and one paid.
        Activity search = globalSearch("juros");                   // a free and a paid edition
        RecyclerView editions = search.findViewById(R.id.recyclerEditions);
        waitFor(() -> editions.getAdapter() != null && editions.getAdapter().getItemCount() == 2);
        editions.measure(0, 0);
        // The list is horizontal, so it is laid out 4000 pixels wide to create holders for both
        // covers.
        editions.layout(0, 0, 4000, 1000);
        List<Issue> hits = ((NeoFlipHarpersHorizontalAdapter) editions.getAdapter()).getLstIssue();
        for (int position = 0; position < hits.size(); position++) {
            editions.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgCover).performClick();
            String opened = shadowOf(search).getNextStartedActivity().getComponent().getClassName();
            // Access is read from the datasource by edition code; "free" opens the reader, any
            // other value opens the login.
            assertEquals(app.getDatasourceReadonly().getIssueByEd(hits.get(position).getEd()).getAcesso().equals("free")
                    ? NeoFlipHarpersEditionActivity.class.getName() : NeoFlipLoginActivity.class.getName(), opened);
        }
    }

    @Test
    public void eachGlobalSearchShowsOnlyItsOwnEditionsAndSaysNoneWhenThereAreNone() throws Exception {
        Activity search = globalSearch("juros");
        RecyclerView editions = search.findViewById(R.id.recyclerEditions);
        waitFor(() -> editions.getAdapter() != null && editions.getAdapter().getItemCount() == 2);
        ((EditText) search.findViewById(R.id.txtSearch)).setText("cinema");   // in one edition
        search.findViewById(R.id.imgSearch).performClick();
        waitFor(() -> editions.getAdapter().getItemCount() == 1);
        ((EditText) search.findViewById(R.id.txtSearch)).setText("xyzzy");    // in none
        search.findViewById(R.id.imgSearch).performClick();
        // With no match, the editions status text shows and the list itself is hidden.
        waitFor(() -> search.findViewById(R.id.txtStatusEditions).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, editions.getVisibility());
    }

    @Test
    public void aNewsSectionListsItsArticlesAndOneOpens() throws Exception {
        NeoFlipHarpersMainActivity main = main();
        NavigationView drawer = main.findViewById(R.id.navigationView);
        waitFor(() -> titles(drawer, 400).size() > 0);
        MenuItem section = null;
        // Takes the first drawer item with order 400, the first news section.
        for (int i = 0; i < drawer.getMenu().size() && section == null; i++)
            if (drawer.getMenu().getItem(i).getOrder() == 400) section = drawer.getMenu().getItem(i);
        ((androidx.appcompat.view.menu.MenuBuilder) drawer.getMenu()).performItemAction(section, 0);
        waitFor(() -> shown(main) instanceof NeoFlipHarpersListNewsFragment);
        View news = shown(main).requireView();
        assertEquals(section.getTitle().toString(), ((TextView) news.findViewById(R.id.txtTitle)).getText().toString());

        RecyclerView list = news.findViewById(R.id.recyclerNews);
        // tapFirst returns the tapped row's item, here the News shown in the first row.
        News first = (News) tapFirst(list);
        waitFor(() -> shown(main) instanceof NeoFlipHarpersNewsDetailFragment);
        WebView page = main.findViewById(R.id.webviewneoflip2);
        // The detail fragment's WebView must load that article's own URL.
        assertEquals(first.getUrl(), shadowOf(page).getLastLoadedUrl());

        // The second article's URL is read before leaving, while the first list's adapter is still
        // known.
        String second = ((NeoFlipHarpersListNewsAdapter) list.getAdapter()).getListNews().get(1).getUrl();
        main.findViewById(R.id.imgBack).performClick();      // back to the list, kept in the cache
        waitFor(() -> shown(main) instanceof NeoFlipHarpersListNewsFragment);
        RecyclerView again = shown(main).requireView().findViewById(R.id.recyclerNews);
        waitFor(() -> again.getAdapter() != null);
        // Back on the list, it must hold as many articles as before.
        assertEquals(list.getAdapter().getItemCount(), again.getAdapter().getItemCount());
        tap(again, 1);                                        // a second article loads its own page
        waitFor(() -> shown(main) instanceof NeoFlipHarpersNewsDetailFragment);
        assertEquals(second, shadowOf((WebView) main.findViewById(R.id.webviewneoflip2)).getLastLoadedUrl());
    }

    /** The screens are closed as a user leaves them, so none of them still listens to the app's events. */
    @After
    public void close() {
        // Screens close in reverse order of opening; a controller whose activity has already
        // finished may throw, and that is swallowed so the rest still close.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
    }

    // ---- helpers ----

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private NeoFlipHarpersMainActivity main() throws Exception {
        NeoFlipHarpersMainActivity main = open(NeoFlipHarpersMainActivity.class,
                new Intent(app, NeoFlipHarpersMainActivity.class));
        // Runs work posted during setup so the main screen has content before the test uses it.
        idle();
        return main;
    }

    /** The main screen's search, a word typed and searched. */
    private Activity globalSearch(String word) throws Exception {
        NeoFlipHarpersMainActivity main = main();
        main.findViewById(R.id.imgSearch).performClick();
        // The intent the main screen recorded is replayed into a new controller, since Robolectric
        // records started activities without launching them.
        Activity search = open(NeoFlipHarpersGlobalSearchActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.txtSearch)).setText(word);
        search.findViewById(R.id.imgSearch).performClick();
        return search;
    }

    /** Opens the edition as the Harpers screens do, and waits for its pages. */
    private NeoFlipHarpersEditionActivity edition(Activity from, String cd, String ed) throws Exception {
        return edition(from, cd, ed, null);
    }

    /** The same, at the page of that pageId. */
    private NeoFlipHarpersEditionActivity edition(Activity from, String cd, String ed, Integer pageId) throws Exception {
        // A null pageId opens the edition at its first page; the intent the call starts is then
        // captured from the shadow.
        NeoFlipHarpersEditionActivity.Companion.openEdition(from, cd, ed, pageId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        NeoFlipHarpersEditionActivity reader = open(NeoFlipHarpersEditionActivity.class, intent);
        ViewPager pager = reader.findViewById(R.id.viewPager);
        // The pager's adapter is set once the pages are loaded, so callers get a reader with pages
        // present.
        waitFor(() -> pager.getAdapter() != null);
        return reader;
    }

    /** The reader's search as the reader starts it, a word typed and searched. */
    private Activity editionSearch(Intent intent, String word) {
        Activity search = open(NeoFlipHarpersEditionSearchActivity.class, intent);
        ((EditText) search.findViewById(R.id.txtSearch)).setText(word);
        search.findViewById(R.id.imgSearch).performClick();
        return search;
    }

    private static void drawerAction(NeoFlipHarpersMainActivity main, int id) {
        NavigationView drawer = main.findViewById(R.id.navigationView);
        // Acts as a tap on the drawer item with that id, then lets the resulting work run.
        drawer.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static Fragment shown(NeoFlipHarpersMainActivity main) {
        // The main screen's fragments are added under the tag "Frag"; before the first one this
        // returns null.
        return main.getSupportFragmentManager().findFragmentByTag("Frag");
    }

    private static Set<String> titles(NavigationView drawer, int order) {
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            MenuItem item = drawer.getMenu().getItem(i);
            // Markup is stripped from titles, e.g. "<b>Economia</b>" becomes "Economia".
            if (item.getOrder() == order) titles.add(item.getTitle().toString().replaceAll("<[^>]*>", ""));
        }
        return titles;
    }


    private static String longestWord(String text) {
        String best = "";
        // Splits on runs of anything but letters and digits; ties keep the earlier word, so "Juros
        // em alta" gives "Juros", and empty text gives "".
        for (String w : text.split("[^\\p{L}\\p{N}]+")) if (w.length() > best.length()) best = w;
        return best;
    }

    // ---- what the content server serves, read over HTTP as the app does ----

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Every request carries the app's apiKey string in a "KEY" header.
        c.setRequestProperty("KEY", RuntimeEnvironment.getApplication().getString(R.string.apiKey));
        String type = String.valueOf(c.getContentType());
        // Charset is taken from the content type, e.g. "text/xml; charset=ISO-8859-1" gives
        // "ISO-8859-1"; a missing type becomes the string "null" and falls back to UTF-8.
        String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
        // The "\\A" delimiter makes the whole body one token; an empty body returns "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, charset).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static String api() {
        return RuntimeEnvironment.getApplication().getString(R.string.rootUrl) + "maven-api/v1/";
    }

    /** The top-level sections of the news menu. */
    private static Set<String> servedSections() throws Exception {
        Set<String> names = new HashSet<>();
        // The menu is a JSON array; each object's "name" is a top-level section.
        JSONArray menu = new JSONArray(get(api() + "menu"));
        for (int i = 0; i < menu.length(); i++) names.add(menu.getJSONObject(i).getString("name"));
        return names;
    }

    private static String firstServedNewsTitle() throws Exception {
        // The first page of up to 30 articles; the title of its first entry.
        JSONObject page = new JSONObject(get(api() + "articles?pageSize=30&page=1"));
        return page.getJSONArray("news").getJSONObject(0).getString("title");
    }

    /** The edition's pages as the reader asks for them. */
    private static String pagesXml(String cd, String ed) throws Exception {
        // The page list is requested with cd and ed as query parameters.
        return get(RuntimeEnvironment.getApplication().getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed);
    }

    private static List<Integer> servedPageIds(String cd, String ed) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Takes the pageId of each Pagina tag in document order; \\b keeps longer tag names from
        // matching.
        Matcher m = Pattern.compile("<Pagina\\b[^>]*\\bpageId=\"(\\d+)\"").matcher(pagesXml(cd, ed));
        while (m.find()) ids.add(Integer.parseInt(m.group(1)));
        return ids;
    }

    /** A word found on one page of the edition and on none before it, with that page's position. */
    private static String[] aWordOnlyOnALaterPage(String cd, String ed) throws Exception {
        // Fetches each page's text in order; the first word over three characters on a page after
        // the first that is absent from all earlier text wins. E.g. page 0 "economia e juros",
        // page 1 "cinema e juros" gives {"cinema", "1"}.
        Matcher m = Pattern.compile("<Pagina\\b[^>]*>").matcher(pagesXml(cd, ed));
        StringBuilder before = new StringBuilder();
        for (int position = 0; m.find(); position++) {
            Matcher url = Pattern.compile("\\btextURL=\"([^\"]+)\"").matcher(m.group());
            // The URL is XML-escaped in the attribute, so &amp; is turned back into &; a page
            // without textURL counts as empty text.
            String text = url.find() ? get(url.group(1).replace("&amp;", "&")).toLowerCase() : "";
            for (String word : text.split("[^\\p{L}\\p{N}]+"))
                if (position > 0 && word.length() > 3 && !before.toString().contains(word))
                    return new String[]{word, String.valueOf(position)};
            before.append(' ').append(text);
        }
        throw new AssertionError("no page text served for " + cd + "/" + ed);
    }

    private static String servedTextUrl(String cd, String ed, int position) throws Exception {
        Matcher m = Pattern.compile("<Pagina\\b[^>]*\\btextURL=\"([^\"]+)\"").matcher(pagesXml(cd, ed));
        // Advances to the tag at the given position; each find must succeed, so a position past
        // the last page fails the test.
        for (int i = 0; i <= position; i++) assertTrue(m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** A word of a page's text. */
    private static String aWordOfAPage(String cd, String ed) throws Exception {
        // Returns the longest word of the first page whose longest word is over three characters.
        Matcher m = Pattern.compile("<Pagina\\b[^>]*\\btextURL=\"([^\"]*)\"").matcher(pagesXml(cd, ed));
        while (m.find()) {
            String word = longestWord(get(m.group(1).replace("&amp;", "&")));
            if (word.length() > 3) return word;
        }
        throw new AssertionError("no page text served for " + cd + "/" + ed);
    }
}
