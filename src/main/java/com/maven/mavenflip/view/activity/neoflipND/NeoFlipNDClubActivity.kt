/*
 * Shows the subscriber's club card: name, a CPF revealed by tapping, the validity date and a
 * two-column grid of club offers that the search field can filter. onCreate binds the views in
 * loadObjects, then calls loadLoginStatus and loadData, which both read those fields. loadData
 * gets the user data and the card list from IssueViewModel, keyed by the cd string resource and
 * the stored "USER" config, and calls itself again when the search is submitted. The back image is
 * visible and wired only between onStart and onStop.
 */
package com.maven.mavenflip.view.activity.neoflipND

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.CardClub
import com.maven.mavenflip.model.neoflipND.CardClubUserData
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDCardClubAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.noticias.WebViewActivity

class NeoFlipNDClubActivity : AppCompatActivity() {

    private var page = 1
    private var pageCount = 0
    private var recyclerClub: RecyclerView? = null
    private var txtCpf: TextView? = null
    private var txtName: TextView? = null
    private var txtSearch: EditText? = null
    private var txtValidateAt: TextView? = null
    private var imgBack: ImageView? = null
    private var imgLogin: ImageView? = null
    private var txtLoginLink: TextView? = null

    /**
     * Must run before loadLoginStatus and loadData, because until then every view field is null
     * and their safe calls do nothing.
     */
    private fun loadObjects() {
        recyclerClub = findViewById(R.id.recyclerClub)
        txtCpf = findViewById(R.id.txtCpf)
        txtName = findViewById(R.id.txtName)
        txtSearch = findViewById(R.id.txtSearch)
        txtValidateAt = findViewById(R.id.txtValidateAt)

        imgBack = findViewById(R.id.imgBack)
        imgLogin = findViewById(R.id.imgLogin)
        txtLoginLink = findViewById(R.id.txtLoginLink)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_nd_club)
        requestedOrientation =
            if (DeviceUtil.isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.apply {
            // The action bar shows only the custom logo layout, with no title or home button.
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.view_neoflip_nd_custom_logo)
        }
        loadObjects()
        loadLoginStatus()
        loadData()
    }

    override fun onStart() {
        super.onStart()
        // Shown and wired on each start, then hidden again in onStop.
        this.imgBack?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener { onBackPressed() }
        }
    }

    override fun onStop() {
        super.onStop()
        this.imgBack?.visibility = View.GONE
    }

    private fun getSpanCount(): Int {
        // The club grid always has two columns.
        return 2
    }

    private fun loadData() {

        // Each call registers the submit handler again and reads the search text; empty text
        // becomes null so no filter is applied, e.g. "" gives null and "cinema" gives "cinema".
        val textSearch = txtSearch?.let {
            it.onSubmit {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is hidden before the list is fetched again with the new search
                // text.
                inputMethodManager.hideSoftInputFromWindow(window.decorView.rootView.windowToken, 0)
                loadData()
            }
            val text = it.text.toString()
            if (text.isEmpty()) {
                null
            } else {
                text
            }
        }
        val cardClubUserObserve = Observer<CardClubUserData?> { cardClubUserData ->
            cardClubUserData?.let { data ->

                txtValidateAt?.let {
                    // The date is formatted only when getDate returns a value; otherwise the
                    // previous text stays.
                    data.getDate()?.let { validateDate -> it.text = DateUtil.formatDefault(validateDate) }
                }

                txtCpf?.let { txtCpf ->
                    txtCpf.text = ""
                    // The CPF starts hidden, and the tag works as the flag: null means hidden and
                    // 1 means shown.
                    txtCpf.tag = null
                    // Each tap toggles between showing and hiding the CPF
                    txtCpf.setOnClickListener {
                        if (txtCpf.tag != null) {
                            txtCpf.tag = null
                            txtCpf.text = ""
                        } else {
                            txtCpf.tag = 1
                            txtCpf.text = data.cpf
                        }
                    }
                }

                txtName?.let {
                    it.text = data.name
                }
            }
        }
        // The factory's create builds a new IssueViewModel on each loadData call, not one kept for
        // the activity.
        val clubObservable = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)
        // The user may be null; getCardClubUserData receives it as is, but the card request below
        // throws when it is absent.
        val user = (applicationContext as MavenFlipApp).datasourceReadonly.getConfig("USER")
        val cd = getString(R.string.cd)
        val cardClubUser = clubObservable.getCardClubUserData(cd, user)
        cardClubUser.observeOnce(this, cardClubUserObserve)
        val cardClubObserve = Observer<CardClub?> { cardClub ->

            cardClub?.let {
                // Tapping a card opens WebViewActivity with the card's link and title as the "url"
                // and "title" extras.
                val adapter = NeoFlipNDCardClubAdapter(it.listCardItem) { item ->
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("url", item.link)
                    intent.putExtra("title", item.title)
                    startActivity(intent)
                }
                recyclerClub?.let { recyclerClub ->
                    recyclerClub.adapter = adapter
                    // Each result replaces the adapter and layout manager, so a new search shows
                    // only the new list.
                    recyclerClub.layoutManager = GridLayoutManager(this@NeoFlipNDClubActivity, getSpanCount())
                }
            }
        }
        clubObservable.getCardClub(cd, user!!, textSearch).observeOnce(this, cardClubObserve)
    }

    private fun loadLoginStatus() {
        val isLogin = (application as MavenFlipApp).isLogin
        if (txtLoginLink != null && imgLogin != null) {
            // The login image is hidden in both cases; only the login link depends on the status
            // and is shown while logged out.
            if (isLogin) {
                imgLogin?.visibility = View.GONE
                txtLoginLink?.visibility = View.GONE
            } else {
                imgLogin?.visibility = View.GONE
                txtLoginLink?.visibility = View.VISIBLE
            }
        }
    }
}
