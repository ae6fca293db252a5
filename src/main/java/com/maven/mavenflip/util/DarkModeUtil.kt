/*
 * Keeps an app-wide dark-mode flag in shared preferences and repaints views from it.
 * checkDeviceFirstTime runs once per install, tracked in its own preference file, and offers to
 * turn the flag on when the system is in night mode. The setDarkMode overloads that take a Context
 * read the flag through isDarkMode, pick background, tint and toolbar colors from resources, and
 * apply them to logos, images, navigation menu, bottom bar, and, through setColorViews, a whole
 * view tree. The R.bool.neoFlip resource switches between two sets of logos and colors. Because
 * colors are read at call time, setDarkMode(context, Boolean) must run before a repaint for the
 * new mode to show.
 */
package com.maven.mavenflip.util

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.R

class DarkModeUtil {
    companion object {
        /**
         * This file holds only the first-run marker; the dark-mode flag itself lives in the file
         * named after the package (see isDarkMode).
         */
        private const val namePref = "DarkModeCheckPref"
        private const val keyCheckFirstTime = "IsFirstTime"
        private const val nameDarkMode = "DARK_MODE"
        /**
         * The night bits of uiMode are masked out; only UI_MODE_NIGHT_YES counts, so NIGHT_NO and
         * NIGHT_UNDEFINED both give false.
         */
        private fun deviceIsDarkMode(context: Context): Boolean =
            when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> true
                else -> false
            }

        fun checkDeviceFirstTime(context: Context, callbackSuccess: () -> Unit) {

            val pref = context.getSharedPreferences(namePref, Context.MODE_PRIVATE)
            // A missing marker means this is the first check on this install.
            if (!pref.contains(keyCheckFirstTime)) {
                if (deviceIsDarkMode(context)) {
                    val dialog = Dialog(context)
                    // Not cancelable, so back presses and outside taps do nothing; only the close
                    // icon and the two buttons dismiss it.
                    dialog.setCancelable(false)
                    dialog.setContentView(R.layout.view_neoflip_device_check_first_time)
                    val btnKeep = dialog.findViewById<Button>(R.id.btnKeep)
                    val btnActivate = dialog.findViewById<Button>(R.id.btnActivate)
                    dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
                        dialog.dismiss()
                    }
                    // Keeping, like closing, leaves the stored flag untouched and skips
                    // callbackSuccess.
                    btnKeep.setOnClickListener {
                        dialog.dismiss()
                    }
                    btnActivate.setOnClickListener {
                        // The flag is saved before the callback, so any isDarkMode call made
                        // inside callbackSuccess already reads true.
                        setDarkMode(context, true)
                        callbackSuccess()
                        dialog.dismiss()
                    }
                    dialog.show()
                }
                // Written whether or not the dialog appeared, and before the user answers, because
                // show() returns at once; a device in light mode on first run is never asked
                // later, even after it switches to night mode.
                pref.edit().putBoolean(keyCheckFirstTime, true).apply()
            }
        }

        /**
         * Returns false until setDarkMode has stored a value.
         */
        fun isDarkMode(context: Context) =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                .getBoolean(nameDarkMode, false)


        fun setDarkMode(context: Context, isDarkMode: Boolean) {
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
                .putBoolean(nameDarkMode, isDarkMode).apply()
        }

        /**
         * Colors are resolved once from the flag, then applied in turn to the logo, the mode icon,
         * the navigation drawer, the view tree, the bottom bar, the image tints, and the toolbar
         * background; null optional views are skipped.
         */
        fun setDarkMode(
            context: Context, listImages: List<ImageView?>, imgTitle: ImageView?,
            imgDarkMode: ImageView?, toolBar: View?, viewGroupMain: ViewGroup,
            navigationView:NavigationView?,
            bottomBar: BottomNavigationView?,
            lstIgnore : List<Int>
        ) {
            // Starts as the caller's images and is replaced by a longer list when the navigation
            // footer has an action view.
            var listIm: List<ImageView?> = listImages

            val darkMode = isDarkMode(context)
            val colorBack = ContextCompat.getColor(
                context, if (darkMode) R.color.neoFlipBackColorDark else R.color.neoFlipBackColor
            )
            val colorTint = ContextCompat.getColor(
                context, if (darkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor
            )
            val colorBackToolBar =
                ContextCompat.getColor(
                    context,
                    if (darkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar
                )

            // R.bool.neoFlip chooses between the two logo sets, and each set has a white variant
            // for dark mode.
            imgTitle?.let { img ->
                if(context.resources.getBoolean(R.bool.neoFlip)) {
                    img.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            if (darkMode) R.drawable.ic_neoflip_toolbar_image_white else R.drawable.ic_neoflip_toolbar_image
                        )
                    )
                }
                else {
                    img.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            if (darkMode) R.drawable.ic_neoflip_harpers_toolbar_image_white else R.drawable.ic_neoflip_harpers_toolbar_image
                        )
                    )
                }
            }

            // Dark mode shows the bright icon and light mode the moon icon.
            imgDarkMode?.setImageDrawable(ContextCompat.getDrawable(context,
                                                                     if(darkMode)
                                                                         R.drawable.ic_neoflip_harpers_bright
                                                                     else
                                                                         R.drawable.ic_neoflip_harpers_moon))

            navigationView?.let {nav ->
                nav.menu.let { m->
                    for(i in 0 until m.size()) {
                        val itemMenu = m.getItem(i)
                        if(itemMenu.actionView == null) {
                            val spannableTitle = HtmlCompat.fromHtml(
                                "<font color='" + String.format(
                                    "#%06X",
                                    0xFFFFFF and colorTint
                                ) + "'>" + itemMenu.title + "</font>",
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                            itemMenu.setTitle(spannableTitle)
                        }
                    }
                }

                // Expects a header at index 0 holding the imgLogo view.
                val headerView = nav.getHeaderView(0)
                val imgLogo = headerView.findViewById<ImageView>(R.id.imgLogo)

                imgLogo.setImageDrawable(ContextCompat.getDrawable(context, if(darkMode) R.drawable.ic_neoflip_harpers_toolbar_image_white else R.drawable.ic_neoflip_harpers_toolbar_image))
                // With a footer action view, the list to tint becomes the header close icon, the
                // five social icons, and then listImages; without one, it stays listImages.
                listIm = nav.menu.findItem(R.id.nav_footer).actionView?.let { viewSocial ->
                    viewSocial.findViewById<ImageView>(R.id.imgLogoHub).setImageDrawable(
                                                              ContextCompat.getDrawable(context,
                                                                if(darkMode)
                                                                    R.drawable.logo_hub_white
                                                                else
                                                                    R.drawable.logo_hub))
                    val listMenu = arrayListOf<ImageView?>(headerView.findViewById<ImageView>(R.id.imgClose),
                        viewSocial.findViewById<ImageView>(R.id.imgSocialInstagram),
                        viewSocial.findViewById<ImageView>(R.id.imgSocialX),
                        viewSocial.findViewById<ImageView>(R.id.imgSocialTikTok),
                        viewSocial.findViewById<ImageView>(R.id.imgSocialYoutube),
                        viewSocial.findViewById<ImageView>(R.id.imgSocialPinterest)
                        )
                    listMenu.addAll(listImages)
                    listMenu
                } ?: listImages
            }

            // Recolors the main tree with the background and tint chosen above, skipping ids in
            // lstIgnore.
            setColorViews(viewGroupMain, colorBack, colorTint, lstIgnore)
            bottomBar?.let {
                // ColorStateList takes the first spec that matches, so the checked state must come
                // before the empty spec, which matches every other state.
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_checked), intArrayOf(
                    )
                )
                // The selected color is the same in both modes. The unselected color depends on
                // both neoFlip and the mode: the neoFlip bottom-bar tints, or else white in dark
                // mode and neoFlipHarpersToolbarDark in light.
                val colors = intArrayOf(
                    ContextCompat.getColor(
                        context,
                        R.color.neoFlipBottomBarTintColorSelected
                    ),
                    ContextCompat.getColor(
                        context,
                        if(context.resources.getBoolean(R.bool.neoFlip)) if (darkMode) R.color.neoFlipBottomBarTintColorDark else R.color.neoFlipBottomBarTintColor else if (darkMode) android.R.color.white else R.color.neoFlipHarpersToolbarDark
                    )
                )
                it.itemBackground = ColorDrawable(colorBackToolBar)
                it.itemIconTintList = ColorStateList(states, colors)
                it.itemTextColor = ColorStateList(states, colors)
            }

            // Tints each image's current drawable; null entries are skipped.
            listIm.forEach { img ->
                img?.apply {
                    DrawableCompat.setTint(drawable, colorTint)
                }
            }
            toolBar?.setBackgroundColor(colorBackToolBar)
        }

        /**
         * Tints images only: neoFlipHarpersToolbarDark in light mode and neoFlipBackColor in dark
         * mode.
         */
        fun setDarkMode(context:Context, lstImageView:List<ImageView?>) {
            val darkMode = isDarkMode(context)
            val colorTint = ContextCompat.getColor(
                context, if (!darkMode) R.color.neoFlipHarpersToolbarDark else R.color.neoFlipBackColor
            )
            lstImageView.forEach { img ->
                img?.apply {
                    DrawableCompat.setTint(drawable, colorTint)
                }
            }
        }

        fun setDarkModeLine(context: Context, view: View) {
            // A fixed gray background for divider views: darker in dark mode and lighter
            // otherwise.
            view.background =
                ColorDrawable(
                    Color.parseColor(
                        if (isDarkMode(context)) "#454545" else "#dddddd"
                    )
                )
        }

        fun setDarkMode(context:Context, viewGroupMain: ViewGroup, lstIgnore:List<Int>) {
            val darkMode = isDarkMode(context)
            // With neoFlip the background uses the neoFlip back colors; otherwise dark mode uses
            // neoFlipHarpersToolbarDark as the background.
            val colorBack =
                if(context.resources.getBoolean(R.bool.neoFlip))
                    ContextCompat.getColor(
                        context, if (darkMode) R.color.neoFlipBackColorDark else R.color.neoFlipBackColor
                    )
                else
                    ContextCompat.getColor(
                            context, if (darkMode) R.color.neoFlipHarpersToolbarDark else R.color.neoFlipBackColor
                    )
            val colorTint = ContextCompat.getColor(
                context, if (darkMode) android.R.color.white else R.color.neoFlipHarpersToolbarDark
            )
            setColorViews(viewGroupMain, colorBack, colorTint, lstIgnore)
        }

        /**
         * Uses the given colors directly and never reads the stored flag.
         */
        fun setDarkMode(viewGroupMain: ViewGroup, colorBack:Int, tintColor:Int, lstIgnore:List<Int>) {
            setColorViews(viewGroupMain, colorBack, tintColor, lstIgnore)
        }

        fun setDarkMode(context:Context, lstText:List<TextView?>, lstImageView:List<ImageView?>?) {
            // Images go through the image-only overload, and each non-null text view gets the
            // single-color list from getColorStateList.
            lstImageView?.let{ setDarkMode(context, it)}
            lstText.forEach { txt->
                txt?.let { txt.setTextColor(getColorStateList(context)) }
            }

        }

        fun setDarkModeEditText(context:Context, lstEditText:List<EditText?>) {
            isDarkMode(context)
            lstEditText.forEach { e ->
                e?.let {
                    // Text colors come from the same list as the TextView overload: white in dark
                    // mode, neoFlipHarpersToolbarDark in light.
                    e.setTextColor(getColorStateList(context))
                }
            }
        }

        /**
         * Holds one entry for state_enabled. A view that does not match it falls back to the
         * list's default color, which with one entry is that same color, so disabled views look
         * the same.
         */
        fun getColorStateList(context:Context): ColorStateList {
            val darkMode = isDarkMode(context)
            val states = arrayOf(
                intArrayOf(android.R.attr.state_enabled)
            )
            val colorList = intArrayOf(
                ContextCompat.getColor(
                    context,
                    if (!darkMode) R.color.neoFlipHarpersToolbarDark else android.R.color.white
                )
                )
            return ColorStateList(states, colorList)
        }

        private fun setColorViews(
            viewGroup: ViewGroup,
            backgroundColor: Int,
            tintColor: Int,
            lstIgnore:List<Int>
        ) {

            // Walks the tree depth-first. A child whose id is in lstIgnore, or any Button, is
            // skipped along with its whole subtree. Button subclasses TextView, so without this
            // check buttons would take the text tint.
            val count = viewGroup.childCount
            for (i in 0 until count) {
                val childView = viewGroup.getChildAt(i)
                // Works as a membership test: firstOrNull returns null only when no entry equals
                // the child's id.
                val isIgnore = lstIgnore.firstOrNull { it == childView.id }
                if (isIgnore == null && childView !is Button) {
                    if (childView is ViewGroup)
                        // Nested groups are recursed before their own text or adapter handling, so
                        // a RecyclerView's current rows are repainted too.
                        setColorViews(childView, backgroundColor, tintColor, lstIgnore)
                    if(childView is TextView)
                        childView.setTextColor(tintColor)
                    else if(childView is MenuItem)
                    {
                        val spannableTitle = HtmlCompat.fromHtml("<font color='" + String.format("#%06X", 0xFFFFFF and tintColor ) + "'>"+childView.title+"</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                        childView.setTitle(spannableTitle)
                    }
                    else if(childView is RecyclerView)
                        // Makes the adapter rebind its rows, so rows it creates later can pick up
                        // the new colors as they bind.
                        childView.adapter?.notifyDataSetChanged()
                }
            }

            // Set after the children. Every visited group, including the root passed in, gets its
            // own ColorDrawable, which replaces any background a nested layout had.
            viewGroup.background = ColorDrawable(backgroundColor)
        }
    }
}
