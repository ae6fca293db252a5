/*
 * Shows a card club screen with the user's CPF and name from one request and a grid of club cards
 * from a second request filtered by the search text. It also has a dark mode toggle and a login
 * link whose visibility follows the app's login state. onCreate binds the views, sets the
 * listeners, themes the screen, sets the login status and then calls loadData. Each loadData call
 * raises loadGeneration, resets countService, shows the overlay and starts two observeOnce
 * requests, and each answer calls tryCloseProgress, which hides the overlay on the second call.
 * Answers from older loads are dropped, and tapping a card opens NeoFlipWebActivity with the
 * card's link and title.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.util.extension.setBack
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipCardClubAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

class NeoFlipClubActivity : AppCompatActivity() {
    private var recyclerClub: RecyclerView? = null
    private var txtCpf: TextView? = null
    private var txtName: TextView? = null
    private var txtSearch: EditText? = null
    private var imgBack: ImageView? = null
    private var imgLogin: ImageView? = null
    private var txtLoginLink: TextView? = null
    private var progressBar: ViewGroup? = null
    private var imgTitle: ImageView? = null
    private var layoutSearch: ViewGroup? = null
    private var layoutSearchMain: ViewGroup? = null
    private var imgSearch: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var imgLogoClient: ImageView? = null
    private var viewLine: View? = null

    /**
     * Counts the answered requests of the current load, from 0 to 2.
     */
    private var countService = 0

    // Identifies the latest loadData call; answers from older calls are ignored.
    private var loadGeneration = 0

    /**
     * Kept on the activity so the dark mode toggle can reattach it to redraw the cards. It is null
     * until the first card answer arrives.
     */
    private var adapter: NeoFlipCardClubAdapter? = null

    /**
     * Drops the view references after destruction, while the adapter and the counters are left as
     * they are.
     */
    override fun onDestroy() {
        super.onDestroy()
        recyclerClub = null
        txtCpf = null
        txtName = null
        txtSearch = null
        imgBack = null
        imgLogin = null
        txtLoginLink = null
        progressBar = null
        imgTitle = null
        layoutSearch = null
        layoutSearchMain = null
        imgSearch = null
        imgDarkMode = null
        imgLogoClient = null
        viewLine = null
    }

    /**
     * This must run after setContentView, because findViewById searches the layout just set. An id
     * missing from that layout leaves its field null, and every use goes through a safe call.
     */
    private fun loadObjects() {
        recyclerClub = findViewById(R.id.recyclerClub)
        txtCpf = findViewById(R.id.txtCpf)
        txtName = findViewById(R.id.txtName)
        txtSearch = findViewById(R.id.txtSearch)
        imgBack = findViewById(R.id.imgBack)
        imgLogin = findViewById(R.id.imgLogin)
        txtLoginLink = findViewById(R.id.txtLoginLink)
        progressBar = findViewById(R.id.progressBar)
        imgTitle = findViewById(R.id.imgTitle)
        layoutSearch = findViewById(R.id.layoutSearch)
        layoutSearchMain = findViewById(R.id.layoutSearchMain)
        imgSearch = findViewById(R.id.imgSearch)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        imgLogoClient = findViewById(R.id.imgLogoClient)
        viewLine = findViewById(R.id.viewLine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_club)

        requestedOrientation =
            if (DeviceUtil.isTablet(this)) {
                SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                SCREEN_ORIENTATION_PORTRAIT
            }

        // Views are bound first because the listeners, the theme and the load all read the fields.
        // loadData runs last so the overlay it shows is already themed.
        loadObjects()
        setListeners()
        setDarkMode()
        loadLoginStatus()
        loadData()
    }

    private fun setListeners() {
        txtSearch?.also {
            // A keyboard submit hides the keyboard through the root window token and then reloads
            // with the field's current text.
            it.onSubmit {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(window.decorView.rootView.windowToken, 0)

                loadData()
            }

            // The title is read from the field only once, at setup, so typing later does not
            // change it. An empty field gives a null title.
            title = if (it.text.toString().isEmpty()) null else it.text.toString()
        }

        imgSearch?.also {
            it.setOnClickListener {
                loadData()
                // loadData has already read the search text by the time the keyboard is closed.
                closeKeyboard()
            }
        }

        imgDarkMode?.also { imageView ->
            imageView.setOnClickListener {
                // The icon is chosen from the mode before the flip. Moving from light to dark
                // (darkMode false) shows the bright icon, and moving back shows the moon icon.
                val darkMode = DarkModeUtil.isDarkMode(this)

                DarkModeUtil.setDarkMode(this, !darkMode)

                imageView.setImageResource(
                    if (!darkMode) {
                        R.drawable.ic_neoflip_harpers_bright
                    } else {
                        R.drawable.ic_neoflip_harpers_moon
                    },
                )

                // The colors are reapplied first, then setting the same adapter again makes the
                // list rebuild its item views in the new mode.
                setDarkMode()

                recyclerClub?.adapter = adapter
            }
        }

        imgBack?.also {
            it.setOnClickListener {
                onBackPressed()
            }
        }
    }

    private fun closeKeyboard() {
        // The keyboard is hidden only if some view has focus. Focus then moves to txtName, so the
        // search field loses it.
        currentFocus?.also {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }

        txtName?.requestFocus()
    }

    private fun setDarkMode() {
        val darkMode = DarkModeUtil.isDarkMode(this)

        DarkModeUtil.setDarkMode(
            this,
            listOf(imgBack, imgDarkMode),
            imgTitle, null,
            findViewById(R.id.toolbar),
            window.decorView as ViewGroup, null, null,
            listOf(R.id.layoutData),
        )

        // In dark mode the search box gets a dark gray fill with a border of the same color, so no
        // border shows. In light mode it is white with a light gray border, and both use 8-unit
        // corners.
        layoutSearch?.also {
            val backColor =
                if (darkMode) {
                    Color.parseColor("#464646")
                } else {
                    Color.WHITE
                }

            val borderColor =
                if (darkMode) {
                    backColor
                } else {
                    Color.parseColor("#e3e3e3")
                }

            it.setBack(
                color = backColor,
                borderColor = borderColor,
                radius = 8.0f,
            )
        }

        layoutSearchMain?.also {
            val color =
                if (darkMode) {
                    ContextCompat.getColor(this, R.color.neoFlipBackColorDarkToolbar)
                } else {
                    Color.WHITE
                }
            it.background = ColorDrawable(color)
        }

        // Text, hint and the search icon share one tint so they match in each mode.
        txtSearch?.also {
            val color =
                if (darkMode) {
                    ContextCompat.getColor(this, R.color.neoFlipTintColorDark)
                } else {
                    ContextCompat.getColor(this, R.color.neoFlipTintColor)
                }

            it.setTextColor(color)

            it.setHintTextColor(color)
            imgSearch?.also { imageView ->
                DrawableCompat.setTint(imageView.drawable, color)
            }
        }

        // An opaque background lets the overlay hide the list beneath it while loading.
        progressBar?.also {
            val color =
                if (darkMode) {
                    Color.parseColor("#464646")
                } else {
                    Color.WHITE
                }

            it.background = ColorDrawable(color)
        }

        // The white logo is used in both modes.
        imgLogoClient?.also {
            it.setImageResource(R.drawable.ic_neoflip_toolbar_image_white)
        }

        viewLine?.also {
            DarkModeUtil.setDarkModeLine(this, it)
        }
    }

    // Hides the progress once both requests of loadData have answered.
    private fun tryCloseProgress() {
        // This relies on exactly two observers calling it once each per load; each load resets the
        // counter first. If the requests of two loads overlap, answers from the older load are
        // ignored by the observers.
        if (++countService == 2) {
            // Only the exact second call hides the overlay, and later calls in the same load
            // change nothing.
            progressBar?.visibility = View.GONE
        }
    }

    private fun loadData() {
        // create on the factory builds a new IssueViewModel on every call, and none is kept
        // between loads.
        val viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        val viewModel =
            viewModelFactory
                .create(IssueViewModel::class.java)

        // Pairs the cd string resource with the configured EMAIL value, which may be null.
        val cd = (applicationContext as MavenFlipApp).run {
            val cd = this@NeoFlipClubActivity.resources.getString(R.string.cd)
            val email = datasourceReadonly.getConfig("EMAIL")

            cd to email
        }

        // Both the reset and the bump happen before any request starts, so each observer captures
        // this load's number. For example, two quick searches make generations 1 and 2, and a late
        // answer from load 1 sees loadGeneration 2 and returns without counting.
        countService = 0
        val generation = ++loadGeneration

        progressBar?.also {
            it.visibility = View.VISIBLE
            // bringToFront lifts the overlay above the list.
            it.bringToFront()
        }

        // This request is sent even when EMAIL is missing.
        val cardClubUserDataLiveData = viewModel.getCardClubUserData(cd.first, cd.second)
        cardClubUserDataLiveData.observeOnce(this) {
            if (generation != loadGeneration) return@observeOnce
            // A null answer keeps the previous CPF and name on screen but still counts as
            // answered.
            if (it != null) {
                txtCpf?.also { item ->
                    item.text = it.cpf

                    // An empty listener makes the CPF text clickable, but tapping it does nothing.
                    item.setOnClickListener { }
                }
                txtName?.also { item ->
                    item.text = it.name
                }
            }

            tryCloseProgress()
        }

        // A missing "EMAIL" config skips this request, which then counts as answered. The search
        // text is sent as is, so an empty field sends an empty query.
        val email = cd.second
        if (email == null) {
            tryCloseProgress()
            return
        }
        val cardClubLiveData = viewModel.getCardClub(cd.first, email, txtSearch?.text.toString())
        cardClubLiveData.observeOnce(this) {
            if (generation != loadGeneration) return@observeOnce
            if (it != null) {
                // Each answer builds a new adapter that replaces the whole list. A card tap passes
                // the card's link as "uri" and its title as "title".
                adapter =
                    NeoFlipCardClubAdapter(it.listCardItem) { value ->
                        val intent =
                            Intent(
                                this,
                                NeoFlipWebActivity::class.java,
                            )

                        intent.putExtra("uri", value.link)
                        intent.putExtra("title", value.title)

                        startActivity(intent)
                    }

                recyclerClub?.also { item ->
                    item.adapter = adapter
                    // The grid layout manager is recreated on each answer, with the columns taken
                    // from getSpanCount.
                    item.layoutManager = GridLayoutManager(this, getSpanCount())
                }
            }

            tryCloseProgress()
        }
    }

    private fun loadLoginStatus() {
        val app = (application as MavenFlipApp)

        // The login icon is hidden in both states, and the text link shows only when the user is
        // not logged in. Nothing changes if either view is missing.
        txtLoginLink?.also { textView ->
            imgLogin?.also { imageView ->
                if (app.isLogin) {
                    imageView.visibility = View.GONE
                    textView.visibility = View.GONE
                } else {
                    imageView.visibility = View.GONE
                    textView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Two columns are used on phones and tablets alike.
     */
    private fun getSpanCount(): Int {
        return 2
    }
}
