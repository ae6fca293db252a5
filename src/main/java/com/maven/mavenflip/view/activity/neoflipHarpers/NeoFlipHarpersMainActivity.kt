/*
 * Hosts a drawer-based screen that shows one fragment at a time in the content container, always
 * under the tag "Frag", with a top bar that switches between a drawer-opening home icon and a back
 * icon. onCreate runs loadObjects, which fetches the drawer views and builds the back callback,
 * and then setup, which binds the top-bar views, registers the listeners and the callback, fills
 * the drawer menu and shows the home fragment. Whether the back icon is visible is the shared
 * state that decides what both back paths do. Dark mode is reapplied on resume, after a toggle,
 * after navigating back and whenever the menu is refilled, and every such pass also refreshes the
 * login-dependent menu items.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipRegisterActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersHomeFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListEditionFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.viewmodel.NewsViewModel

class NeoFlipHarpersMainActivity : MavenFlipBaseActivity() {

    private var imgHome: ImageView? = null
    /**
     * Its visibility doubles as navigation state: VISIBLE means a secondary screen is showing, so
     * back returns home instead of leaving the activity.
     */
    private var imgBack: ImageView? = null
    private var navigationView: NavigationView? = null
    private var drawer: DrawerLayout? = null
    private var imgDarkMode: ImageView? = null
    /**
     * Created in loadObjects and registered in setup, so loadObjects must run first; setup only
     * registers it if it is non-null.
     */
    private var callback: OnBackPressedCallback? = null
    private var layoutTopBar: ViewGroup? = null
    private var imgTitle: ImageView? = null
    private var imgSearch: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_main)
        // Order matters: setup reads navigationView and callback, which loadObjects assigns.
        loadObjects()
        setup()
    }

    override fun onResume() {
        super.onResume()
        // Restyles the screen each time it comes to the foreground, so it matches the current dark
        // mode state.
        setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        this.navigationView = null
        this.drawer = null
        this.imgHome = null
        this.imgBack = null
        this.imgDarkMode = null
        this.layoutTopBar = null
        this.imgTitle = null
        this.imgSearch = null
        // Removed from the dispatcher before the reference is dropped, because it was added
        // without a lifecycle owner and would otherwise stay registered while capturing this
        // activity.
        this.callback?.remove()
        this.callback = null
    }

    private fun loadObjects() {
        this.navigationView = this.findViewById(R.id.navigationView)
        this.drawer = this.findViewById(R.id.drawer)

        // Starts enabled, so every system back press reaches handleOnBackPressed first.
        this.callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Unlike the back icon, system back never returns to the news list; any secondary
                // screen goes straight to home.
                if (imgBack?.visibility == View.VISIBLE) {
                    showFragment(NeoFlipHarpersHomeFragment())
                    setNavigationHome()
                } else {
                    /* disable this callback so the default back handling runs. */
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    // Re-enabled right after the default handling so the next press is intercepted
                    // again.
                    isEnabled = true
                }
            }
        }
    }

    /**
     * Styles the activity chrome through DarkModeUtil; the ids in listLines go in as the ignore
     * list, and viewTopBottom among them is then styled separately as a line further down.
     */
    fun setDarkMode() {
        val listImages = listOf(
            this.imgHome, this.imgBack, this.imgDarkMode, this.imgSearch
        )

        val listLines = listOf(
            R.id.frameText, R.id.frameImage, R.id.viewTopBottom
        )

        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        // The whole drawer part is skipped when navigationView is null, as it is after onDestroy.
        this.navigationView?.also { navigationView ->
            DarkModeUtil.setDarkMode(
                context = this,
                listImages = listImages,
                imgTitle = this.imgTitle,
                imgDarkMode = this.imgDarkMode,
                toolBar = toolbar,
                viewGroupMain = window.decorView as ViewGroup,
                navigationView = navigationView,
                bottomBar = null,
                lstIgnore = listLines
            )

            /* Apply Dark Mode footer drawer */
            val actionFooter = navigationView.menu.findItem(R.id.nav_footer)
            // The footer is the action view of a menu item; when it is absent, footer texts and
            // divider lines are left unstyled.
            val footerView = actionFooter.actionView
            if (footerView != null) {
                DarkModeUtil.setDarkMode(
                    context = this,
                    lstImageView = null,
                    lstText = listOf(
                        footerView.findViewById<TextView>(R.id.txtPowerBy),
                        footerView.findViewById<TextView>(R.id.txtTitle)
                    )
                )

                // Two divider lines in the footer plus the top line of the first header view.
                val lines = listOf<View>(
                    footerView.findViewById(R.id.viewRowBottom),
                    footerView.findViewById(R.id.viewRowTop),
                    navigationView.getHeaderView(0).findViewById(R.id.viewLineTop)
                )
                lines.forEach {
                    DarkModeUtil.setDarkModeLine(
                        context = this,
                        view = it
                    )
                }
            }
        }

        // Typed as nullable so that a layout without these views just skips their styling.
        val viewTopBottom: View? = this.findViewById(
            R.id.viewTopBottom
        )

        val viewLine: View? = this.findViewById(
            R.id.viewLine
        )

        viewTopBottom?.let {
            DarkModeUtil.setDarkModeLine(
                context = this,
                view = it
            )
        }

        viewLine?.let {
            DarkModeUtil.setDarkModeLine(
                context = this,
                view = it
            )
        }

        // Runs on every dark mode pass, so the buy and exit items follow the current login flag
        // whenever the screen is restyled.
        this.checkMenuLogged()
    }

    /**
     * ACTION_VIEW lets the system pick an app that can handle the URL; the drawer is closed after
     * the launch call.
     */
    private fun openExtern(url: String) {
        val i = Intent(
            Intent.ACTION_VIEW, Uri.parse(url)
        )
        startActivity(i)
        this.drawer?.closeDrawer(GravityCompat.START)
    }

    /**
     * Buy is shown only when logged out and exit only when logged in.
     */
    private fun checkMenuLogged() {

        this.navigationView?.also { navigationView ->
            val myApp = this.application as MavenFlipApp
            val isLogin = myApp.isLogin

            navigationView.menu.findItem(R.id.action_buy).isVisible = !isLogin
            val menuExit = navigationView.menu.findItem(R.id.action_exit)
            menuExit.isVisible = isLogin

            // Interpolating the title calls toString, which drops any earlier color span, so
            // repeated calls re-wrap plain text instead of nesting tags.
            val text = "<font color='#b10f06'>${menuExit.title}</font>"

            // The flag-taking fromHtml overload exists only from API 24 (N); older devices use the
            // deprecated single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                menuExit.title = Html.fromHtml(
                    text,
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else
                @Suppress("DEPRECATION")
                menuExit.title = Html.fromHtml(text)
        }
    }

    /**
     * Binds the top-bar views, wires every click and drawer listener, registers the back callback,
     * fills the menu and shows the home fragment.
     */
    private fun setup() {
        this.layoutTopBar = this.findViewById(R.id.layoutTopBar)
        this.imgHome = this.findViewById(R.id.imgHome)
        this.imgBack = this.findViewById(R.id.imgBack)
        this.imgDarkMode = this.findViewById(R.id.imgDarkMode)
        this.imgTitle = this.findViewById(R.id.imgTitle)
        this.imgSearch = this.findViewById(R.id.imgSearch)

        this.imgSearch?.setOnClickListener {
            NeoFlipHarpersGlobalSearchActivity.openSearch(this)
        }

        this.imgHome?.setOnClickListener {
            this.drawer?.openDrawer(GravityCompat.START)
        }

        this.imgBack?.setOnClickListener {

            /* For Return the previous fragment. */
            val fragment = this.supportFragmentManager.findFragmentByTag("Frag")
            // From a news detail, back goes to the news list and keeps the back icon, unless its
            // arguments set returnHome, which goes home and restores the home icon; a detail with
            // no arguments shows nothing new.
            if (fragment is NeoFlipHarpersNewsDetailFragment) {
                val bundle = fragment.arguments
                if (bundle != null) {
                    /* verify if has return home. */
                    val returnHome = bundle.getBoolean("returnHome", false)
                    if (returnHome) {
                        this.showFragment(NeoFlipHarpersHomeFragment())
                        this.setNavigationHome()
                    } else
                        this.showFragment(NeoFlipHarpersListNewsFragment())
                }
            } else {
                this.showFragment(NeoFlipHarpersHomeFragment())
                this.setNavigationHome()
            }

            // Restyles after the swap, which also refreshes the login-dependent menu items.
            this.setDarkMode()
        }

        this.callback?.also {
            // Added without a lifecycle owner, which is why onDestroy removes it explicitly.
            this.onBackPressedDispatcher.addCallback(
                it
            )
        }

        this.imgDarkMode?.setOnClickListener {
            val context = this

            // Flips the current state, stores it, and then restyles the activity and the visible
            // fragment.
            val isDarkMode = !DarkModeUtil.isDarkMode(context)
            DarkModeUtil.setDarkMode(context, isDarkMode)

            this.setDarkMode()

            /* set darkMode the others fragment. */
            val fragment = this.supportFragmentManager.findFragmentByTag("Frag")
            // Only these four fragment types get restyled; the favorites/downloads list also
            // refreshes its buttons, and any other fragment is left as is.
            if (fragment is NeoFlipHarpersListFavoriteDownloadFragment) {
                fragment.setDarkMode()
                fragment.statusButtons()
            } else if (fragment is NeoFlipHarpersListNewsFragment) {
                fragment.setDarkMode()
            } else if (fragment is NeoFlipHarpersHomeFragment) {
                fragment.setDarkMode()
            } else if (fragment is NeoFlipHarpersListEditionFragment) {
                fragment.setDarkMode()
            }
        }

        val navigationView = this.navigationView

        /* apply close the menu. */
        val imgClose: ImageView? = navigationView?.getHeaderView(
            0
        )?.findViewById(R.id.imgClose)
        imgClose?.setOnClickListener {
            this.drawer?.closeDrawer(Gravity.LEFT)
        }

        /* get footer items. */
        val actionFooter = navigationView?.menu?.findItem(R.id.nav_footer)
        // When the footer is absent, none of the five social icons below get a listener; each icon
        // that is missing is skipped on its own through the safe call.
        val footerView = actionFooter?.actionView

        /* complete the events of social midia icons. */
        footerView?.findViewById<ImageView?>(R.id.imgSocialInstagram)?.setOnClickListener {
            this.openExtern("https://www.instagram.com/examplemag/")
        }
        footerView?.findViewById<ImageView?>(R.id.imgSocialX)?.setOnClickListener {
            this.openExtern("https://twitter.com/ExampleMag")
        }
        footerView?.findViewById<ImageView?>(R.id.imgSocialTikTok)?.setOnClickListener {
            this.openExtern("https://www.tiktok.com/@examplemag")
        }
        footerView?.findViewById<ImageView?>(R.id.imgSocialYoutube)?.setOnClickListener {
            this.openExtern("https://www.youtube.com/examplemag")
        }
        footerView?.findViewById<ImageView?>(R.id.imgSocialPinterest)?.setOnClickListener {
            this.openExtern("https://br.pinterest.com/examplemag/")
        }

        // Returning true at the end marks the tapped item as selected for every branch.
        navigationView?.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_exit -> {
                    /* make the logoff. */
                    this.openLogout(null)

                    // Clearing and re-inflating drops the items added at orders 400 and 500;
                    // completeMenu adds them again and checkMenuLogged re-applies the login
                    // visibility.
                    navigationView.menu.clear()
                    navigationView.inflateMenu(R.menu.neoflip_harpers_drawer)

                    this.completeMenu()
                    this.checkMenuLogged()

                    /* close the drawer. */
                    this.drawer?.closeDrawer(GravityCompat.START)
                }

                R.id.action_buy -> {
                    this.drawer?.closeDrawer(GravityCompat.START)

                    /* open the register screen. */
                    val intent = Intent(
                        this, NeoFlipRegisterActivity::class.java
                    )
                    // With CLEAR_TOP, an existing instance of the target in the task is brought
                    // forward and the activities above it are finished.
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    startActivity(intent)
                }

                // Unlike the buy branch, the drawer is left open here.
                R.id.action_login -> {
                    /* go to login activity. */
                    val intent = Intent(
                        this, NeoFlipNDLoginCpfActivity::class.java
                    )
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    startActivity(intent)
                }
                R.id.action_favorites_downloads -> {
                    val fragment = NeoFlipHarpersListFavoriteDownloadFragment()
                    val bundle = Bundle()

                    // Gets an empty bundle, so its arguments are non-null but carry no keys.
                    fragment.arguments = bundle

                    this.showFragment(fragment)
                    this.setNavigationBack()

                    /* close the drawer. */
                    this.drawer?.closeDrawer(GravityCompat.START)
                }
                // Home does not close the drawer.
                R.id.action_home -> {
                    this.showFragment(NeoFlipHarpersHomeFragment())
                    this.setNavigationHome()
                }
                R.id.action_last_news -> {
                    val fragment = NeoFlipHarpersListNewsFragment()
                    val bundle = Bundle()

                    // Opens the news list with the "clear" flag set and no menu filter.
                    bundle.putBoolean("clear", true)

                    fragment.arguments = bundle

                    this.showFragment(fragment)
                    this.setNavigationBack()

                    /* close the drawer. */
                    this.drawer?.closeDrawer(GravityCompat.START)
                }
                else -> {
                    /* verify if is menu or publish */
                    if (item.order == 400) {
                        // Order 400 marks items that completeMenu added from the view model's
                        // menu, so the item id is that menu's id, e.g. a menu with id 7 yields
                        // menuId 7 and its title as menuName.
                        val fragment = NeoFlipHarpersListNewsFragment()
                        val bundle = Bundle()

                        bundle.putBoolean("clear", true)
                        bundle.putInt("menuId", item.itemId)
                        bundle.putString("menuName", item.title.toString())

                        fragment.arguments = bundle

                        this.showFragment(fragment)
                        this.setNavigationBack()

                        /* close the drawer. */
                        this.drawer?.closeDrawer(GravityCompat.START)
                    } else {
                        // Any other order, including the 500 used for saved publishes whose item
                        // id is their dbId, is looked up as a publish; if none is found nothing
                        // happens and the drawer stays open.
                        val myApp = this.application as MavenFlipApp
                        val datasource = myApp.datasourceReadonly
                        datasource.getPublish(item.itemId)?.also { publish ->
                            val fragment = NeoFlipHarpersListEditionFragment()
                            val bundle = Bundle()

                            bundle.putSerializable("cd", publish.cd)

                            fragment.arguments = bundle

                            this.showFragment(fragment)
                            this.setNavigationBack()

                            /* close the drawer. */
                            this.drawer?.closeDrawer(GravityCompat.START)
                        }
                    }
                }
            }

            true
        }

        /* complete the menu drawer. */
        this.completeMenu()

        /* show fragment home. */
        this.showFragment(NeoFlipHarpersHomeFragment())
    }

    private fun completeMenu() {
        // Calling the factory's create directly builds a new NewsViewModel on each call instead of
        // taking one from a ViewModelStore, so it is not kept across configuration changes.
        val viewModel = ViewModelProvider.AndroidViewModelFactory
            .getInstance(
                this.application
            ).create(NewsViewModel::class.java)

        val value = viewModel.getMenu()
        // Observed with this activity as the lifecycle owner; each emission appends menu items at
        // order 400 and then saved publishes at order 500.
        value.observe(this) { returnValue ->
            /* complete the menu. */
            returnValue?.forEach { menu ->
                this.navigationView?.menu?.add(
                    0, menu.id, 400, menu.name
                )
            }

            /* get list of publish saved. */
            val myApp = this.applicationContext as MavenFlipApp
            val datasource = myApp.datasourceReadonly
            datasource.allPublish.forEach { publish ->
                this.navigationView?.menu?.add(
                    0, publish.dbId, 500, publish.titulo
                )
            }

            // Restyles after filling, so the new items pick up the current theme and login
            // visibility.
            this.setDarkMode()
        }
    }

    /**
     * Uses replace with no back stack entry, which is why back navigation is handled by hand;
     * commit is asynchronous, so a tag lookup straight afterwards may still find the old fragment.
     */
    fun showFragment(fragment: Fragment) {
        this.supportFragmentManager.beginTransaction().replace(
            R.id.fragment_content, fragment, "Frag"
        ).commit()
    }

    /**
     * Marks a secondary screen: the back icon replaces the drawer icon, and system back will
     * return home.
     */
    fun setNavigationBack() {
        this.imgBack?.visibility = View.VISIBLE
        this.imgHome?.visibility = View.GONE
    }

    /**
     * Marks the home screen again, so system back falls through to the default handling.
     */
    fun setNavigationHome() {
        this.imgBack?.visibility = View.GONE
        this.imgHome?.visibility = View.VISIBLE
    }
}
