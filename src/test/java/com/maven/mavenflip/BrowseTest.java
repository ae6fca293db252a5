/*
 * Robolectric tests that walk from the newsstand into the catalogue screens, on the catalogue the
 * app loads from the local content server. Setup waits until both publication and issue loading
 * flags clear and the stored issues are non-empty. Tests then start each next screen from the
 * intent the previous one recorded, through open and start. They compare adapter counts and items
 * with the datasource, or with values taken by regex from the server's XML data files. Refreshes
 * and downloads run off the main thread and are polled with waitFor, which moves the main looper's
 * clock by a chosen step each round.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.view.activity.CategoriesActivity;
import com.maven.mavenflip.view.activity.CategoryActivity;
import com.maven.mavenflip.view.activity.FilterCategoryActivity;
import com.maven.mavenflip.view.activity.IssueActivity;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.MyDownloadsActivity;
import com.maven.mavenflip.view.activity.NewsStandActivity;
import com.maven.mavenflip.view.activity.PublishActivity;
import com.maven.mavenflip.view.activity.SearchableActivity;
import com.maven.mavenflip.view.adapter.IssueAdapter;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The classic newsstand's next screens on the catalogue the launcher stores from the
 * content server: publications, a publication's issues, pull-to-refresh, categories, the category
 * drawer and filter, the catalogue search, my downloads, the notification prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The running application; its loading flags, category filter, menu tree and datasources are
     * read and written directly by the tests.
     */
    private MavenFlipApp app;
    private NewsStandActivity newsstand;

    @BeforeClass
    public static void server() {
        // Runs once before all tests; the catalogue and downloads come from it.
        stubs.server.ContentServer.start();
    }

    @Before
    public void catalogue() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);            // the manifest's provider, which Picasso.get() needs
        newsstand = (NewsStandActivity) LaunchApp.launcher().get();
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // Up to 30 seconds for both loads, so no test reads a half-stored catalogue.
        waitFor(() -> !app.loadingPublishs && !app.loadingIssues, 30);
        // The issue-based tests below need at least one stored issue.
        assertFalse(app.getDatasourceReadonly().getAllIssue().isEmpty());
    }

    @Test
    public void newsstandLeadsThroughThePublicationsToAPublicationsIssues() throws Exception {
        // Called as the button's click handler, with no view.
        newsstand.openPublishs(null);
        Activity publications = open(newsstand, PublishActivity.class);
        AdapterView<?> grid = publications.findViewById(R.id.gridview1);
        // The expected count is the number of Revista tags with a cd attribute in publish.xml;
        // [^>]*? keeps the match inside a single tag.
        assertEquals(served("publish.xml", "<Revista\\b[^>]*?\\bcd=\"([^\"]*)\"").size(), grid.getAdapter().getCount());

        Publish publish = (Publish) grid.getAdapter().getItem(0);
        // A null view at position 0 still fires the grid's item listener as a tap would.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(publications).getNextStartedActivity();
        // The publications screen hands on the publication's cd, not its database id.
        assertEquals(publish.getCd(), next.getStringExtra("cd"));
        IssueActivity issues = start(next, IssueActivity.class);

        Adapter list = ((AdapterView<?>) issues.findViewById(R.id.gridview1)).getAdapter();
        // Issues are keyed by cd here, while each item's getIdPublish holds the publication's
        // database id, hence the two different comparisons.
        assertEquals(app.getDatasourceReadonly().getAllIssue(publish.getCd()).size(), list.getCount());
        assertTrue(list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++)
            assertEquals(publish.getDbId(), (int) ((Issue) list.getItem(i)).getIdPublish());
    }

    /** The newsstand's rows hold their items whole: an issue's cover, title, date and button, a category's title. */
    @Test
    @Config(qualifiers = "+w360dp-h640dp-xhdpi")
    public void newsstandRowsShowTheirItemsTitlesAndButtonsWhole() throws Exception {
        AdapterView<Adapter> news = newsstand.findViewById(R.id.gridNews);
        news.setAdapter(new IssueAdapter(newsstand, app.getDatasourceReadonly().getAllIssue()));   // as when new issues came
        idle();
        // Each pair is a row grid and a text view inside that row's first item.
        for (int[] row : new int[][]{{R.id.gridNews, R.id.title}, {R.id.gridNews, R.id.ed_data}, {R.id.gridNews, R.id.button}, {R.id.gridCategories, R.id.title}}) {
            ViewGroup item = (ViewGroup) ((ViewGroup) newsstand.findViewById(row[0])).getChildAt(0);
            TextView text = item.findViewById(row[1]);
            // The text's bottom edge must lie above the item's bottom padding.
            assertTrue(text.getText() + " inside its row", text.getBottom() <= item.getHeight() - item.getPaddingBottom());
            // The laid-out text plus its paddings must fit the view. For example, two 40 px lines
            // with 8 px of padding need a view at least 88 px tall.
            assertTrue(text.getText() + " not cut", text.getLayout().getHeight() + text.getTotalPaddingTop() + text.getTotalPaddingBottom() <= text.getHeight());
        }
        View cover = (View) ((ViewGroup) newsstand.findViewById(R.id.gridNews)).getChildAt(0).findViewById(R.id.thumbnail).getParent();
        // The xhdpi qualifier fixes 2 px per dp, so 180dp gives 360 px.
        assertEquals("the cover at its full size, 180dp", 360, cover.getHeight());
    }

    @Test
    public void pullToRefreshFetchesThePublicationsIssuesAgain() throws Exception {
        Publish publish = app.getDatasourceReadonly().getAllPublish().get(0);
        IssueActivity issues = start(issuesOf(publish.getCd()), IssueActivity.class);
        int shown = count(issues, R.id.gridview1);
        // Emptying the publication's stored issues first means only a new fetch can bring the
        // count back.
        app.getDatasourceWrite().deleteAllIssues(publish.getDbId());

        issues.onRefresh();
        // onRefresh sets the loading flag before returning, so the test knows the fetch started.
        assertTrue(app.loadingIssues);
        waitFor(() -> !app.loadingIssues, 30, Duration.ZERO);                // the clock stays before the re-read
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));   // the list is re-read 6 s later
        assertEquals(shown, count(issues, R.id.gridview1));
        assertEquals(shown, app.getDatasourceReadonly().getAllIssue(publish.getCd()).size());
    }

    @Test
    public void categoriesListTheServersCategoriesAndACategoryItsPublications() throws Exception {
        // Called as the button's click handler, with no view.
        newsstand.openCategories(null);
        CategoriesActivity categories = open(newsstand, CategoriesActivity.class);
        AdapterView<?> grid = categories.findViewById(R.id.gridview1);
        // Sets ignore order and duplicates: many publications share one category, and each
        // category must be listed once.
        Set<String> withPublications = new HashSet<>();
        for (String id : served("publish.xml", "<Revista\\b[^>]*?\\bcategoria=\"([^\"]*)\""))
            withPublications.add(id);
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            listed.add(String.valueOf(((Category) grid.getAdapter().getItem(i)).getCategoryId()));
        assertEquals(withPublications, listed);

        Category category = (Category) grid.getAdapter().getItem(0);
        grid.performItemClick(null, 0, 0);
        CategoryActivity one = open(categories, CategoryActivity.class);
        // The category screen's title is the chosen category's title.
        assertEquals(category.getTitle(), one.getTitle().toString());
        AdapterView<?> publications = one.findViewById(R.id.gridview1);
        assertTrue(publications.getAdapter().getCount() > 0);
        for (int i = 0; i < publications.getAdapter().getCount(); i++)
            assertEquals(category.getCategoryId(), ((Publish) publications.getAdapter().getItem(i)).getCategoria());
    }

    @Test
    public void drawerOpensWithTheCategoryMenuAndACategoryNarrowsTheIssues() throws Exception {
        // An empty cd opens the issue list with no publication chosen.
        IssueActivity issues = start(issuesOf(""), IssueActivity.class);
        DrawerLayout drawer = issues.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));               // first run: the drawer introduces itself
        RecyclerView menu = issues.findViewById(R.id.navigation_drawer).findViewById(R.id.recycler);
        // rows() flattens the whole menu tree, which is how the drawer's list shows it.
        assertEquals(rows(app.appMenu), menu.getAdapter().getItemCount());
        int all = count(issues, R.id.gridview1);

        RecyclerView.ViewHolder row = menu.findViewHolderForAdapterPosition(0);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // fails clearly instead of with a null dereference.
        assertNotNull(row);
        row.itemView.performClick();
        idle();
        // The tap stores the chosen category as the app-wide filter.
        int category = app.currentCategoryIdFilter;
        assertEquals(app.appMenu.get(0).id.intValue(), category);
        assertEquals(app.getDatasourceReadonly().searchIssueByCategory(category).size(), count(issues, R.id.gridview1));
        // Strictly fewer, so the filter really narrowed the list.
        assertTrue(count(issues, R.id.gridview1) < all);
    }

    @Test
    public void filterScreenNarrowsTheIssueListToTheChosenCategory() throws Exception {
        // Kept as a controller so it can be paused, stopped and brought back as if the filter
        // screen had covered it.
        ActivityController<IssueActivity> list = Robolectric.buildActivity(IssueActivity.class, issuesOf("")).setup();
        int all = count(list.get(), R.id.gridview1);
        list.get().openFiterCategoryActivity(null);
        FilterCategoryActivity filter = open(list.get(), FilterCategoryActivity.class);
        list.pause().stop();

        RecyclerView categories = filter.findViewById(R.id.recycler);
        AppMenu chosen = app.appMenu.get(app.appMenu.size() - 1);
        // In the flat list a top item's children follow it, so the last top item sits at the total
        // rows minus one minus its children's rows. For example, 5 rows with 2 under it give
        // position 2.
        categories.findViewHolderForAdapterPosition(rows(app.appMenu) - 1 - rows(chosen.filhos)).itemView.performClick();
        // Choosing a category closes the filter screen.
        assertTrue(filter.isFinishing());
        assertEquals(chosen.id.intValue(), app.currentCategoryIdFilter);

        // The list is checked only after it returns through restart and resume.
        list.restart().resume();
        idle();
        assertEquals(app.getDatasourceReadonly().searchIssueByCategory(chosen.id).size(), count(list.get(), R.id.gridview1));
        assertTrue(count(list.get(), R.id.gridview1) < all);
    }

    @Test
    public void searchFindsAnIssueByATitleWordAndNothingForNonsense() throws Exception {
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        // The longest run of letters and digits in the first issue's title.
        String word = longestWord(issue.getTitulo());

        AdapterView<?> found = search(word).findViewById(R.id.gridview1);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < found.getAdapter().getCount(); i++)
            ids.add(((Issue) found.getAdapter().getItem(i)).getDbId());
        // Puts the word and the ids found into the failure message.
        assertTrue(word + " " + ids, ids.contains(issue.getDbId()));

        // A query that matches nothing must leave the result grid empty.
        assertEquals(0, count(search("xqzwvkj"), R.id.gridview1));
    }

    @Test
    public void myDownloadsListsADownloadedIssue() throws Exception {
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        app.getDownloaderController().addIssueForDownload(issue.getDbId());
        // Polls up to 60 seconds until the stored download status equals 30.
        waitFor(() -> app.getDatasourceReadonly().getIssue(issue.getDbId()).getDownloadStatus() == 30, 60);

        newsstand.openMyDownloads(null);
        MyDownloadsActivity downloads = open(newsstand, MyDownloadsActivity.class);
        AdapterView<?> grid = downloads.findViewById(R.id.gridMyDownloads);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(issue.getDbId(), ((Issue) grid.getAdapter().getItem(0)).getDbId());
        // Opened for downloads, the favourites area stays hidden.
        assertEquals(View.GONE, downloads.findViewById(R.id.my_favorite_area).getVisibility());
    }

    @Test
    public void anIssueMarkedFavouriteShowsInMyFavouritesOnReturn() throws Exception {
        newsstand.openMyFavorites(null);
        ActivityController<MyDownloadsActivity> favourites = Robolectric.buildActivity(MyDownloadsActivity.class,
                shadowOf(newsstand).getNextStartedActivity()).setup();
        // With no favourites yet, the empty-favourites text is shown.
        assertEquals(View.VISIBLE, favourites.get().findViewById(R.id.textFavorities).getVisibility());
        // Paused and stopped as if the detail screen had covered it, so returning runs restart and
        // resume.
        favourites.pause().stop();

        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        Robolectric.buildActivity(IssueDetailActivity.class, new Intent(app, IssueDetailActivity.class)
                .putExtra("id_issue", issue.getDbId())).setup().get().findViewById(R.id.fav).performClick();
        favourites.restart().resume();
        idle();
        assertEquals(View.VISIBLE, favourites.get().findViewById(R.id.gridFavorities).getVisibility());
        // On return the grid shows and the empty text hides.
        assertEquals(View.GONE, favourites.get().findViewById(R.id.textFavorities).getVisibility());
    }

    @Test
    public void issueListAsksForThePermissionToNotify() throws Exception {
        IssueActivity issues = start(issuesOf(""), IssueActivity.class);
        // Only the first entry of the last permission request is checked.
        String[] asked = shadowOf(issues).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
    }

    // ---- helpers ----

    private Intent issuesOf(String cd) {
        // An empty cd is used for the list with no publication chosen.
        return new Intent(app, IssueActivity.class).putExtra("cd", cd);
    }

    private SearchableActivity search(String query) {
        // ACTION_SEARCH with the query extra, the intent form a search request takes.
        return Robolectric.buildActivity(SearchableActivity.class, new Intent(app, SearchableActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup().get();
    }

    /** Starts the activity the given one started last, checking it is of that class. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Reads the last recorded start of the given activity, so it must follow the tap directly.
        return start(shadowOf(from).getNextStartedActivity(), cls);
    }

    private static <T extends Activity> T start(Intent intent, Class<T> cls) {
        // Fails first on a wrong target class, before building anything.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets work posted during setup run before the caller reads the screen.
        idle();
        return activity;
    }

    private static int count(Activity a, int id) {
        // Throws if the id is not an AdapterView or it has no adapter yet.
        return ((AdapterView<?>) a.findViewById(id)).getAdapter().getCount();
    }

    /** Rows of a menu tree shown flat, three levels deep. */
    private static int rows(List<AppMenu> menu) {
        int n = 0;
        // Each item counts once plus all of its descendants, at any depth; a null child list
        // counts 0. For example, one item with two children, one of which has a child, gives 1 +
        // (1 + 0) + (1 + 1) = 4.
        if (menu != null)
            for (AppMenu item : menu) n += 1 + rows(item.filhos);
        return n;
    }

    /** The values of the pattern's group in one of the content server's data files. */
    private static List<String> served(String file, String pattern) throws Exception {
        List<String> values = new ArrayList<>();
        // The path is relative to the working directory the tests run in, and the whole file is
        // read as UTF-8.
        String xml = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data", file)), "UTF-8");
        Matcher m = Pattern.compile(pattern).matcher(xml);
        while (m.find()) values.add(m.group(1));
        return values;
    }

    private static String longestWord(String text) {
        String best = "";
        // Splits on runs of anything but letters and digits; on ties the first word wins, and text
        // with no letters or digits gives "". For example, "Revista Nº 12" gives "Revista".
        for (String w : text.split("[^\\p{L}\\p{N}]+")) if (w.length() > best.length()) best = w;
        return best;
    }

    private static void idle() {
        // Moves the paused main looper's clock on by 100 ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (refreshes and downloads run on other threads). */
    private static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
        // Uses a 100 ms step, so delayed looper tasks move forward while polling.
        waitFor(condition, seconds, Duration.ofMillis(100));
    }

    /** The same, moving the looper's clock by that step each round. */
    private static void waitFor(BooleanSupplier condition, int seconds, Duration step) throws Exception {
        // The deadline is wall-clock time; seconds * 1000L is a long, for example 30 giving 30000
        // ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // With Duration.ZERO only tasks already due run, so delayed ones stay pending.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // The sleep gives background threads time to work between rounds.
            Thread.sleep(50);
        }
        // A final check, so that a timeout fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
