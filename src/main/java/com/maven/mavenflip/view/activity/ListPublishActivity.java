/*
 * Shows the publications in a grid, or, when the jumpPublish resource is "true", opens
 * IssueActivity at once and closes itself on resume. While App.loadingPublishs is set, two paths
 * refresh the grid: a 100 ms polling chain of UpdateTimePublishsTask, and a sticky
 * EventUpdatedCompleted from EventBus. Either one reloads all publications from the datasource,
 * rebuilds the adapter and hides the progress overlay. Menu visibility follows string resources
 * and App flags. onResume invalidates the menu so onPrepareOptionsMenu can recompute the login and
 * logout items. update and onRefresh clear the loading flags and ask App to refresh the issues.
 */
package com.maven.mavenflip.view.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.WindowCompat;

import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventUpdatedCompleted;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.HandsUtil;
import com.maven.mavenflip.util.NotificationUtil;
import com.maven.mavenflip.view.adapter.PublishAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListPublishActivity extends MavenFlipBaseActivity {
    private GridView grid;
    private Repository datasource;
    private Timer timer;
    private RelativeLayout viewProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        Log.d("maven debug","List create");
        super.onCreate(savedInstanceState);

        // Lets the content draw behind the system bars, together with EdgeToEdge.enable above.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Notifications start in both branches, even when the list is skipped.
        new NotificationUtil(this).start();
        // The comparison ignores case, so "TRUE" also turns on the jump.
        boolean jumpPublish = getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true");
        if(!jumpPublish) {
            // requestWindowFeature has to come before setContentView, which is why it runs before
            // the layout is chosen.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            boolean bigPreview = getResources().getString(R.string.bigPreview).equalsIgnoreCase("true");
            if(bigPreview) {
                setContentView(R.layout.activity_publish_big);
            } else {
                setContentView(R.layout.activity_publish);
            }

            // viewProgress and grid are assigned only in this branch, which is why the progress
            // helpers check for null.
            viewProgress = (RelativeLayout) findViewById(R.id.viewProgress);
            viewBackground= findViewById(R.id.activity_view);

            setProgressBarIndeterminateVisibility(true);
            datasource = App.getDatasourceReadonly();
            ArrayList<Publish> listPublish = datasource.getAllPublish();

            if (getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")) {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            grid = (GridView) findViewById(R.id.gridview1);
            grid.setAdapter(new PublishAdapter(this, listPublish));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, final View component, int pos, long id) {
                    // Each cell passes its publication's cd to openpublish.
                    openpublish(((Publish) adapter.getItemAtPosition(pos)).getCd());
                }

            });
            Log.d("list publish", "loading " + App.loadingPublishs);
            // The subscription is sticky, so a completion event posted before this registration is
            // delivered right away.
            EventBus.getDefault().register(this);

            // While loading, the first poll runs in 100 ms; otherwise the spinner and overlay are
            // hidden immediately.
            if (App.loadingPublishs) {
                timer = new Timer();
                timer.schedule(new UpdateTimePublishsTask(), 100);
            } else {
                setProgressBarIndeterminateVisibility(false);
                closeProgress();
            }
            tratarOpenPush();
            HandsUtil.startGPSService(this);
        } else {
            // This starts IssueActivity with an empty cd; onResume then finishes this activity, so
            // it does not remain behind as an empty list.
            Intent i = new Intent(ListPublishActivity.this, IssueActivity.class);
            Bundle bd = new Bundle();
            bd.putString("cd", "");
            i.putExtras(bd);
            startActivity(i);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's the request we are waiting for
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only HandsUtil.REQUEST_LOCATION is passed on to HandsUtil; other request codes are
        // ignored.
        switch (requestCode){
            case HandsUtil.REQUEST_LOCATION:{
                HandsUtil.onRequestPermissionResult(this, permissions, grantResults);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        Log.d("maven debug","List resume");
        // Forces onPrepareOptionsMenu to run again, so the login and logout items reflect a login
        // state that changed elsewhere.
        invalidateOptionsMenu();
        super.onResume();
        // App.lastcd is cleared each time the list comes back to the front.
        App.lastcd = "";
        boolean jumpPublish = getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true");
        if(jumpPublish) {
            finish();
        }
        App.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any further polls, and the null assignment makes a poll already queued
        // on the UI thread return early.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    public void onRefresh() {
    	// Unlike update, this also resets App.month to 0 and does not show the overlay.
    	Log.d("maven", "Refresh publishes ");
    	App.loadingPublishs = false;
    	App.loadingIssues = false;
        App.month = 0;
    	App.refreshIssues();
    }

    private void showProgress() {
        if(viewProgress != null) {
            viewProgress.setVisibility(View.VISIBLE);
            // bringToFront keeps the overlay above the grid.
            viewProgress.bringToFront();
        }
    }

    private void closeProgress() {
        if(viewProgress != null) {
            viewProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("maven debug","List menu ");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publish, menu);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        // The action view can be null, so searchable info is only set when a SearchView exists.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if(searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        boolean showLogin =  getResources().getString(R.string.show_login_on_publishes).equalsIgnoreCase("true");
        LoginUser luser = App.getLoginUser();
		boolean logged = luser != null && luser.getLogged();
        Log.d("maven","show login-" + showLogin + " - " + App.loginOn + " - " + App.isLogin() + " - " + logged + " - " + luser);
        if(luser != null) {
            Log.d("maven","show login user " + luser.getNome()
                + "|" + luser.getTipo()
                + "|" + luser.isFlip()
                + "|" + luser.isGaz()
                + "|" + luser.getLogged()
                + "|" + luser.getEmail());
        }

        // Cases: showLogin false hides both items; loginOn with App.isLogin or a logged user shows
        // only Logout; loginOn without a login shows only Login; loginOn false hides both.
        if(!showLogin) {
            menu.findItem(R.id.menuLogin).setVisible(showLogin);
            menu.findItem(R.id.menuLogout).setVisible(showLogin);
        } else if(App.loginOn) {
            if (App.isLogin || logged) {
                menu.findItem(R.id.menuLogin).setVisible(false);
                menu.findItem(R.id.menuLogout).setVisible(true);
            } else {
                menu.findItem(R.id.menuLogin).setVisible(true);
                menu.findItem(R.id.menuLogout).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if(!App.languageOn) {
            menu.findItem(R.id.menu_language).setVisible(false);
        }

        if(!App.newsOn) {
            menu.findItem(R.id.menu_news).setVisible(false);
        }

        if(!App.aboutOn) {
            menu.findItem(R.id.menu_sobre).setVisible(false);
        }

	  	menu.findItem(R.id.action_contact).setVisible(true);

        if(App.appRelatedOn){
            menu.findItem(R.id.menuAppRelated).setVisible(true);
        } else {
            menu.findItem(R.id.menuAppRelated).setVisible(false);
        }

        // The help item shows only when the help_listPublish text is not empty.
        if(getResources().getString(R.string.help_listPublish).isEmpty()) {
            menu.findItem(R.id.menu_help).setVisible(false);
        }

        // Every icon is mutated before tinting so the color filter does not spread to other users
        // of the same drawable. A white system bar gets a dark tint, and any other theme gets a
        // white tint.
        for(int index=0; index<menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            Drawable dr = item.getIcon();
            if(dr != null) {
                dr.mutate();
                if(App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()) {
                    dr.setColorFilter(getResources().getColor(R.color.actionBarDark), PorterDuff.Mode.SRC_ATOP);
                } else {
                    dr.setColorFilter(getResources().getColor(R.color.actionBarWhite), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("maven debug","menu prepare");
	  	boolean showLogin =  getResources().getString(R.string.show_login_on_publishes).equalsIgnoreCase("true");
        LoginUser luser = App.getLoginUser();
        boolean logged = luser != null && luser.getLogged();
        Log.d("maven","show login?!?" + showLogin + " - " + App.loginOn + " - " + App.isLogin() + " - " + logged + " - " + luser);

        if(!showLogin) {
            menu.findItem(R.id.menuLogin).setVisible(showLogin);
            menu.findItem(R.id.menuLogout).setVisible(showLogin);
        } else if(App.loginOn) {
            if (App.isLogin || logged) {
                menu.findItem(R.id.menuLogin).setVisible(false);
                menu.findItem(R.id.menuLogout).setVisible(true);
            } else {
                menu.findItem(R.id.menuLogin).setVisible(true);
                menu.findItem(R.id.menuLogout).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        return true;
	}

    protected void onFinishPublish(Bundle bd) {

    }

    /**
     * Updates the current adapter in place instead of replacing it; grid must already exist.
     */
    public void onPublishFinish(ArrayList<Publish> list) {
        ((PublishAdapter)grid.getAdapter()).updatePublishs(list);
    }
    

    /**
     * Rebuilds the grid from the datasource whatever App.loadingPublishs holds, and clears both
     * the spinner and the overlay.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final EventUpdatedCompleted statusUpdate) {
        Log.d("ListPublish", "on event "  + statusUpdate);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Log.d("loadingPublishs","loadingPublishsxx - " + App.loadingPublishs);
                ArrayList<Publish> listPublish = App.getDatasourceReadonly().getAllPublish();
                grid.setAdapter(new PublishAdapter(ListPublishActivity.this, listPublish));
                setProgressBarIndeterminateVisibility(false);
                closeProgress();

            }
        });
    }

    /**
     * After the refresh, the overlay is hidden again by onEvent or by a pending poll.
     */
    public void update() {
        Log.d("maven", "login update");
        showProgress();
        App.loadingPublishs = false;
        App.loadingIssues = false;
        App.refreshIssues();
    }

    // Polls until the publishes have finished loading, then refreshes the grid
    class UpdateTimePublishsTask extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Returns early once onDestroy has cancelled and cleared the timer.
                    if (timer == null) return;
                    Log.d("loadingPublishs","loadingPublishs - " + App.loadingPublishs);
                    if (!App.loadingPublishs) {
                        ArrayList<Publish> listPublish = App.getDatasourceReadonly().getAllPublish();
                        grid.setAdapter(new PublishAdapter(ListPublishActivity.this, listPublish));
                        setProgressBarIndeterminateVisibility(false);
                        closeProgress();
                    } else {
                        // While loading continues, a fresh task is queued on the same timer every
                        // 100 ms until the flag clears.
                        timer.schedule(new UpdateTimePublishsTask(), 100);
                    }

                }
            });
        }

    }

}
