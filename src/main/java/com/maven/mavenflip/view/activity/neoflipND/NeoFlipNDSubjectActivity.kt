/*
 * Shows one issue, taken from the "issue" extra, as either a subject list or a single subject
 * fragment, swapped in one container under the tag "Frag". Toolbar buttons handle back, favorite,
 * share, opening the edition and text size, and the current text size offset is kept in sizePlus
 * and pushed to whichever fragment is showing. An event subscription made in setListeners either
 * rebuilds the list at a requested position or scrolls the list already shown. The subscription is
 * disposed in onDestroy. Back from a subject returns to the list, and back from the list leaves
 * the activity.
 */
package com.maven.mavenflip.view.activity.neoflipND

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.util.eventservice.event.EventSubjectToEdition
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDSubjectFragment
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDSubjectListFragment
import java.util.Date

class NeoFlipNDSubjectActivity : AppCompatActivity() {

    private var imgBack: ImageView? = null
    private var imgDownload: ImageView? = null
    private var imgFavorite: ImageView? = null
    private var imgShare: ImageView? = null
    private var txtTitle: TextView? = null
    private var txtStatus: TextView? = null
    private var imgEdition: ImageView? = null
    private var imgLessSize: ImageView? = null
    private var imgMoreSize: ImageView? = null

    /**
     * sizePlus moves in steps of 2 between 0 and this cap, so the levels are 0, 2, 4 and 6.
     */
    private val maxSizePlus = 6
    private var sizePlus = 0
    /**
     * Set in setListeners to dispose the event subscription, then run and cleared in onDestroy.
     */
    private var disposeEvents: (() -> Unit)? = null
    fun getSizePlus(): Int {
        return sizePlus
    }

    fun setSizePlus(sizePlus: Int) {
        this.sizePlus = sizePlus
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy so no later event reaches this activity's fragment
        // manager.
        disposeEvents?.invoke()
        disposeEvents = null
        super.onDestroy()
    }

    private fun loadObjects() {
        imgEdition = findViewById(R.id.imgEdition)
        imgLessSize = findViewById(R.id.imgLessSize)
        imgMoreSize = findViewById(R.id.imgMoreSize)
        txtStatus = findViewById(R.id.txtStatus)
        imgBack = findViewById(R.id.imgBack)
        imgDownload = findViewById(R.id.imgDownload)
        imgFavorite = findViewById(R.id.imgFavorite)
        imgShare = findViewById(R.id.imgShare)
        txtTitle = findViewById(R.id.txtTitle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_nd_subject)

        // Both layouts are set before loadObjects, so findViewById can reach views in the content
        // and in the custom toolbar.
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

        loadObjects()

        imgDownload?.visibility = View.GONE

        // Listeners and the event subscription are set up before the first fragment is placed.
        setListeners()
        setContainerDefault()
    }

    /**
     * The jumpTo argument takes the explicit jump first, then the intent's "jumpTo", then -1. For
     * example, jump = null with no "jumpTo" extra gives -1. "fromDetail" is only added when true.
     * commitAllowingStateLoss lets this run after the state has been saved, for example from an
     * event, at the cost of the change possibly being lost on restore.
     */
    private fun setContainerDefault(fromDetail: Boolean = false, jump: Int? = null) {
        val extra = intent.extras
        if (extra != null) {
            val issue = extra.getSerializable("issue") as Issue
            val bundle = Bundle()
            bundle.putLong("date", issue.data)
            bundle.putString("idEdition", issue.id)

            bundle.putInt("jumpTo", jump ?: extra.getInt("jumpTo", -1))

            if (fromDetail) {
                bundle.putBoolean("fromDetail", true)
            }
            val fragment: Fragment = NeoFlipNDSubjectListFragment()
            fragment.arguments = bundle
            val fragmentManager = supportFragmentManager
            val ft = fragmentManager.beginTransaction()
            ft.replace(R.id.fragmentContent, fragment, "Frag")
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Uses the same "Frag" tag, so tag lookups find whichever fragment is current. commit() throws
     * if the state has already been saved, unlike setContainerDefault.
     */
    fun setContainer(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()
        ft.replace(R.id.fragmentContent, fragment, "Frag")
        ft.commit()
    }

    private fun checkBack() {
        // Takes the first fragment the manager holds. From a subject it rebuilds the list marked
        // fromDetail; otherwise it falls through to the normal back behaviour.
        val f = supportFragmentManager.fragments[0]

        if (f is NeoFlipNDSubjectFragment)
            setContainerDefault(true)
        else
            onBackPressed()
    }

    private fun setListeners() {
        var publish: Publish
        val issue = intent.extras!!.getSerializable("issue") as Issue

        with(EventService.publisher) {
            // Only EventForceListSubject events pass. If a subject is showing, the list is rebuilt
            // at the event's jumpTo. If the list is showing, it is scrolled in place. Any other
            // state is ignored, and a stream error shows a toast.
            val eventSubscription = filter {
                it is EventForceListSubject
            }.map {
                it as EventForceListSubject
            }.subscribe({
                val frag = supportFragmentManager.findFragmentByTag("Frag");
                when (frag) {
                    is NeoFlipNDSubjectFragment -> {
                        setContainerDefault(false, it.jumpTo)
                    }
                    is NeoFlipNDSubjectListFragment -> {
                        frag.jumpTo = it.jumpTo
                        frag.scrollToPosition()
                    }
                }
            }, {
                Toast.makeText(this@NeoFlipNDSubjectActivity, "ocorreu um problema", Toast.LENGTH_LONG).show()
            })
            disposeEvents = { eventSubscription.dispose() }

        }


        onBackPressedDispatcher.addCallback(
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // The callback is disabled while checkBack runs, so its onBackPressed goes
                        // to the dispatcher's next handler instead of recursing into this one. It
                        // is re-enabled afterwards.
                        isEnabled = false
                        checkBack()
                        isEnabled = true
                    }
                })

        imgBack?.setOnClickListener {
            checkBack()
        }

        txtTitle?.let {
            // issue.data is used as epoch milliseconds for the title date.
            it.text = DateUtil.formatFullDate(Date(issue.data))
            // The whole date, shrunk to the toolbar's width as the edition reader's title is
            it.viewTreeObserver.addOnGlobalLayoutListener(TitleGlobalLayoutListener(it, it.text.toString(), this))
        }

        txtStatus?.text = getString(R.string.app_name)


        imgFavorite?.run {
            val datasourceReadonly = (application as MavenFlipApp).datasourceReadonly
            // The favorite key is publish.cd plus issue.ed. The icon is set from the stored state
            // at setup.
            publish = datasourceReadonly.getPublish(issue.idPublish)

            var favorite = datasourceReadonly.isFavorite(publish.cd, issue.ed)

            setImageDrawable(ContextCompat.getDrawable(this@NeoFlipNDSubjectActivity, if (!favorite) R.drawable.ic_neoflip_nd_star else R.drawable.ic_neoflip_nd_favorite_selected))

            setOnClickListener {
                // The state is read again on each click, so the toggle and the icon follow what is
                // stored rather than a cached flag.
                if (datasourceReadonly.isFavorite(publish.cd, issue.ed)) {
                    datasourceReadonly.deleteFavorite(publish.cd, issue.ed)
                    setImageDrawable(ContextCompat.getDrawable(this@NeoFlipNDSubjectActivity, R.drawable.ic_neoflip_nd_star))
                } else {
                    datasourceReadonly.insertFavorite(publish.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)

                    setImageDrawable(ContextCompat.getDrawable(this@NeoFlipNDSubjectActivity, R.drawable.ic_neoflip_nd_favorite_selected))
                }
            }
        }

        imgShare?.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"

            // The shared text is the otherMsg string, a space, then the issue's share link.
            val shareBody = (resources.getString(R.string.otherMsg)
                    + " "
                    + issue.linkshare)

            //  message you want to share
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(shareIntent, "Share using generico"))
        }

        imgEdition?.run {
            this.setOnClickListener {
                goEdition()
            }
        }

        imgLessSize?.run {
            this.setOnClickListener {
                // Lowers the offset by 2 only while it is above 0, for example from 6 to 4. The
                // new value goes to the first fragment, which is cast to the list type when it is
                // not a subject.
                if (sizePlus > 0) {
                    sizePlus -= 2

                    val fragment = supportFragmentManager.fragments[0]
                    if (fragment is NeoFlipNDSubjectFragment)
                        fragment.changeSize(sizePlus)
                    else
                        (fragment as NeoFlipNDSubjectListFragment).changeSize(sizePlus)
                }
            }
        }

        imgMoreSize?.run {
            this.setOnClickListener {
                val fragment = supportFragmentManager.fragments[0]
                // Raises the offset by 2 while it is below maxSizePlus, so 0 goes to 2, 4 and then
                // 6, and further clicks do nothing.
                if (sizePlus < maxSizePlus) {
                    sizePlus += 2
                    if (fragment is NeoFlipNDSubjectFragment)
                        fragment.changeSize(sizePlus)
                    else
                        (fragment as NeoFlipNDSubjectListFragment).changeSize(sizePlus)
                }
            }
        }
    }

    /**
     * Passes the edition id as "ed". When a subject fragment is showing and gives an index, that
     * index is added as "index" and also posted as EventSubjectToEdition.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing edition activity in the task forward
     * instead of starting another.
     */
    fun goEdition() {
        val extra = intent.extras
        if (extra != null) {
            val issue = extra.getSerializable("issue") as Issue
            val myIntent = Intent(this, NeoFlipNDEditionActivity::class.java)
            val bundle = Bundle()
            bundle.putString("ed", issue.ed)
            val fragment = supportFragmentManager.findFragmentByTag("Frag")
            if (fragment is NeoFlipNDSubjectFragment) {
                fragment.getIndexEdition()?.let {
                    bundle.putInt("index", it)
                    EventService.post(EventSubjectToEdition(it))
                }
            }
            myIntent.putExtras(bundle)
            myIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(myIntent)
        }
    }
}
