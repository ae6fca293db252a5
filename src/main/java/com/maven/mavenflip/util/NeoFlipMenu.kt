/*
 * The menu keeps the main activity and its views from loadObjects until closeObjects. reload,
 * setDarkMode and openWeb return early while the activity is null. The activity supplies two
 * callbacks: actionClose hides the overlay, and actionBottomBar receives the tag of the editions
 * or library entry. Every other screen is opened through open, which closes the overlay before
 * starting it.
 */
package com.maven.mavenflip.util

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.neoflip.NeoFlipChoosePlanActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSettingsActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipWebActivity

/**
 * The "more" overlay of the NeoFlip main screen (layoutMenu): editions and library (handed to the
 * bottom bar by their tag, "1" and "2"), plans, club, settings, the privacy and terms pages, and
 * log in or out.
 */
class NeoFlipMenu {
    private var activity: NeoFlipMainActivity? = null
    private var layoutMenu: ViewGroup? = null
    private var imgMenuClose: ImageView? = null
    private var txtMenuLogin: TextView? = null
    /**
     * These views are kept only for recolouring; mapNotNull skips ids that the layout lacks.
     */
    private var items: List<TextView> = listOf()
    private var actionClose: (() -> Unit)? = null
    private var actionBottomBar: ((String) -> Unit)? = null

    fun loadObjects(activity: NeoFlipMainActivity, view: ViewGroup) {
        this.activity = activity
        layoutMenu = view.findViewById(R.id.layoutMenu)
        imgMenuClose = view.findViewById(R.id.imgMenuClose)
        txtMenuLogin = view.findViewById(R.id.txtMenuLogin)
        items = listOf(
            R.id.txtMenuEditions, R.id.txtMenuLibrary, R.id.txtMenuPlans, R.id.txtMenuClub,
            R.id.txtMenuSettings, R.id.txtMenuPrivacy, R.id.txtMenuTerms, R.id.txtMenuLogin
        ).mapNotNull { view.findViewById<TextView>(it) }

        imgMenuClose?.setOnClickListener { actionClose?.invoke() }

        for (id in listOf(R.id.txtMenuEditions, R.id.txtMenuLibrary)) {
            // Each of these two views needs a String tag in the layout, since the cast requires
            // one.
            view.findViewById<View>(id)?.setOnClickListener { actionBottomBar?.invoke(it.tag as String) }
        }
        view.findViewById<View>(R.id.txtMenuPlans)?.setOnClickListener { open(Intent(activity, NeoFlipChoosePlanActivity::class.java)) }
        view.findViewById<View>(R.id.txtMenuClub)?.setOnClickListener { open(Intent(activity, NeoFlipClubActivity::class.java)) }
        view.findViewById<View>(R.id.txtMenuSettings)?.setOnClickListener { open(Intent(activity, NeoFlipSettingsActivity::class.java)) }
        view.findViewById<View>(R.id.txtMenuPrivacy)?.setOnClickListener { openWeb(R.string.neoFlipPrivacyPolice) }
        view.findViewById<View>(R.id.txtMenuTerms)?.setOnClickListener { openWeb(R.string.neoFlipUseTerm) }
        // The login state is read at click time. When logged in, the entry calls openLogout with
        // null and then closes the overlay; otherwise it opens the login screen.
        txtMenuLogin?.setOnClickListener {
            val act = this.activity ?: return@setOnClickListener
            if ((act.application as MavenFlipApp).isLogin) {
                act.openLogout(null)
                actionClose?.invoke()
            } else {
                open(Intent(act, NeoFlipLoginActivity::class.java))
            }
        }

        setDarkMode()
    }

    fun setActionClose(action: () -> Unit) {
        actionClose = action
    }

    fun setActionBottomBar(action: (String) -> Unit) {
        actionBottomBar = action
    }

    /**
     * Shows "log in" or "log out" by the current login state.
     */
    fun reload() {
        val act = activity ?: return
        txtMenuLogin?.setText(if ((act.application as MavenFlipApp).isLogin) R.string.neoflip_menu_logout else R.string.neoflip_menu_login)
    }

    /**
     * Runs on every resume of the main screen, so the login entry is refreshed here too.
     */
    fun setDarkMode() {
        val act = activity ?: return
        reload()
        val darkMode = DarkModeUtil.isDarkMode(act)
        layoutMenu?.background = ColorDrawable(
            ContextCompat.getColor(act, if (darkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar)
        )
        // The background and every entry's text use the dark or light pair of colours, and
        // DarkModeUtil handles the close icon.
        val colorText = ContextCompat.getColor(act, if (darkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)
        items.forEach { it.setTextColor(colorText) }
        DarkModeUtil.setDarkMode(act, listOf(imgMenuClose))
    }

    /**
     * With the fields nulled, later clicks do nothing. open and openWeb read the activity field,
     * not the activity passed to loadObjects.
     */
    fun closeObjects() {
        activity = null
        layoutMenu = null
        imgMenuClose = null
        txtMenuLogin = null
        items = listOf()
        actionClose = null
        actionBottomBar = null
    }

    private fun open(intent: Intent) {
        actionClose?.invoke()
        activity?.startActivity(intent)
    }

    private fun openWeb(uri: Int) {
        val act = activity ?: return
        // The web screen receives the string resource's text as its "uri" extra.
        open(Intent(act, NeoFlipWebActivity::class.java).putExtra("uri", act.getString(uri)))
    }
}
