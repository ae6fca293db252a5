/*
 * Runs the app's main screen: a top bar, a bottom navigation bar, an overlay menu and one content
 * frame. The fragment in that frame is swapped by showFragment and always carries the tag "Frag".
 * onCreate calls loadObjects first to build the back-press callback, then setup binds views, wires
 * every listener, registers that callback and shows the home fragment. The back arrow and
 * setDarkMode both look up the fragment tagged "Frag" to decide what to do. lastMenuId remembers
 * the last content tab so that closing the overlay menu can restore its check mark.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.animation.Animator
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.NeoFlipMenu
import com.maven.mavenflip.util.SpotifyUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersGlobalSearchActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryAdvancedSearchFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListMediaFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSpotifyFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipYoutubeFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationResponse

class NeoFlipMainActivity : MavenFlipBaseActivity() {
    /**
     * Back-press handler: built in loadObjects, registered with the dispatcher in setup and
     * removed in onDestroy.
     */
    private var callback: OnBackPressedCallback? = null
    private var viewBack : View? = null
    private var imgBack: ImageView? = null
    private var imgSearch: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var bottomBar : BottomNavigationView? = null
    private var layoutMenu: ViewGroup? = null
    private var imgTitle: ImageView? = null
    private var layoutTopBar: ViewGroup? = null
    private var drawer: DrawerLayout? = null
    private var menu: NeoFlipMenu? = null
    private var viewLineToolbar : View? = null

    /**
     * The last bottom-bar tab that showed content; nav_more opens the overlay menu and never
     * updates this.
     */
    private var lastMenuId = R.id.nav_home
    /**
     * Created once per activity, so the same instance is shown each time its tab is selected.
     */
    private val fragmentEdition = NeoFlipHarpersListFavoriteDownloadFragment()
    private val fragmentHome = NeoFlipHomeFragment()
    private var fragmentContent: FrameLayout? = null
    /**
     * Public so other code can reach it; setBottomLibrary sets its start type and the back arrow
     * re-shows this same instance.
     */
    var fragmentLibrary = NeoFlipLibraryFragment()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The layout must be set before loadObjects and setup, because setup looks up its views by
        // id.
        setContentView(R.layout.activity_neo_flip_main)

        loadObjects()
        setup()
        val activity = this
        // The callback re-applies the theme to this activity if DarkModeUtil decides a change is
        // needed on first run.
        DarkModeUtil.checkDeviceFirstTime(this) { activity.setDarkMode() }

    }

    override fun onResume() {
        super.onResume()
        // Re-applied on every resume so the views match the current DarkModeUtil setting when
        // returning to this screen.
        setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops view and helper references so they are not held after destruction; every other
        // method null-checks them.
        drawer = null
        imgBack = null
        imgDarkMode = null
        layoutTopBar = null
        imgSearch = null;
        imgTitle = null;
        // Detaches the handler from onBackPressedDispatcher.
        if (callback!=null)
            callback!!.remove()
        callback = null
        bottomBar = null
        layoutMenu = null
        viewBack = null
        if (menu!=null)
            menu!!.closeObjects()
        menu = null
        fragmentContent = null
    }

    private fun loadObjects() {

        // Created enabled, so it receives every system back press; it reacts only while the back
        // arrow is visible, going home and hiding the arrow.
        callback = object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                if(imgBack!= null && imgBack!!.visibility == View.VISIBLE) {
                    showFragment(fragmentHome)
                    setNavigationHome()
                }
            }

        }

    }

    /**
     * The dark-mode icon sits left of the search icon when both are shown and against the parent's
     * right edge when search is hidden; when the dark-mode icon is hidden its layout rules are
     * left as they were.
     */
    fun hideShowRightButtons(showSearch: Boolean, showDarkMode: Boolean = true) {
        // Returns silently before setup or after onDestroy.
        if (imgSearch== null || imgDarkMode == null) return

        imgSearch!!.visibility = if (showSearch) View.VISIBLE else View.GONE
        imgDarkMode!!.visibility = if (showDarkMode) View.VISIBLE else View.GONE

        if (showDarkMode) {
            // Each branch removes the opposite rule so the two position rules never apply
            // together.
            if (showSearch) {
                (imgDarkMode!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.LEFT_OF, R.id.imgSearch)
                (imgDarkMode!!.layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            } else {
                (imgDarkMode!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                (imgDarkMode!!.layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.LEFT_OF)
            }
        }
    }

    /**
     * Re-themes the top bar icons, the title, the views in viewIds, the bottom bar and the menu,
     * then forwards the change to the current content fragment.
     */
    fun setDarkMode(){
        val imageViews: List<ImageView?> = listOf(imgBack, imgDarkMode, imgSearch)
        val viewIds: List<Int> = listOf(
            R.id.frameText,
            R.id.frameImage,

            R.id.viewTopBottom,
            R.id.bottomBar,
            R.id.layoutMenu,

            R.id.frameText1,
            R.id.frameImage1,
            R.id.frameText2,
            R.id.frameImage2,

            R.id.frameText3,
            R.id.frameImage3,

            R.id.spinnerOrder,
        )
        val layoutTopBar = findViewById<View>(R.id.layoutTopBar)
        DarkModeUtil.setDarkMode(this, imageViews, this.imgTitle, imgDarkMode, layoutTopBar, window.decorView as ViewGroup, null, bottomBar,  viewIds)

        // These views may be missing from the current hierarchy, so each one is null-checked
        // before use.
        val viewTopBottom = findViewById<View>(R.id.viewTopBottom)
        val viewLine = findViewById<View>(R.id.viewLine)
        if (viewTopBottom != null)
            DarkModeUtil.setDarkModeLine(this, viewTopBottom)

        if (viewLine != null)
            DarkModeUtil.setDarkModeLine(this, viewLine)

        if (viewLineToolbar != null)
            DarkModeUtil.setDarkModeLine(this, viewLineToolbar!!)

        if(layoutMenu != null){
            layoutMenu!!.background = ColorDrawable(ContextCompat.getColor(this, if (DarkModeUtil.isDarkMode(this)) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar))
        }

        if(menu!= null){
            menu!!.setDarkMode()
        }

        // Only the four fragment types below are told to restyle; any other fragment in the frame
        // is left unchanged.
        val currentFragment = supportFragmentManager.findFragmentByTag("Frag")
        if (currentFragment is NeoFlipHarpersListFavoriteDownloadFragment) {
            val fragmentFavoriteDownload = currentFragment as NeoFlipHarpersListFavoriteDownloadFragment
            // The favorites and downloads list also has its buttons refreshed after restyling.
            fragmentFavoriteDownload.setDarkMode()
            fragmentFavoriteDownload.statusButtons()
        } else  if (currentFragment is NeoFlipLibraryFragment) {
            (currentFragment as NeoFlipLibraryFragment).setDarkMode()
        } else  if (currentFragment is NeoFlipLibraryAdvancedSearchFragment) {
            (currentFragment as NeoFlipLibraryAdvancedSearchFragment).setDarkMode()
        }  else if(currentFragment is NeoFlipHomeFragment){
            currentFragment.setDarkMode()
        }

    }

    /**
     * Hides the scrim and the overlay menu, then restores the bottom-bar check mark.
     */
    private fun closeMenuDialog() {
        if(layoutMenu != null) {
            layoutMenu!!.animate()?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {

                    if(viewBack != null)
                        viewBack!!.visibility = View.GONE

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
        }

        // Both views are hidden straight away.
        if(viewBack != null)
            viewBack!!.visibility = View.GONE

        if(layoutMenu != null)
            layoutMenu!!.visibility = View.GONE

        if (bottomBar != null)
            // Closing the menu marks the last real tab as checked again, because tapping nav_more
            // selects it in the bar without changing lastMenuId.
            bottomBar!!.menu.findItem(lastMenuId)?.isChecked = true

    }

    /**
     * Sets where the library fragment starts, then selects the library tab; that selection runs
     * the bottom-bar listener, which stores lastMenuId and shows fragmentLibrary.
     */
    fun setBottomLibrary(typePoint: NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart){
        if (fragmentLibrary != null)
            fragmentLibrary.typePosition = typePoint

            if (bottomBar != null)
                bottomBar!!.selectedItemId = R.id.nav_library


    }


    /**
     * Shows the scrim (viewBack) and the overlay menu; tapping the scrim closes both again.
     */
    private fun openMenuDialog() {
        if(viewBack != null)
            viewBack!!.visibility = View.VISIBLE

        if(layoutMenu != null) {
            layoutMenu!!.visibility = View.VISIBLE
        }

    }

    /**
     * Opens the url in whatever app handles ACTION_VIEW, then closes the drawer if there is one.
     */
    private fun openExtern(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        drawer?.closeDrawer(
            GravityCompat.START
        )
    }

    private fun setup() {
        layoutTopBar = findViewById(R.id.layoutTopBar) as ViewGroup
        imgBack = findViewById(R.id.imgBack) as ImageView
        imgDarkMode = findViewById(R.id.imgDarkMode) as ImageView
        imgTitle = findViewById(R.id.imgTitle) as ImageView
        imgSearch = findViewById(R.id.imgSearch) as ImageView
        bottomBar = findViewById(R.id.bottomBar) as BottomNavigationView
        layoutMenu = findViewById(R.id.layoutMenu) as ViewGroup
        viewBack = findViewById(R.id.viewBack) as View
        viewLineToolbar = findViewById(R.id.viewLineToolbar) as View

        fragmentContent = findViewById(R.id.fragment_content) as FrameLayout

        menu = NeoFlipMenu()
        // The menu attaches to the window's root view, so it sits above the whole screen.
        menu!!.loadObjects(this, window.decorView as ViewGroup)
        if (menu!=null)
            // Closing from inside the menu hides the overlay and then reloads the menu's content.
            menu!!.setActionClose {
                closeMenuDialog()
                if (menu!=null) menu!!.reload()
            }
        if (menu!=null)
            // The menu passes a value that is turned into an int: 1 selects editions, 2 selects
            // library, and any other value only closes the menu.
            menu!!.setActionBottomBar {
                val selection = it.toInt()
                if (bottomBar!= null) {
                    closeMenuDialog()
                    when (selection) {
                        1 -> {
                            bottomBar!!.selectedItemId = R.id.nav_editions
                        }

                        2 -> {
                            bottomBar!!.selectedItemId = R.id.nav_library
                        }


                    }


                }
            }

        if (imgSearch!=null){
            imgSearch!!.setOnClickListener { NeoFlipHarpersGlobalSearchActivity.openSearch(this) }
        }
        if (viewBack!=null){
            viewBack!!.setOnClickListener { closeMenuDialog() }
        }

        if(imgBack!=null)
            // Picks the back destination from the type of the fragment tagged "Frag", then
            // re-themes the screen.
            imgBack!!.setOnClickListener { v: View? ->


                val currentFragment = supportFragmentManager.findFragmentByTag("Frag")
                if (currentFragment is NeoFlipHarpersNewsDetailFragment) {



                    // The returnHome argument picks between the home fragment and a new news list;
                    // if the detail fragment has no arguments, nothing happens.
                    val arg = currentFragment.arguments
                    if(arg!=null){
                        val returnHome = arg.getBoolean("returnHome", false)
                        if (returnHome) {
                            showFragment(fragmentHome)
                            setNavigationHome()
                        }else{
                            showFragment(NeoFlipHarpersListNewsFragment())
                        }
                    }

                }  else if (currentFragment is NeoFlipSpotifyFragment) {
                    val fragment  = currentFragment.fragmentBack
                    if(fragment!=null) {
                        // Example: if fragmentBack is a NeoFlipListMediaFragment, home is true, so
                        // it is shown with the bottom bar hidden and the back arrow kept; any
                        // other fragment is shown with the bar and the arrow is hidden.
                        val home = fragment is NeoFlipListMediaFragment
                        showFragment(
                            fragment,
                            !home
                        )

                        if(!home)
                            setNavigationHome()
                    }


                } else if (currentFragment is NeoFlipYoutubeFragment) {
                    val fragment  = currentFragment.fragmentBack
                    if(fragment!=null) {
                        // Same rule as the Spotify case: returning to a media list hides the
                        // bottom bar and keeps the back arrow.
                        val home = fragment is NeoFlipListMediaFragment
                        showFragment(
                            fragment,
                            !home
                        )

                        if(!home)
                            setNavigationHome()
                    }


                } else if (currentFragment is NeoFlipListMediaFragment) {
                    showFragment(
                        fragmentHome,
                        true
                    )

                    setNavigationHome()

                } else if (currentFragment is NeoFlipHarpersListNewsFragment) {
                    showFragment(fragmentHome, false)
                    setNavigationHome()

                } else if (currentFragment is NeoFlipLibraryAdvancedSearchFragment) {

                    showFragment(fragmentLibrary)

                    setNavigationHome()

                } else if (currentFragment is NeoFlipLibraryFragment) {

                    // The library fragment is shown again and switched back to its dashboard view.
                    showFragment(fragmentLibrary)

                    fragmentLibrary.loadManager(NeoFlipLibraryFragment.NeoFlipLibraryTypeView.DashBoard);

                }
                else {
                    // For any other fragment only the back arrow is hidden; the content stays.
                    setNavigationHome()
                }

                setDarkMode()


            }

        if (callback!=null)
            // Registers the callback built in loadObjects, so loadObjects must run before setup.
            onBackPressedDispatcher.addCallback(callback!!)

        if(imgDarkMode!=null)
            imgDarkMode!!.setOnClickListener(View.OnClickListener { v: View? ->
                val darkMode = !DarkModeUtil.isDarkMode(this)
                DarkModeUtil.setDarkMode(this,darkMode)
                setDarkMode()
            })

        if(bottomBar!=null)
            // Returning true marks the tapped item as checked, including nav_more; closeMenuDialog
            // later restores lastMenuId's item.
            bottomBar!!.setOnItemSelectedListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.nav_home -> {
                        lastMenuId = item.itemId
                        showFragment(fragmentHome)
                    }
                    R.id.nav_library -> {
                        lastMenuId = item.itemId
                        showFragment(fragmentLibrary)
                    }
                    R.id.nav_more -> {
                        openMenuDialog()
                    }
                    R.id.nav_editions -> {
                        lastMenuId = item.itemId
                        showFragment(fragmentEdition)

                    }
                }
                true
            }


        // Home is the first fragment shown, and lastMenuId starts as nav_home to match.
        showFragment(fragmentHome)

    }

    /**
     * Replaces the content frame's fragment under the tag "Frag" and commits. The commit runs
     * asynchronously, but the bottom bar and frame layout change at once.
     */
    fun showFragment(fragment: Fragment, bottomBarVisible: Boolean = true) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_content, fragment, "Frag").commit()
        bottomBar?.visibility = if (bottomBarVisible) View.VISIBLE else View.GONE
        if (bottomBarVisible) {
            fragmentContent?.let {
                (it.layoutParams as RelativeLayout.LayoutParams).removeRule(
                    RelativeLayout.ALIGN_PARENT_BOTTOM
                )
            }
        } else {
            // With the bottom bar gone, the content frame is pinned to the parent's bottom edge;
            // with the bar shown, that rule is removed and the frame's other layout rules place
            // it.
            fragmentContent?.let {
                (it.layoutParams as RelativeLayout.LayoutParams).addRule(
                    RelativeLayout.ALIGN_PARENT_BOTTOM
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Reads the result as a Spotify authorization response; an error only prints a message.
        val response = AuthorizationClient.getResponse(resultCode, intent)
        if (response.error != null && response.error.length > 0) {
            System.out.print("Error")
        }

        // A token is saved in the SpotifyUtil singleton only for request code 16 and only when the
        // response carries one.
        if (requestCode == 16 && response.accessToken != null) {
            SpotifyUtil.getInstance().accessToken = response.accessToken

        }
    }

    /**
     * Shows or hides the thin line under the toolbar; setDarkMode also colors this line.
     */
    fun setBottomLineToolbar(isVisible : Boolean){
        if (viewLineToolbar!= null)
            viewLineToolbar!!.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Shows the back arrow, which also enables the back-press handler.
     */
    fun setNavigationBack(){
        if (imgBack != null)
            imgBack!!.visibility = View.VISIBLE
    }

    /**
     * Hides the back arrow, so system back presses do nothing until it is shown again.
     */
    fun setNavigationHome(){
        if (imgBack != null)
            imgBack!!.visibility = View.GONE

    }


}
