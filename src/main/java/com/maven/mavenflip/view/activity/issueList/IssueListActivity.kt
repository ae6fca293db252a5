package com.maven.mavenflip.view.activity.issueList

import android.os.Bundle
import android.view.Menu
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.adapter.IssueListPagerAdapter

/**
 * Main screen of the issue-list layout (R.bool.newLayoutIssueActive): tabs over a pager of the
 * issues (HomeListFragment), the video library (VideoListFragment) and the 360 videos
 * (VideoList360Fragment), with the options menu of the other main screens.
 */
class IssueListActivity : MavenFlipBaseActivity() {

    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_list)

        val viewPager = findViewById<ViewPager>(R.id.pager_issue_list)
        viewPager.adapter = IssueListPagerAdapter(this, supportFragmentManager)
        // All three tabs keep their views, so the video lists, which page into their adapter, are
        // never rebuilt empty when the user comes back to them.
        viewPager.offscreenPageLimit = 2
        findViewById<TabLayout>(R.id.tabs_issue_list).setupWithViewPager(viewPager)
    }

    /**
     * The home list scrolled: down (inverse) hides the action bar, leaving the covers more room;
     * up shows it again.
     */
    fun onScroll(inverse: Boolean) {
        if (inverse) supportActionBar?.hide() else supportActionBar?.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.publish, menu)
        this.menu = menu

        menu.findItem(R.id.menu_language).isVisible = App.languageOn
        menu.findItem(R.id.menu_news).isVisible = App.newsOn
        menu.findItem(R.id.menu_sobre).isVisible = App.aboutOn
        menu.findItem(R.id.menuAppRelated).isVisible = App.appRelatedOn
        // No help page is given for this screen.
        menu.findItem(R.id.menu_help).isVisible = false
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        updateMenu(!App.isLogin)
        return true
    }

    /**
     * Offers login when the user is logged out (the base calls this once a logout has finished),
     * else logout; neither when the app has no login.
     */
    fun updateMenu(logout: Boolean) {
        menu?.findItem(R.id.menuLogin)?.isVisible = App.loginOn && logout
        menu?.findItem(R.id.menuLogout)?.isVisible = App.loginOn && !logout
    }
}
