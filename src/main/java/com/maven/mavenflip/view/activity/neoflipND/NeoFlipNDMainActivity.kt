/*
 * Runs the main screen, where a bottom navigation bar swaps fragments into one content container
 * and its last tab opens or closes a right-side drawer whose menu opens edition lists or other
 * activities. onCreate sets a white action bar with a custom logo view, looks up the views, shows
 * the home fragment and only then wires the listeners. Login state is applied again in onResume
 * and after logoff. It shows or hides the login link, the logoff row and the drawer menu groups
 * based on the configured login type and the app's isLogin flag. The action bar is hidden while
 * the drawer is open and shown again when it closes.
 */
package com.maven.mavenflip.view.activity.neoflipND

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.NeoFlipConfigUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.SettingsActivity
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDHomeFragment
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDLibraryFragment
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDListEditionFragment

class NeoFlipNDMainActivity : MavenFlipBaseActivity() {

    private var pagerHomeBottomBar: BottomNavigationView? = null
    private var drawerRight: DrawerLayout? = null
    private var txtLoginLink: TextView? = null
    private var navigationView: NavigationView? = null
    private var layoutLogoff: ViewGroup? = null
    private var imgLogin: ImageView? = null
    private var imgBack: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_nd_home)

        supportActionBar?.setDisplayOptions(
            ActionBar.DISPLAY_SHOW_CUSTOM
        )
        supportActionBar?.setCustomView(R.layout.view_neoflip_nd_custom_logo)
        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
        )

        pagerHomeBottomBar = findViewById(R.id.pagerHomeBottomBar)
        drawerRight = findViewById(R.id.drawerRight)
        txtLoginLink = findViewById(R.id.txtLoginLink)
        navigationView = findViewById(R.id.navigationView)
        layoutLogoff = findViewById(R.id.layoutLogoff)
        imgLogin = findViewById(R.id.imgLogin)
        imgBack = findViewById(R.id.imgBack)

        // The home fragment is placed before setListeners runs, so no tab listener fires for this
        // first screen.
        setContainer(NeoFlipNDHomeFragment(), false)

        setListeners()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the fragment for the current tab by menu position, which depends on the menu
        // listing home, editions and library in that order. For example, with editions selected
        // the index is 1, so getItem(1) goes to handlerBottomClick and a new list fragment with no
        // "pos" argument replaces the current one. If nav_more is selected, the else branch
        // reopens item 0.
        pagerHomeBottomBar?.let { bottomNav ->
            val itemIndex = when (bottomNav.selectedItemId) {
                R.id.nav_editions -> 1
                R.id.nav_home -> 0
                R.id.nav_library -> 2
                else -> 0
            }
            handlerBottomClick(bottomNav.menu.getItem(itemIndex))
        }
    }

    /**
     * The value is passed to the list fragment as the "pos" argument. The drawer's favorites item
     * passes 1 and its download item passes 2.
     */
    private fun openListEdition(pos: Int) {
        val fragment = NeoFlipNDListEditionFragment().apply {
            arguments = Bundle().apply {
                putInt("pos", pos)
            }
        }

        setContainer(fragment, false)

        // Closing the drawer fires onDrawerClosed, which shows the action bar again.
        drawerRight?.closeDrawer(Gravity.RIGHT)

        // Select the editions tab without triggering the listener, which would replace the fragment
        pagerHomeBottomBar?.let { bottomNav ->
            bottomNav.setOnNavigationItemSelectedListener(null)
            bottomNav.selectedItemId = R.id.nav_editions
            bottomNav.setOnNavigationItemSelectedListener {
                handlerBottomClick(it)
                true
            }
        }
    }

    /**
     * Tab ids load a new fragment each time, with the back button hidden. nav_more toggles the
     * drawer instead: opening it hides the action bar, and closing it shows the bar here and again
     * in onDrawerClosed.
     */
    private fun handlerBottomClick(it: MenuItem) {
        when (it.itemId) {
            R.id.nav_editions -> setContainer(NeoFlipNDListEditionFragment(), false)
            R.id.nav_home -> setContainer(NeoFlipNDHomeFragment(), false)
            R.id.nav_library -> setContainer(NeoFlipNDLibraryFragment(), false)
            R.id.nav_more -> {
                drawerRight?.let {
                    if (it.isDrawerOpen(Gravity.RIGHT)) {
                        it.closeDrawer(Gravity.RIGHT)
                        supportActionBar?.show()
                    } else {
                        supportActionBar?.hide()
                        it.openDrawer(Gravity.RIGHT)
                    }
                }
            }
        }
    }

    private fun setListeners() {
        // Returning true lets the bottom bar show the tapped item as selected, including nav_more.
        pagerHomeBottomBar?.setOnNavigationItemSelectedListener {
            handlerBottomClick(it)
            true
        }
        txtLoginLink?.setOnClickListener {
            startActivity(
                Intent(this, NeoFlipNDLoginCpfActivity::class.java)
            )
        }

        navigationView?.setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.action_favorites -> {
                    openListEdition(1)
                }
                R.id.action_download -> {
                    openListEdition(2)
                }
                // With CLEAR_TOP, if the plan activity is already in the task, the activities
                // above it are removed and that instance is brought forward.
                R.id.action_buy -> startActivity(Intent(
                    this@NeoFlipNDMainActivity,
                    NeoFlipNDChoosePlanActivity::class.java
                ).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                })
                R.id.action_card_club -> {
                    startActivity(
                        Intent(this, NeoFlipNDClubActivity::class.java)
                    )
                }
                R.id.action_login -> {
                    startActivity(
                        Intent(this, NeoFlipNDLoginCpfActivity::class.java)
                    )
                }
                R.id.action_config -> {
                    startActivity(
                        Intent(this, SettingsActivity::class.java)
                    )
                }
            }
            // True is returned for every item, including ids not matched above, so the tapped item
            // is shown as selected.
            return@setNavigationItemSelectedListener true
        }

        // Only onDrawerClosed acts. It restores the action bar for closes that do not go through
        // handlerBottomClick, such as a swipe or a tap outside the drawer.
        drawerRight?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerClosed(drawerView: View) {
                   supportActionBar?.show()
            }

            override fun onDrawerOpened(drawerView: View) {}
        })

        // After openLogout, the login views are refreshed at once instead of waiting for the next
        // onResume.
        layoutLogoff?.setOnClickListener {
            openLogout(
                null
            )
            loadLoginStatus()
            drawerRight?.closeDrawer(Gravity.RIGHT)
        }
    }

    /**
     * True when the configured login type is None, meaning no login option is offered.
     */
    private fun shouldHideUser() : Boolean {
        return NeoFlipConfigUtil.getLoginType(this) == NeoFlipConfigUtil.LoginType.None;
    }

    /**
     * The login image ends up GONE in every branch. The login link is visible only when a login
     * type exists and the user is not logged in. With type None, the logged-in drawer group is
     * shown, the other group is hidden and the card club item is hidden. Otherwise the two groups
     * follow isLogin. The logoff row depends only on isLogin.
     */
    private fun loadLoginStatus() {
        val mavenApp = application as MavenFlipApp
        txtLoginLink?.let { txtLogged ->
            imgLogin?.let { _imgLogin ->
                if (shouldHideUser()) {
                    _imgLogin.visibility = View.GONE
                    txtLogged.visibility = View.GONE
                }
                else {
                    if (mavenApp.isLogin) {
                        _imgLogin.visibility = View.GONE
                        txtLogged.visibility = View.GONE
                    } else {
                        _imgLogin.visibility = View.GONE
                        txtLogged.visibility = View.VISIBLE
                    }
                }
            }
        }

        navigationView?.let { view ->
            if (shouldHideUser()) {
                view.menu.setGroupVisible(R.id.neoflip_menu_group, false)
                view.menu.setGroupVisible(R.id.neoflip_menu_group_logged, true)
                view.menu.findItem(R.id.action_card_club).isVisible = false
            }
            else {
                view.menu.setGroupVisible(R.id.neoflip_menu_group, !mavenApp.isLogin)
                view.menu.setGroupVisible(R.id.neoflip_menu_group_logged, mavenApp.isLogin)
            }

        }

        layoutLogoff?.visibility = if (mavenApp.isLogin) View.VISIBLE else View.GONE


    }
    /**
     * Refreshing here means that returning from the login or settings screens shows the current
     * login state.
     */
    override fun onResume() {
        super.onResume()
        loadLoginStatus()
    }

    /**
     * Uses replace with no back stack entry, so the system back button does not go back to the
     * previous fragment. The commit is asynchronous. Each call resets the back button's listener,
     * so tapping it always loads the library fragment and hides the button again.
     */
    fun setContainer(fragment: Fragment, backButtonVisible: Boolean) {
        val ft = supportFragmentManager.beginTransaction();
        ft.replace(R.id.fragment_content, fragment)
        ft.commit()

        imgBack?.let { _imgBack ->
            _imgBack.visibility =    (if (backButtonVisible) View.VISIBLE else View.GONE)

            _imgBack.setOnClickListener {
                setContainer(
                    NeoFlipNDLibraryFragment(), false
                )
            }
        }
    }

    /**
     * Looks the view up by id on each call instead of using the field, and changes only
     * visibility, leaving the click listener set by setContainer in place.
     */
    public fun setBackVisible(visible: Boolean) {
        findViewById<ImageView>(R.id.imgBack)?.let { _imgBack ->
            _imgBack.visibility =    (if (visible) View.VISIBLE else View.GONE)
        }
    }

}
