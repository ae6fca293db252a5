/*
 * Searches inside one edition and hands the chosen page back to the screen that opened it. The
 * "cd" and "ed" extras pick the edition, and search() queries LibraryViewModel's free search for
 * the typed or spoken query. Matches are listed in a RecyclerView, and tapping one returns pageId,
 * searchWord and the list's scroll offset through setResult before finishing. A caller can pass
 * searchWord and searchY back in to rerun that search and scroll to where the user was. The search
 * icon's tag switches it between running a search (0) and clearing the query (1).
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersEditionSearchAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel

import java.util.ArrayList
import java.util.Locale

class NeoFlipHarpersEditionSearchActivity: AppCompatActivity() {

    private var txtSearch: EditText? = null
    private var imgSearch: ImageView? = null
    private var imgVoice: ImageView? = null
    private var imgBack: ImageView? = null
    private var recycler: RecyclerView? = null
    private var txtMessage: TextView? = null
    private var progressBar: RelativeLayout? = null
    /**
     * Passed unchanged to the result adapter; stays false when the "isOnline" extra or the whole
     * extras bundle is missing.
     */
    private var isOnline: Boolean = false
    private var txtTitle: TextView? = null
    private var startForResult: ActivityResultLauncher<Intent>? = null
    private var layoutSearch: ViewGroup? = null
    private var imgClose: ImageView? = null
    private var layoutSearchGroup: ViewGroup? = null
    private var layoutToolbar: ViewGroup? = null

    private var layoutLineDivisorHeader: View? = null

    /**
     * Pixel offset the list scrolls by once results arrive; set from "searchY" when reopening, and
     * reset to 0 for each new manual search.
     */
    private var scrollY: Int = 0

    /**
     * loadObjects must run first, because the later steps read the view fields it fills and skip
     * any that are still null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_editon_search)

        loadObjects()
        setListeners()
        loadToolbar()
        reloadIf()
        setDarkMode()
    }

    /**
     * The generic dark-mode pass ignores the search group and result item layouts, whose
     * backgrounds are chosen by hand below or elsewhere.
     */
    private fun setDarkMode() {
        DarkModeUtil.setDarkMode(
            context = this,
            listImages = listOf(imgVoice, imgBack, imgSearch, imgClose),
            imgTitle = null,
            imgDarkMode = null,
            toolBar = findViewById<Toolbar>(R.id.toolbar),
            viewGroupMain = window.decorView as ViewGroup,
            navigationView = null,
            bottomBar = null,
            lstIgnore = listOf(R.id.layoutSearchGroup, R.id.layoutItemEditionSearch)
        )
        DarkModeUtil.setDarkModeEditText(
            context = this,
            lstEditText = listOf(txtSearch)
        )

        layoutSearch?.background = ContextCompat.getDrawable(
            this,
            if (DarkModeUtil.isDarkMode(this))
                R.drawable.bg_neoflip_harpers_edition_search_dark
            else
                R.drawable.bg_neoflip_harpers_edition_search
        )

        // With the neoFlip flag the search group gets a flat colour; without it, it gets the same
        // drawable pair as layoutSearch.
        layoutSearchGroup?.background = if (resources.getBoolean(R.bool.neoFlip)) {
            ColorDrawable(
                if (DarkModeUtil.isDarkMode(this))
                    Color.parseColor("#2e2e2e")
                else
                    ContextCompat.getColor(this, android.R.color.white)
            )
        } else
            ContextCompat.getDrawable(
                this,
                if (!DarkModeUtil.isDarkMode(this))
                    R.drawable.bg_neoflip_harpers_edition_search
                else
                    R.drawable.bg_neoflip_harpers_edition_search_dark
            )

        // Only neoFlip builds recolour the toolbar container; other builds keep the layout's
        // background.
        if (resources.getBoolean(R.bool.neoFlip)) {
            layoutToolbar?.background = ColorDrawable(
                ContextCompat.getColor(
                    this,
                    if (DarkModeUtil.isDarkMode(this))
                        R.color.neoFlipBackColorDarkToolbar
                    else
                        R.color.neoFlipBackColorToolbar
                )
            )
        }

        layoutLineDivisorHeader?.background = ColorDrawable(
            if (DarkModeUtil.isDarkMode(this))
                Color.parseColor("#3d3d3d")
            else
                Color.parseColor("#eeeeee")
        )
    }

    /**
     * Unregisters the result launcher and drops view references so nothing outlives the destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        txtSearch = null
        imgSearch = null
        imgVoice = null
        recycler = null
        txtMessage = null
        progressBar = null
        txtTitle = null
        imgBack = null
        startForResult?.unregister()
        startForResult = null
        layoutSearch = null
        imgClose = null
        layoutSearchGroup = null
        layoutToolbar = null
        layoutLineDivisorHeader = null
    }

    private fun loadToolbar() {
        // Shows the edition's title; if there is no "ed" extra or no matching issue, the title
        // stays as the layout sets it.
        intent.extras?.getString("ed")?.also { ed ->
            val issue = (this.application as MavenFlipApp).datasourceReadonly.getIssueByEd(ed)
            issue?.also {
                txtTitle?.text = it.titulo
            }
        }
    }

    /**
     * Restores an earlier search: scrollY is set before search() so the result observer scrolls to
     * the saved position.
     */
    private fun reloadIf() {
        intent.extras?.getString("searchWord")?.also {
            if (intent.extras != null) {
                scrollY = intent.extras!!.getInt("searchY", 0)
                search(it)
                txtSearch?.setText(it)
            }
        }
    }

    private fun setListeners() {
        intent.extras?.getBoolean("isOnline")?.also { online ->
            isOnline = online
        }

        // Registered during onCreate, as the Activity Result API requires before the activity
        // starts. Only the first recognition result is used, and it goes through the same search()
        // as typed text.
        startForResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    val resultSearch = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) as ArrayList<String>
                    if (resultSearch.isNotEmpty()) {
                        txtSearch?.also {
                            it.setText(resultSearch[0])
                            search(resultSearch[0])
                        }
                    }
                }
            }
        }

        // The keyboard's action key acts like tapping the search icon; returning false lets the
        // default editor action still run.
        txtSearch?.setOnEditorActionListener { v, _, _ ->
            imgSearch?.performClick()
            false
        }

        // tag 1: the icon shows "close" and clears the query; tag 0: the icon runs the search
        imgSearch?.also {
            // Starts in search mode; search() switches it to 1 when results come back.
            it.tag = 0
            it.setOnClickListener {
                txtSearch?.also { txt ->
                    if (imgSearch?.tag == 1) {
                        // Clearing leaves the current results on screen; only the text and the
                        // icon reset.
                        txt.text.clear()
                        imgSearch?.setImageResource(R.drawable.neoflip_search)
                        DarkModeUtil.setDarkMode(this, listOf(imgSearch))
                        imgSearch?.tag = 0
                    } else {
                        val query = txt.text.toString().trim()
                        // The trimmed query needs at least two characters: " a " trims to "a",
                        // length 1, so a toast is shown instead.
                        if (query.length > 1) {
                            scrollY = 0
                            search(query)
                            txt.clearFocus()
                        } else {
                            Toast.makeText(this, getString(R.string.neoflip2_at_least_search_letters), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

        imgBack?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Asks for free-form recognition in Brazilian Portuguese; the result arrives in the
        // startForResult callback.
        imgVoice?.setOnClickListener {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale("pt", "BR").toLanguageTag())
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Por favor, fale o que deseja buscar")

            startForResult?.launch(intent)
        }
    }

    private fun loadObjects() {
        txtSearch = findViewById(R.id.txtSearch)
        imgSearch = findViewById(R.id.imgSearch)
        imgVoice = findViewById(R.id.imgVoice)
        recycler = findViewById(R.id.recyclerSearch)
        txtMessage = findViewById(R.id.txtMessage)
        progressBar = findViewById(R.id.progressBar)
        txtTitle = findViewById(R.id.txtTitle)
        imgBack = findViewById(R.id.imgBack)
        layoutSearch = findViewById(R.id.layoutSearch)
        imgClose = findViewById(R.id.imgClose)
        layoutSearchGroup = findViewById(R.id.layoutSearchGroup)
        layoutToolbar = findViewById(R.id.layoutToolbar)
        layoutLineDivisorHeader = findViewById(R.id.layoutLineDivisorHeader)
    }

    /**
     * Does nothing unless both "cd" and "ed" extras exist. The view model is built straight from
     * the factory, so each call gets a new instance and a new LiveData observed with this activity
     * as lifecycle owner.
     */
    private fun search(query: String) {
        intent.extras?.getString("cd")?.also { cd ->
            intent.extras?.getString("ed")?.also { ed ->
                val modelView = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(LibraryViewModel::class.java)
                progressBar?.visibility = View.VISIBLE
                // Only cd, the query, page 1 and ed are given; all other filter arguments are
                // passed as null.
                modelView.getLibraryFreeSearch(null, cd,
                    query, null, null, null, 1, null, null, null, null, ed).observe(this) {

                    // Counts as a hit only when the response exists and has at least one issue; a
                    // null response shows the message view like an empty one.
                    val search = if (it != null && it.listIssue.isNotEmpty()) true else false

                    txtMessage?.visibility = if (search) View.GONE else View.VISIBLE
                    recycler?.visibility = if (search) View.VISIBLE else View.GONE

                    if (search) {
                        // The issue is reloaded by ed and given this cd so the adapter has both
                        // identifiers for its rows.
                        val issue = (application as MavenFlipApp).datasourceReadonly.getIssueByEd(ed)
                        issue!!.cd = cd

                        recycler?.also { rc ->
                            rc.adapter = NeoFlipHarpersEditionSearchAdapter(query, isOnline, issue, it!!.listIssue) { item ->
                                val intent = Intent()
                                intent.putExtra("pageId", item.pageId)
                                intent.putExtra("searchWord", query)
                                intent.putExtra("searchY", rc.computeVerticalScrollOffset())
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                            // The layout manager is set after the adapter, and the scroll follows,
                            // so the restored offset applies to the new list.
                            rc.layoutManager = LinearLayoutManager(this)

                            rc.smoothScrollBy(0, scrollY)
                        }

                        // After a successful search the icon becomes a close button (tag 1), so
                        // the next tap clears the query instead of searching again.
                        imgSearch?.also { txtSearch ->
                            txtSearch.tag = 1
                            imgSearch?.setImageResource(R.drawable.ic_neoflip_harpers_close)
                            DarkModeUtil.setDarkMode(this, listOf(imgSearch))
                        }
                    }

                    // Runs for both outcomes, so the spinner is hidden whether or not anything
                    // matched.
                    progressBar?.visibility = View.GONE
                }

                // The keyboard is hidden right after the request is started, before any result
                // arrives.
                currentFocus?.also { currentFocus ->
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                }
            }
        }
    }
}
