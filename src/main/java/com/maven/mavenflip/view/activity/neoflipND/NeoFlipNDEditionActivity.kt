/*
 * Hosts one edition screen: it reads the edition key from the launching intent, shows one of three
 * edition fragments in a single container, and drives a custom action bar whose back, favorite,
 * share and download buttons act on whichever fragment is current. Every button handler finds the
 * current fragment through the "container" tag that setContainer assigns, so the two must keep
 * that tag in step. setToolbarStyle colors the bar, sets the title and attaches all button
 * listeners, so in this class the buttons only respond after it has run. Download state flows back
 * through setImageDownload and setDownloadProgress, which swap between the icon and a progress
 * layout.
 */
package com.maven.mavenflip.view.activity.neoflipND

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDEditionFragment
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDEditionPagesFragment
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDEditionSearchFragment

/**
 * Fragments call back into this activity to restyle the bar, mark favorites and report download
 * progress.
 */
class NeoFlipNDEditionActivity : AppCompatActivity() {
    private var imgBack: ImageView? = null
    private var imgDownload: ImageView? = null
    private var imgShare: ImageView? = null
    private var imgFavorite: ImageView? = null
    private var layoutDownload: ViewGroup? = null
    private var layoutSubjectToolbar: ViewGroup? = null
    private var progress: CircularProgressIndicator? = null
    private var txtTitle: TextView? = null
    /**
     * Held so the next setToolbarStyle call can detach the listener it added before.
     */
    private var titleLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_nd_edition)

        // Passing only DISPLAY_SHOW_CUSTOM as the whole flag set turns off the title and home
        // options, leaving just the custom view set on the next line.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip_nd_subject_toolbar)
        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
        )

        // The custom view's parent is the action bar Toolbar; zeroing its content insets lets the
        // custom layout reach both edges.
        val parent = supportActionBar?.customView?.parent as Toolbar
        parent.setContentInsetsAbsolute(0, 0)

        imgFavorite = findViewById(R.id.imgFavorite)
        imgBack = findViewById(R.id.imgBack)
        imgDownload = findViewById(R.id.imgDownload)
        imgShare = findViewById(R.id.imgShare)
        layoutDownload = findViewById(R.id.layoutDownload)
        layoutSubjectToolbar = findViewById(R.id.layoutSubjectToolbar)
        progress = findViewById(R.id.progress)
        txtTitle = findViewById(R.id.txtTitle)

        // Runs after the views above are bound, because setContainer changes their visibility.
        setFragmentDefault()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Lets fragments hide the bar, for example for a full-screen view, and bring it back.
     */
    fun setActionBarVisible(visible: Boolean) {
        if (visible)
            supportActionBar?.show()
        else
            supportActionBar?.hide()
    }

    /**
     * Shows the main edition fragment, and is also where back from the search or pages fragment
     * returns to. If the intent has no "ed" string, nothing is shown or replaced. Bundle.getInt
     * returns 0 for a missing key, so "pageId" and "index" default to 0.
     */
    private fun setFragmentDefault() {
        val ed: String? = intent.extras?.getString("ed")

        if (ed != null) {
            val bundle = Bundle()

            bundle.putString("ed", ed)
            intent.extras?.let { bundle.putInt("pageId", it.getInt("pageId")) }
            intent.extras?.let { bundle.putInt("index", it.getInt("index")) }

            val nextFrag = NeoFlipNDEditionFragment()
            nextFrag.arguments = bundle

            setContainer(nextFrag)
        }
    }

    /**
     * Swaps the shown fragment under the "container" tag, then sets the right-hand buttons for its
     * type: search shows favorite and share, pages shows none, and the main edition fragment shows
     * all three. A fragment of any other type leaves the buttons as they were.
     */
    fun setContainer(fragment: Fragment) {
        val fragmentManager: FragmentManager = this.supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

        // The tag must stay "container"; every click handler looks the fragment up by it.
        fragmentTransaction.replace(R.id.fragment_content, fragment, "container")
        fragmentTransaction.commit()

        when (fragment) {
            is NeoFlipNDEditionSearchFragment -> {
                setRightButtonVisible(
                    visibleFavorite = true,
                    visibleShare = true,
                    visibleDownload = false
                )
            }

            is NeoFlipNDEditionPagesFragment -> {
                setRightButtonVisible(
                    visibleFavorite = false,
                    visibleShare = false,
                    visibleDownload = false
                )
            }

            is NeoFlipNDEditionFragment -> {
                setRightButtonVisible(
                    visibleFavorite = true,
                    visibleShare = true,
                    visibleDownload = true
                )
            }
        }
    }

    /**
     * Hidden buttons use GONE rather than INVISIBLE, so they take up no space in the bar.
     */
    private fun setRightButtonVisible(
        visibleFavorite: Boolean,
        visibleShare: Boolean,
        visibleDownload: Boolean
    ) {
        imgFavorite?.visibility = if (visibleFavorite)
            View.VISIBLE
        else
            View.GONE

        imgShare?.visibility = if (visibleShare)
            View.VISIBLE
        else
            View.GONE

        imgDownload?.visibility = if (visibleDownload)
            View.VISIBLE
        else
            View.GONE

    }

    /**
     * Besides swapping icon and color, stores 1 or 0 in the view tag; the favorite click handler
     * reads that tag to learn the current state.
     */
    fun setFavorite(isFavorite: Boolean) {
        imgFavorite?.let {
            val drawableId = if (isFavorite)
                R.drawable.ic_neoflip_nd_favorite_selected
            else
                R.drawable.ic_neoflip_nd_star

            val color = if (isFavorite)
                ContextCompat.getColor(this, R.color.neoFlipNDFavoritoSelecionado)
            else
                Color.BLACK

            it.setImageDrawable(ContextCompat.getDrawable(this, drawableId))
            it.setColorFilter(color)
            it.tag = if (isFavorite) 1 else 0
        }
    }

    /**
     * With black true the bar is black with white icons and title, otherwise white with black
     * ones; the same background drawable goes to the bar, its layout and each button so they
     * match.
     */
    fun setToolbarStyle(black: Boolean, title: String) {
        var corFundo = ColorDrawable(ContextCompat.getColor(this, android.R.color.white))
        var corFrente = android.R.color.black

        if (black) {
            corFundo = ColorDrawable(ContextCompat.getColor(this, android.R.color.black))
            corFrente = android.R.color.white
        }

        layoutSubjectToolbar?.background = corFundo
        supportActionBar?.setBackgroundDrawable(corFundo)

        imgBack?.let {
            it.background = corFundo

            DrawableCompat.setTint(
                it.drawable,
                ContextCompat.getColor(this, corFrente)
            )

            // Back from search or pages returns to the main edition fragment rather than leaving
            // the activity; from anything else it uses normal back handling.
            it.setOnClickListener {
                val fragment =
                    supportFragmentManager.findFragmentByTag("container")

                if (fragment is NeoFlipNDEditionSearchFragment) {
                    setFragmentDefault()
                } else if (fragment is NeoFlipNDEditionPagesFragment) {
                    setFragmentDefault()
                } else {
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }

        txtTitle?.let {
            it.setTextColor(ContextCompat.getColor(this, corFrente))
            it.background = corFundo
            it.text = title

            // TitleGlobalLayoutListener is handed the title view, text and activity on each layout
            // pass; each call to this method replaces the previous listener.
            titleLayoutListener?.let { old -> it.viewTreeObserver.removeOnGlobalLayoutListener(old) }
            val listener = TitleGlobalLayoutListener(it, title, this)
            titleLayoutListener = listener
            it.viewTreeObserver.addOnGlobalLayoutListener(listener)
            // Added each time this method runs and removes itself after the first layout pass,
            // while the listener stored above stays until the next call.
            it.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        imgFavorite?.let {
            DrawableCompat.setTint(
                it.drawable,
                ContextCompat.getColor(this, corFrente)
            )
            it.background = corFundo
            // The fragment receives the state before the toggle and the icon is then flipped: with
            // tag 1 the fragment gets true and the icon becomes the unselected star.
            it.setOnClickListener {
                val fragment = supportFragmentManager.findFragmentByTag("container")

                if (fragment is NeoFlipNDEditionFragment) {
                    val isFavorite = imgFavorite?.tag == 1

                    fragment.setFavorite(isFavorite)

                    setFavorite(!isFavorite)
                } else if (fragment is NeoFlipNDEditionSearchFragment) {
                    val isFavorite = imgFavorite?.tag == 1

                    fragment.setFavorite(isFavorite)

                    setFavorite(!isFavorite)
                }
            }
        }

        imgShare?.let {
            DrawableCompat.setTint(
                it.drawable,
                ContextCompat.getColor(this, corFrente)
            )
            it.background = corFundo
            it.setOnClickListener {
                val fragment = supportFragmentManager.findFragmentByTag("container")

                if (fragment is NeoFlipNDEditionFragment) {
                    fragment.openShare()
                } else if (fragment is NeoFlipNDEditionSearchFragment) {
                    fragment.openShare()
                }
            }
        }

        // Only the main edition fragment handles this button: an existing download is deleted,
        // otherwise a download starts and, if the fragment returns an issue, the button switches
        // to its progress state.
        imgDownload?.let {
            it.background = corFundo
            it.setOnClickListener {
                val fragment = supportFragmentManager.findFragmentByTag("container")

                if (fragment is NeoFlipNDEditionFragment) {
                    if (fragment.hasDownload()) {
                        fragment.deleteDownload()
                    } else {
                        val model = fragment.downloadEdition()

                        if (model != null) {
                            setImageDownload(model)
                        }
                    }
                }
            }
        }
    }

    /**
     * The value goes straight to the indicator, so it must be in the indicator's range.
     */
    fun setDownloadProgress(percent: Int) {
        progress?.progress = percent
    }

    /**
     * Picks the button's look from the PDF controller: while the edition is downloading, the icon
     * is hidden and the progress layout shown; otherwise the icon returns and the progress resets
     * to 0.
     */
    fun setImageDownload(model: Issue) {
        imgDownload?.let {
            // The application and its downloader must be MavenFlipApp and PdfController for these
            // casts, and model.ed must be non-null or the !! throws.
            if (((this.application as MavenFlipApp).downloaderController as PdfController).isDownloading(model.ed!!)) {
                it.visibility = View.GONE
                layoutDownload?.visibility = View.VISIBLE
                // Tapping the progress layout cancels: the status is reset, the main fragment
                // cancels the download, and this method runs again so the button shows whatever
                // the controller now reports.
                layoutDownload?.setOnClickListener {
                    model.downloadStatus = 0

                    val fragment =
                        supportFragmentManager.findFragmentByTag("container")

                    if (fragment is NeoFlipNDEditionFragment) {
                        fragment.cancelDownloadEdition(model)
                    }

                    setImageDownload(model)
                }
            } else {
                it.visibility = View.VISIBLE
                layoutDownload?.visibility = View.GONE
                progress?.progress = 0

                // A status of 100 shows the remove icon tinted dark red; any other value shows the
                // plain download icon.
                if (model.downloadStatus == 100) {
                    val eraseDrawable =
                        ContextCompat.getDrawable(this, R.drawable.ic_neoflip_harpers_remove_edition)
                    val cor = ContextCompat.getColor(this, R.color.neoFlipHarpersDarkRed)

                    it.setImageDrawable(eraseDrawable)

                    DrawableCompat.setTint(it.drawable, cor)
                } else {
                    val downloadDrawable =
                        ContextCompat.getDrawable(this, R.drawable.ic_neoflip_harpers_download)

                    it.setImageDrawable(downloadDrawable)
                }
            }
        }
    }
}
