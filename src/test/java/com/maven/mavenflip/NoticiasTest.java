/*
 * Exercises the news screens under Robolectric against the same local stub server. Each test
 * compares what a screen lists with the server's own answer to the maven-api call the screen
 * should have made. Before each test, the splash's login attempt runs until the labels and the
 * forgetUrl config are stored. Each test then builds NewsActivity and waits for its first page.
 * From there it drives the tag bar, drawer, search, pull-to-refresh, scrolling, polling,
 * favourites, the login dialog, the radio or an expired session. Lists are compared as sets of
 * titles, so order and repeated titles are not checked.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.maven.mavenflip.LaunchApp.idle;
import static com.maven.mavenflip.LaunchApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.maven.mavenflip.model.User;
import com.maven.mavenflip.util.SessionManager;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.WebViewActivity;
import com.maven.noticias.adapter.NewsAdapter;
import com.maven.noticias.fragment.NewsFragment;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.News;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * The news app's jobs: NewsActivity as PosSplashActivity opens it when paginaNoticias is
 * set, after the splash's label check; its sections, search, region, articles in the web view,
 * favourites, login against the content server, and the radio through the app's player.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticiasTest {

    /**
     * The running application, fetched again before each test; its datasources hold the labels,
     * drawer items and news the screens read and write.
     */
    private MavenFlipApp app;

    @BeforeClass
    public static void server() {
        // Started once for the class, before the splash in labels() makes its first request.
        stubs.server.ContentServer.start();
    }

    /** The splash's label check, which the news app runs when nobody is logged in. */
    @Before
    public void labels() throws Exception {
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // The splash is built from a MAIN intent aimed at its class, then tentaLogin is called on
        // it directly.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, SplashActivity.class.getName())).setup().get();
        splash.tentaLogin();
        // The wait ends only when the TipoBloqueio label exists and forgetUrl is non-empty;
        // getConfig must not return null here, or isEmpty would throw.
        waitFor(() -> app.getDatasourceReadonly().doesLabelExists("TipoBloqueio")
                && !app.getDatasourceReadonly().getConfig("forgetUrl").isEmpty());
    }

    @Test
    public void splashStoresTheLabelsAndTheNewsListShowsTheServersArticles() throws Exception {
        Set<String> labels = new HashSet<>();
        // Each label is flattened to "name=value", making the check a plain subset test in which
        // extra labels are allowed.
        for (Labels label : app.getDatasourceReadonly().getAllLabels()) labels.add(label.getName() + "=" + label.getValue());
        assertTrue(labels.containsAll(Set.of("TipoAcesso=livre", "TipoBloqueio=n")));
        NewsActivity news = news();
        // The unfiltered first page, 30 per page, must match the server's titles as a set.
        assertEquals(served("articles?pageSize=30&page=1"), titles(news));
    }

    @Test
    public void aSecondStartReadsTheStoredSectionsAndShowsTheNewsList() throws Exception {
        news();
        // The first start must store the drawer sections; the launcher's second start then has to
        // reach a filled list from them.
        waitFor(() -> !app.getDatasourceReadonly().getAllDrawerItems().isEmpty());
        // The launcher is expected to land on NewsActivity; any other activity makes the cast fail
        // the test.
        NewsActivity news = (NewsActivity) LaunchApp.launcher().get();
        waitFor(() -> !titles(news).isEmpty());
    }

    @Test
    public void sectionOfTheTagBarShowsOnlyItsArticles() throws Exception {
        NewsActivity news = news();
        // Economia is expected to map to menuId 2, so its list is the server's menuId=2 answer and
        // the selected id must be 2.
        click(news.findViewById(R.id.recycler_tags), "Economia");
        Set<String> economy = served("articles?pageSize=30&page=1&menuId=2");
        waitFor(() -> titles(news).equals(economy));
        // Rules out a vacuous pass: the section's set must differ from the unfiltered one.
        assertNotEquals(served("articles?pageSize=30&page=1"), economy);
        assertEquals(2, news.getSelectedId());
    }

    @Test
    public void aPullReloadsTheSectionChosenOnTheTagBarOrInTheDrawer() throws Exception {
        NewsActivity news = news();
        click(news.findViewById(R.id.recycler_tags), "Economia");
        Set<String> economy = served("articles?pageSize=30&page=1&menuId=2");
        waitFor(() -> titles(news).equals(economy));
        // A pull must reload the same section, not the unfiltered list, and the tag adapter must
        // keep id 2 selected.
        pull(news);
        assertEquals(economy, titles(news));
        assertEquals(2, news.getTagAdapter().getItemSelectedId());

        // Esportes on the tag bar and then Economia in the drawer checks that a pull follows the
        // drawer's later choice.
        click(news.findViewById(R.id.recycler_tags), "Esportes");
        click(news.findViewById(R.id.drawer_list), "Economia");
        waitFor(() -> titles(news).equals(economy));
        pull(news);
        assertEquals(economy, titles(news));
    }

    @Test
    public void aScrollToTheEndAddsTheNextPageOfTheSectionChosenInTheDrawer() throws Exception {
        NewsActivity news = news();
        click(news.findViewById(R.id.recycler_tags), "Esportes");
        click(news.findViewById(R.id.drawer_list), "Economia");
        Set<String> economy = served("articles?pageSize=30&page=1&menuId=2");
        waitFor(() -> titles(news).equals(economy));
        // served returns a fresh HashSet, so page 2 of menuId 2 can be added to the expected set
        // before scrolling.
        economy.addAll(served("articles?pageSize=30&page=2&menuId=2"));
        RecyclerView list = news.findViewById(R.id.recycler_news);
        // A scroll far past any row height reaches the list's end, where the next page is
        // requested.
        list.scrollBy(0, 100000);
        waitFor(() -> titles(news).equals(economy));
        // Counts the adapter's entries, unlike the title sets: both pages together must hold
        // exactly 35.
        assertEquals(35, ((NewsAdapter) list.getAdapter()).getArrNews().size());
    }

    @Test
    public void pollingAnnouncesTheSectionsNewerArticlesAndAddsEachOnceAtTheTop() throws Exception {
        // A stored article with timestamp 1 gives polling a point to ask from. The bar must
        // announce the server's answer to timestamp=1 for menuId 3, which Esportes is expected to
        // use.
        News older = new News();
        older.setId(1);
        older.setTitle("Notícia de ontem");
        older.setTimestamp(1L);
        app.getDatasourceWrite().createNews(older);
        NewsActivity news = news();
        click(news.findViewById(R.id.recycler_tags), "Esportes");
        TextView bar = news.findViewById(R.id.news_notification);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        int newer = served("articles?timestamp=1&menuId=3").size();
        // The count chooses the noticias_novas plural form and is also its format argument, e.g. 4
        // newer articles picks the plural form and fills in 4.
        assertEquals(news.getResources().getQuantityString(R.plurals.noticias_novas, newer, newer), bar.getText().toString());
        // the newest article came after the list was loaded
        List<News> listed = ((NewsAdapter) ((RecyclerView) news.findViewById(R.id.recycler_news)).getAdapter()).getArrNews();
        // After the bar's click, listed.get(0) must carry the removed item's id. listed must also
        // be as long as the shown title set, so the article appears once.
        News newest = listed.remove(0);
        bar.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(newest.getId(), listed.get(0).getId());
        assertEquals(titles(news).size(), listed.size());
    }

    @Test
    public void pollingStartsAgainInASectionChosenAfterTheFavourites() throws Exception {
        // The same stored older article ensures newer ones exist. Opening favourites first and
        // then a tag checks that polling resumes in the new section.
        News older = new News();
        older.setId(1);
        older.setTimestamp(1L);
        app.getDatasourceWrite().createNews(older);
        NewsActivity news = news();
        click(news.findViewById(R.id.drawer_list), app.getString(R.string.my_favorites));
        click(news.findViewById(R.id.recycler_tags), "Esportes");
        TextView bar = news.findViewById(R.id.news_notification);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
    }

    @Test
    public void articleOpensInTheWebViewWithTheSessionHeaders() throws Exception {
        NewsActivity news = news();
        RecyclerView list = news.findViewById(R.id.recycler_news);
        News first = ((NewsAdapter) list.getAdapter()).getArrNews().get(0);
        list.getChildAt(0).performClick();
        // Clicking the first row starts WebViewActivity, and that Intent is then used to build the
        // page.
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(first.getUrl(), shadowOf(web).getLastLoadedUrl());
        // The shadow records the extra headers passed with the load; the page must send
        // access-type=app.
        assertEquals("app", shadowOf(web).getLastAdditionalHttpHeaders().get("access-type"));
        assertEquals(View.VISIBLE, page.getToolbar().findViewById(R.id.comment_container).getVisibility());
    }

    @Test
    public void pageOfASectionOpensInTheWebView() throws Exception {
        NewsActivity news = news();
        // Assine opens a page instead of a list; only the ending of the loaded URL is checked.
        click(news.findViewById(R.id.recycler_tags), "Assine");
        Intent opened = shadowOf(news).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/assine.html"));
    }

    @Test
    public void searchNarrowsTheArticles() throws Exception {
        NewsActivity news = news();
        ((SearchView) news.findViewById(R.id.search_view)).setQuery("bolsa", true);
        // setQuery with submit true fires the search. The expected set is the server's search
        // answer for "bolsa", which must hold exactly one title, and the query must stay readable
        // through NewsActivity.getQuery.
        Set<String> found = served("articles/search?keywords=bolsa");
        waitFor(() -> titles(news).equals(found));
        assertEquals(1, found.size());
        assertEquals("bolsa", NewsActivity.getQuery());
    }

    @Test
    public void regionListsTheArticlesNearTheReader() throws Exception {
        // Permission and coordinates are set on the app before the screen starts. The expected
        // call then carries the same lat=-22.9 and lng=-43.2.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.setLatitude(-22.9);
        app.setLongitude(-43.2);
        NewsActivity news = news();
        click(news.findViewById(R.id.drawer_list), "Minha região");
        Set<String> near = served("articles?pageSize=30&page=1&lat=-22.9&lng=-43.2");
        waitFor(() -> titles(news).equals(near));
        assertFalse(near.isEmpty());
        // The near set must be non-empty and smaller than the unfiltered page, so the region
        // filter actually narrowed it.
        assertTrue(near.size() < served("articles?pageSize=30&page=1").size());
    }

    @Test
    public void favouriteArticleIsListedInTheDrawersFavourites() throws Exception {
        NewsActivity news = news();
        RecyclerView list = news.findViewById(R.id.recycler_news);
        News first = ((NewsAdapter) list.getAdapter()).getArrNews().get(0);
        // Marks the first row as a favourite; then the drawer's favourites entry must list only
        // that title.
        list.getChildAt(0).findViewById(R.id.favorite_button).performClick();
        click(news.findViewById(R.id.drawer_list), app.getString(R.string.my_favorites));
        idle();
        assertTrue(news.isFavSelected());
        assertEquals(Set.of(first.getTitle()), titles(news));
        pull(news);
        assertEquals(Set.of(first.getTitle()), titles(news));       // a pull keeps the favourites
    }

    @Test
    public void loginWithAnUnknownEmailIsRefusedAndAKnownOneShowsTheReader() throws Exception {
        NewsActivity news = news();
        // An unknown e-mail must end in the not-found toast with the session still logged out.
        login(news, "ninguem@editora.local", "senha123");
        waitFor(() -> "Usuário não encontrado".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(news.session.isLoggedIn());

        // A known reader logs in. The drawer then shows the reader's name, and the log button
        // switches to the exit text.
        login(news, "leitor@editora.local", "senha123");
        waitFor(() -> news.session.isLoggedIn());
        assertEquals("Ana Leitora", ((TextView) news.findViewById(R.id.user_name)).getText().toString());
        assertEquals(app.getString(R.string.exit), ((TextView) news.findViewById(R.id.log_button)).getText().toString());
    }

    @Test
    public void forgotPasswordTellsWhetherTheMailWasSent() throws Exception {
        NewsActivity news = news();
        View dialog = loginDialog(news);
        ((EditText) dialog.findViewById(R.id.editLogin)).setText("leitor@editora.local");
        // Forgot-password uses the e-mail typed in the dialog's login field. A known address
        // yields email_sent and an unknown one email_sent_error.
        dialog.findViewById(R.id.txtForgetPassword).performClick();
        waitFor(() -> app.getString(R.string.email_sent).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) dialog.findViewById(R.id.editLogin)).setText("ninguem@editora.local");
        dialog.findViewById(R.id.txtForgetPassword).performClick();
        waitFor(() -> app.getString(R.string.email_sent_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void radioButtonPlaysTheServersStreamAndTellsWhenItCannot() throws Exception {
        NewsActivity news = news();
        View radio = news.findViewById(R.id.radio_button);
        View loader = news.findViewById(R.id.radio_loader);
        // The radio button appears once the radio list is loaded, and the app's first radio must
        // carry the server's first URL.
        waitFor(() -> radio.getVisibility() == View.VISIBLE);
        assertEquals(new JSONArray(read("radio")).getJSONObject(0).getString("url"), app.getRadios().get(0).getUrl());
        radio.performClick();
        // A tap shows the loader at once. After idle, the expected outcome is the radio error
        // toast and a hidden loader.
        assertEquals(View.VISIBLE, loader.getVisibility());
        idle();
        assertEquals(app.getString(R.string.radio_erro), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, loader.getVisibility());
        radio.performClick();
        assertEquals("a new tap tries the stream again", View.VISIBLE, loader.getVisibility());
    }

    @Test
    public void expiredSessionLogsTheReaderOut() throws Exception {
        // A session with the token "expirado" is stored before the screen starts. The resulting
        // AlertDialog's negative button is clicked, and the session must then be logged out.
        User user = new User();
        user.setName("Ana Leitora");
        user.setToken("expirado");
        new SessionManager(app).createLoginSession(user);
        NewsActivity news = news();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(news.session.isLoggedIn());
    }

    /** NewsActivity as PosSplashActivity starts it, once its list shows the first page. */
    private NewsActivity news() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class,
                new Intent(app, NewsActivity.class)).setup().get();
        // A non-empty title set means the first page has reached the list.
        waitFor(() -> !titles(news).isEmpty());
        return news;
    }

    private static View loginDialog(NewsActivity news) throws Exception {
        // The dialog is a framework DialogFragment tagged with its layout id as a string. The root
        // view of its editLogin field is returned so callers can find any of the dialog's fields.
        news.findViewById(R.id.log_button).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) news.getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash));
        return dialog.getDialog().findViewById(R.id.editLogin).getRootView();
    }

    private static void login(NewsActivity news, String email, String password) throws Exception {
        // Fills both fields and clicks login; the caller waits for the toast or session it
        // expects.
        View dialog = loginDialog(news);
        ((EditText) dialog.findViewById(R.id.editLogin)).setText(email);
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.findViewById(R.id.login).performClick();
    }

    /** Pulls the news list to refresh and waits for the pull's first page. */
    private static void pull(NewsActivity news) throws Exception {
        RecyclerView list = news.findViewById(R.id.recycler_news);
        // The pull counts as done when the list holds a different adapter instance than before.
        RecyclerView.Adapter<?> before = list.getAdapter();
        ((NewsFragment) news.getSupportFragmentManager().findFragmentById(R.id.news_container)).onRefresh();
        waitFor(() -> list.getAdapter() != before);
    }

    /** Clicks the tag or drawer row that shows this name. */
    private static void click(RecyclerView list, String name) throws Exception {
        // idle first so rows from the previous click are bound. Only laid-out children are
        // searched, so an off-screen row is not found and raises AssertionError.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Tag and drawer rows share the tag_name id, so one helper serves both lists.
            TextView tag = list.getChildAt(i).findViewById(R.id.tag_name);
            if (tag.getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static Set<String> titles(NewsActivity news) {
        Set<String> titles = new HashSet<>();
        RecyclerView list = news.findViewById(R.id.recycler_news);
        // A missing list or adapter yields an empty set, which keeps waits polling while the
        // screen is still being built.
        if (list != null && list.getAdapter() != null)
            for (News n : ((NewsAdapter) list.getAdapter()).getArrNews()) titles.add(n.getTitle());
        return titles;
    }

    /** The article titles the content server answers to this maven-api call. */
    private static Set<String> served(String call) throws Exception {
        // The answer is an object whose "news" array holds items with a "title" field.
        JSONArray news = new JSONObject(read(call)).getJSONArray("news");
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < news.length(); i++) titles.add(news.getJSONObject(i).getString("title"));
        return titles;
    }

    /** The content server's answer to this maven-api call. */
    private static String read(String call) throws Exception {
        // Calls are resolved under localhost port 8089 at maven-api/v1, where the stub server
        // answers.
        try (InputStream in = new URL("http://localhost:8089/maven-api/v1/" + call).openStream()) {
            // The \A delimiter makes next() return the whole stream as one token; an empty body
            // makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

}
