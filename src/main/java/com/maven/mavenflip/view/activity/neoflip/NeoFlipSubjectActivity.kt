/*
 * Shows the subjects of one issue, passed as a serialized "issue" extra, by swapping a list
 * fragment and a detail fragment in one container under the tag "Frag". onCreate binds the views,
 * wires the listeners, applies dark-mode colours and then loads the list fragment with the issue's
 * date, id and jump position. Events from EventService either rebuild the list at a jump position
 * or scroll the list already shown. The toolbar back icon and system back both return from detail
 * to the list before leaving the screen. Text size moves in steps of two and is pushed to
 * whichever fragment is current.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.util.eventservice.event.EventSubjectToEdition
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectListFragment

class NeoFlipSubjectActivity : AppCompatActivity() {

    private var imgBack: ImageView? = null
    private var imgEdition: ImageView? = null
    private var imgLessSize: ImageView? = null
    private var imgMoreSize: ImageView? = null
    private var imgShare: ImageView? = null
    private var txtTitle: TextView? = null
    private var txtStatus: TextView? = null
    private var imgDownload: ImageView? = null
    private var imgFavorite: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var layoutSubjectBar: ViewGroup? = null

    /**
     * Extra text size shared by both size buttons; starting at 0 and moving by 2, it stays within
     * 0, 2, 4 and 6.
     */
    var sizePlus = 0
    private val maxSizePlus: Int = 6

    /**
     * Dispose action for the event subscription made in setListeners; onDestroy runs it once and
     * clears it.
     */
    private var disposeSubscription: (() -> Unit)? = null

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
        imgDarkMode = findViewById(R.id.imgDarkMode)
        layoutSubjectBar = findViewById(R.id.layoutSubjectBar)
    }
    
    /**
     * loadObjects must run first, because setListeners and setDarkMode read the view fields and
     * skip any that are still null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_subject)
        loadObjects()
        setListeners()
        setDarkMode()
        setContainerDefault()
    }

    override fun onDestroy() {
        disposeSubscription?.invoke()
        disposeSubscription = null
        super.onDestroy()
    }

    /**
     * Also called again by the dark-mode toggle, so the icons, toolbar and subject bar follow the
     * newly chosen mode.
     */
    private fun setDarkMode()
    {
        val isDark = DarkModeUtil.isDarkMode(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        val composeList = listOf(imgBack, imgDarkMode, imgFavorite, imgShare, imgLessSize, imgMoreSize, imgEdition)

        DarkModeUtil.setDarkMode(this, composeList, null, null, toolbar, window.decorView as ViewGroup,
            null, null, listOf(R.id.layoutData))

        val colorBgToolbar = ContextCompat.getColor(
            this,
            if (isDark) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar
        )

        toolbar.background = ColorDrawable(colorBgToolbar)
        layoutSubjectBar?.background = ColorDrawable(colorBgToolbar)

    }

    /**
     * Replaces the container with a new list fragment built from the issue extra, and does nothing
     * if the intent has no extras. A given jumpTo wins over the "jumpTo" extra: jumpTo = 3 gives 3
     * even if the extra is 5, while null with no extra gives -1. checkBack passes isOnCreateMode =
     * true, which adds "fromDetail".
     */
    private fun setContainerDefault(isOnCreateMode : Boolean = false, jumpTo : Int? = null) {
        val bundle = intent.extras
        if (bundle != null)
        {
            val issue = bundle.getSerializable("issue") as Issue

            val dataSubject = Bundle()
            dataSubject.putLong("date", issue.data)
            dataSubject.putString("idEdition", issue.id)
            // run returns jumpTo itself when it is non-null, so the extra is only read when jumpTo
            // is null.
            val ii = jumpTo?.run { jumpTo } ?: bundle.getInt("jumpTo", -1)
            dataSubject.putInt("jumpTo", ii)

            val fragment = NeoFlipSubjectListFragment()

            if (isOnCreateMode)
                dataSubject.putBoolean("fromDetail", true)
            fragment.setArguments(dataSubject)

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragmentContent, fragment , "Frag")
            // Unlike commit, commitAllowingStateLoss does not throw when the activity state has
            // already been saved, so an event arriving late can still swap fragments.
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Uses the same container and "Frag" tag as the list, so tag lookups in the event handler and
     * goEdition find the new fragment too.
     */
    fun setContainer(fragment : Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentContent, fragment , "Frag")
        fragmentTransaction.commit()
    }

    /**
     * Takes the first fragment in the manager as the one on screen; leaving the detail view
     * rebuilds the list rather than closing the activity.
     */
    private fun checkBack() {
        val fragManager = supportFragmentManager
        if (fragManager.fragments[0] is NeoFlipSubjectFragment)
        {
            setContainerDefault(true)
        }
        else
        {
            onBackPressed()
        }

    }

    private fun setListeners()
    {
        val activity = this
        // Here the extras are required, while setContainerDefault and goEdition check them for
        // null; the issue read here is captured by every listener below.
        val bundle = intent.extras!!

        val issue = bundle.getSerializable("issue") as Issue

        // Only events that ask the subject list to be shown again
        val subscription = EventService.getPublisher()
            .filter { it is EventForceListSubject }
            .map { it as EventForceListSubject }
            .subscribe({ subject ->

                val fTag = supportFragmentManager.findFragmentByTag("Frag")

                // If the detail view is shown, the list is rebuilt at subject.jumpTo; if the list
                // is shown, only its position changes; any other fragment ignores the event.
                if ( fTag is NeoFlipSubjectFragment)
                {
                    setContainerDefault(false ,subject.jumpTo)
                }
                else if (fTag is NeoFlipSubjectListFragment)
                {
                    fTag.jumpTo = subject.jumpTo
                    fTag.scrollToPosition()
                }
            }
            ) {
                // Error branch of the subscription. The subscription is disposed with the
                // activity in onDestroy.
                Toast.makeText(activity, "ocorreu um problema", Toast.LENGTH_LONG).show()
            }
        // Keeps only a dispose closure, so onDestroy does not need to hold the subscription
        // object.
        disposeSubscription = { subscription.dispose() }

        // System back goes through the same checkBack path as the toolbar back icon.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabled only while checkBack runs, so a default back can leave; it is
                // enabled again afterwards for later back presses.
                isEnabled = false
                checkBack()
                isEnabled = true
            }
        })

        imgBack?.setOnClickListener {
            checkBack()
        }

        // The title is passed through TranslatorUtil only when the neoFlip flag is set and
        // translation is needed; otherwise the raw titulo is shown.
        txtTitle?.let {txtTitle ->
            if (resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded())
            {
                TranslatorUtil.translate(issue.titulo)
                {
                    txtTitle.setText(it)
                }
            }
            else
            {
                txtTitle.text = issue.titulo
            }
        }

        txtStatus?.text = getString(R.string.app_name)

        // The icon shows the mode a tap switches to: in dark mode it shows the bright icon. A
        // click flips the stored mode, swaps the icon and reapplies the colours.
        imgDarkMode?.let {imgDarkMode ->
            imgDarkMode.setImageResource(if (DarkModeUtil.isDarkMode(activity)) R.drawable.ic_neoflip_harpers_bright else R.drawable.ic_neoflip_harpers_moon )
            imgDarkMode.setOnClickListener {
                val darkMode = DarkModeUtil.isDarkMode(activity)
                DarkModeUtil.setDarkMode(activity, !darkMode)
                imgDarkMode.setImageResource(if (!darkMode) R.drawable.ic_neoflip_harpers_bright else R.drawable.ic_neoflip_harpers_moon )
                setDarkMode()
            }
        }

        // Favourites are keyed by the publish's cd and the issue's ed. Each click reads the stored
        // state again, so the toggle follows the data rather than the icon shown.
        imgFavorite?.let {imgFavorite ->

            val datasourceReadonly =
                (application as MavenFlipApp).datasourceReadonly
            val publish = datasourceReadonly.getPublish(issue.idPublish)
            val isFavorite = datasourceReadonly.isFavorite(publish.cd, issue.ed)

            imgFavorite.setImageDrawable(ContextCompat.getDrawable(this, if (isFavorite) R.drawable.ic_neoflip_nd_favorite_selected else R.drawable.ic_neoflip_nd_star)
            )
            imgFavorite.setOnClickListener {
                if (datasourceReadonly.isFavorite(publish.cd, issue.ed)) {
                    datasourceReadonly.deleteFavorite(publish.cd, issue.ed)

                    imgFavorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_neoflip_nd_star))

                } else {
                    // Stores the cover, date and title with the favourite.
                    datasourceReadonly.insertFavorite(publish.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                    imgFavorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_neoflip_nd_favorite_selected))
                }
            }
        }
        // Shares plain text made of R.string.otherMsg followed by the issue's share link.
        imgShare?.setOnClickListener {
            val myIntent = Intent(Intent.ACTION_SEND)
            myIntent.type = "text/plain"

            val shareMessage = "${resources.getString(R.string.otherMsg)} ${issue.linkshare}"
            myIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(myIntent, "Share using generico"))


        }
        imgEdition?.setOnClickListener {
            goEdition()
        }

        // Lowers the size only above 0: 2 becomes 0, and further clicks do nothing. Any fragment
        // that is not the detail view is treated as the list.
        imgLessSize?.setOnClickListener {
                if (sizePlus > 0)
                {
                    sizePlus -= 2
                    val fFrag = supportFragmentManager.fragments[0]
                    if (fFrag is NeoFlipSubjectFragment)
                        fFrag.changeSize(sizePlus)
                    else
                        (fFrag as NeoFlipSubjectListFragment).changeSize(sizePlus)
                }
        }

        // Raises the size only below maxSizePlus: 4 becomes 6, and then clicks stop changing it.
        imgMoreSize?.setOnClickListener {
            val fFrag = supportFragmentManager.fragments[0]

            if (sizePlus < maxSizePlus)
            {
                sizePlus += 2

                if (fFrag is NeoFlipSubjectFragment)
                    fFrag.changeSize(sizePlus)
                else
                    (fFrag as NeoFlipSubjectListFragment).changeSize(sizePlus)

            }
        }

    }

    /**
     * Opens the edition screen with the issue's ed. When the detail view reports an index, that
     * index is also passed and posted as EventSubjectToEdition. REORDER_TO_FRONT brings an
     * existing edition screen to the front instead of stacking a new one.
     */
    fun goEdition() {
        val bundle = intent.extras
        if (bundle != null) {
            val issue = bundle.getSerializable("issue") as Issue
            val intent = Intent(this, NeoFlipHarpersEditionActivity::class.java)
            val bundleIntent = Bundle()
            bundleIntent.putString("ed", issue.ed)

            val fTag = supportFragmentManager.findFragmentByTag("Frag")
            if (fTag is NeoFlipSubjectFragment)
            {
                val index = fTag.getIndexEdition()
                index?.let {
                    bundleIntent.putInt("index", it)
                    EventService.post(EventSubjectToEdition(it))
                }
            }

            intent.putExtras(bundleIntent)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
        }
    }

}
