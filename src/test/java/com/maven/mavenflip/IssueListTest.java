/*
 * Robolectric tests of the issue-list layout's main screen against the local content server
 * started for the class. The home tab is checked against the issues the launcher refresh stores;
 * the video and 360 tabs are checked against the JSON that served() reads for the same
 * video-library URLs. One test binds IssueListVideoAdapter directly to check its request for the
 * next page. holder() lays out a list so its first row can be tapped.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.maven.mavenflip.LaunchApp.idle;
import static com.maven.mavenflip.LaunchApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Videoteca;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.VideoActivity;
import com.maven.mavenflip.view.activity.issueList.IssueListActivity;
import com.maven.mavenflip.view.activity.issueList.Panel360WebViewActivity;
import com.maven.mavenflip.view.adapter.IssueListVideoAdapter;
import com.maven.mavenflip.view.fragment.issueList.VideoListFragmentType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The issue-list layout's jobs: its main screen started by the Intent PosSplashActivity
 * builds, on the catalogue the launcher's refresh stores and the video library of the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueListTest {

    private MavenFlipApp app;

    @BeforeClass
    public static void server() {
        stubs.server.ContentServer.start();
    }

    @Before
    public void catalogue() throws Exception {
        LaunchApp.launcher();
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // Guards the home tab test, which compares the list with the stored issues and opens the
        // first one.
        assertFalse(app.getDatasourceReadonly().getAllIssue().isEmpty());
    }

    @Test
    public void homeTabListsTheIssuesScrollingHidesTheBarAndACoverOpensItsDetail() throws Exception {
        IssueListActivity main = main();
        RecyclerView issues = main.findViewById(R.id.recycler_issue_list);
        List<Issue> all = app.getDatasourceReadonly().getAllIssue();
        assertEquals(all.size(), issues.getAdapter().getItemCount());

        // the list listens again a moment after its first layout's scroll event
        holder(issues, 400);
        // waitFor re-runs the lambda, so each pass scrolls 20 more pixels until the action bar
        // hides.
        waitFor(() -> {
            issues.scrollBy(0, 20);
            return !main.getSupportActionBar().isShowing();
        });

        issues.scrollToPosition(0);
        holder(issues, 2000).findViewById(R.id.img_issue_list_home).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail intent carries the issue's database id as "id_issue"; the -1 default fails
        // the check if it is missing.
        assertEquals(all.get(0).getDbId(), next.getIntExtra("id_issue", -1));
    }

    @Test
    public void videoTabListsTheLibraryByCategoryAndOpensAVideo() throws Exception {
        IssueListActivity main = main();
        ((TabLayout) main.findViewById(R.id.tabs_issue_list)).getTabAt(1).select();
        RecyclerView videos = main.findViewById(R.id.recycler_issue_list_video);
        Spinner categories = main.findViewById(R.id.dropdown_issue_category_list_video);
        JSONArray served = served(R.string.newLayoutIssueVideotecaCategoryUrl, "");
        // Every video of the first page, unfiltered (category 0).
        JSONArray all = served(R.string.newLayoutIssueVideotecaUrl, "&page=1&category=0");
        waitFor(() -> categories.getAdapter() != null && count(videos) == all.length());
        idle();
        // the spinner's first selection ("all") does not load the list a second time
        assertEquals(all.length(), count(videos));
        // The spinner holds one "all" entry ahead of the served categories, so index
        // served.length() is the last category.
        assertEquals(served.length() + 1, categories.getAdapter().getCount());

        JSONObject last = served.getJSONObject(served.length() - 1);
        JSONArray inLast = served(R.string.newLayoutIssueVideotecaUrl, "&page=1&category=" + last.getInt("id"));
        categories.setSelection(served.length());
        waitFor(() -> count(videos) == inLast.length());
        TextView category = holder(videos, 2000).findViewById(R.id.txt_issue_list_video_category);
        assertEquals(last.getString("name"), category.getText().toString());

        holder(videos, 2000).findViewById(R.id.img_issue_list_video).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        String uri = inLast.getJSONObject(0).getString("uri");
        assertEquals(uri, next.getStringExtra("href"));
        assertEquals(uri.split("v=")[1], next.getStringExtra("video_id"));
    }

    @Test
    public void theLastVideoOfAPageAsksForTheNextAlsoWhenItIsNotOnYouTube() {
        Videoteca youtube = new Videoteca(), other = new Videoteca();
        youtube.setUri("https://www.youtube.com/watch?v=abc");
        other.setUri("https://example.com/video.mp4");
        int[] asked = {0};
        IssueListVideoAdapter adapter = new IssueListVideoAdapter(new ArrayList<>(List.of(youtube, other)),
                VideoListFragmentType.ByVideo, video -> Unit.INSTANCE, () -> { asked[0]++; return Unit.INSTANCE; });
        // Binding position 1, the last of two, must ask for the next page once even though that
        // video's URI is not on YouTube.
        adapter.onBindViewHolder(adapter.onCreateViewHolder(new FrameLayout(app), 0), 1);
        assertEquals(1, asked[0]);
    }

    @Test
    public void tab360OpensAPanelPage() throws Exception {
        IssueListActivity main = main();
        ((TabLayout) main.findViewById(R.id.tabs_issue_list)).getTabAt(2).select();
        RecyclerView panels = main.findViewById(R.id.recycler_issue_list_video_360);
        JSONArray all = served(R.string.newLayoutIssueVideoteca360Url, "&page=1&category=0");
        waitFor(() -> count(panels) == all.length());

        holder(panels, 2000).findViewById(R.id.img_issue_list_video).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Panel360WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The panel screen is built from the started intent; its WebView must load the first
        // served panel's URI.
        Panel360WebViewActivity panel = Robolectric.buildActivity(Panel360WebViewActivity.class, next).setup().get();
        String uri = all.getJSONObject(0).getString("uri");
        assertEquals(uri, shadowOf((WebView) panel.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // ---- helpers ----

    private IssueListActivity main() {
        IssueListActivity main = Robolectric.buildActivity(IssueListActivity.class,
                new Intent(app, IssueListActivity.class)).setup().get();
        idle();
        return main;
    }

    /** What the content server answers the app for a URL resource of the video library. */
    private JSONArray served(int url, String query) throws Exception {
        // E.g. for query "&page=1&category=0" this asks the resource URL with ep, app=S, page and
        // category; an empty body parses as "[]".
        String address = app.getString(url) + "?ep=" + app.getString(R.string.newLayoutIssueEP) + "&app=S" + query;
        try (InputStream in = new URL(address).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONArray(s.hasNext() ? s.next() : "[]");
        }
    }

    private static int count(RecyclerView list) {
        // -1 while there is no adapter, so a wait for a count of 0 cannot pass before the list is
        // set up.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The first row of a list, laid out in the given height. */
    private static View holder(RecyclerView list, int height) {
        // An exact 1000-pixel width and the given height decide how many rows get holders; the
        // first row must be among them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, height);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertNotNull(first);
        return first.itemView;
    }

}
