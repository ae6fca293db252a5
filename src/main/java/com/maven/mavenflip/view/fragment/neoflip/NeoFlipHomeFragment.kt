/*
 * Builds the home screen for the list of publishes returned by the app datasource. The first
 * publish's first issue becomes a cover card with open, favorite, download and share controls.
 * Below it sit a row of that publish's other issues, the book index, special-edition events,
 * YouTube and Spotify media, news, and one issue row for each further publish. onCreateView binds
 * the views, onViewCreated runs setup, and EventUpdatedCompleted runs setup again. Between
 * onResume and onPause the fragment is registered on EventBus, so download-progress events reach
 * either the cover controls or the one row handed over through setDownloadStatus.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.FacebookSdk
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.IDownloaderController
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.TranslatorUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventChangeLanguage
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeBookAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipSpotifyAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipYoutubeAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.mavenflip.viewmodel.LibraryViewModel
import com.maven.mavenflip.viewmodel.NeoFlipMediaViewModel
import com.maven.mavenflip.viewmodel.NewsViewModel
import com.maven.noticias.model.News
import io.reactivex.rxjava3.disposables.Disposable

import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Data comes from the MavenFlipApp datasources and from view models observed with
 * viewLifecycleOwner. Downloads go through the app's downloader controller, cast to PdfController.
 * The hosting activity must be a NeoFlipMainActivity, because many methods cast requireActivity()
 * to it.
 */
class NeoFlipHomeFragment : Fragment() {
  private var btnOpen: Button? = null
  private var layoutMain: ViewGroup? = null
  private var txtHomeLastEditionTitleMagazine: TextView? = null
  private var txtHomeLastEditionTitleEdition: TextView? = null
  private var txtHomeLastEditionTitleEditionNumber: TextView? = null
  private var txtLastEditionMagazineDescription: TextView? = null
  private var txtSeeMore: TextView? = null
  private var txtSeeMoreNews: TextView? = null
  private var recyclerLastEditions: RecyclerView? = null
  private var recyclerNews: RecyclerView? = null
  private var imgCover: ImageView? = null
  private var progressBar: ViewGroup? = null
  private var layoutDownload: ViewGroup? = null
  private var progressDownload: CircularProgressIndicator? = null
  private var layoutBook: ViewGroup? = null
  private var txtTitleBook: TextView? = null
  private var recyclerBook: RecyclerView? = null
  private var viewLineBook: View? = null
  /**
   * Internal rather than private, so code in the same module can reach the special-editions block.
   */
  internal var layoutSpecialEditions: ViewGroup? = null
  private var layoutYoutube: ViewGroup? = null
  private var txtTitleYoutube: TextView? = null
  private var txtSeeMoreYoutube: TextView? = null
  private var recyclerYoutube: RecyclerView? = null
  private var imgYoutube: ImageView? = null
  private var layoutSpotify: ViewGroup? = null
  private var txtTitleSpotify: TextView? = null
  private var txtSeeMoreSpotify: TextView? = null
  private var recyclerSpotify: RecyclerView? = null
  private var txtTitleSpecialEditions: TextView? = null
  internal var txtSeeMoreSpecialEditions: TextView? = null
  internal var recyclerSpecialEditions: RecyclerView? = null
  private var viewLineSpecialEditions: View? = null
  private var txtNoNews: TextView? = null
  private var btnCoverDownload: ImageButton? = null
  private var btnCoverFavorite: ImageButton? = null
  private var btnCoverShare: ImageButton? = null
  private var imgDownloadCancel: ImageView? = null
  /**
   * The first issue of the first publish, set by setup. Click listeners and the download event
   * handler read it with !!, so they depend on setup having found at least one issue.
   */
  private var modelCover: Issue? = null
  /**
   * Separator lines that setDarkMode re-tints. It is recreated on every setup run, then filled
   * with the book separator and one line per extra publish row.
   */
  private var listLine: ArrayList<View>? = null
  /**
   * imgTemp, layoutTemp, progressTemp and adapterTemp describe the most recent row download
   * started through setDownloadStatus. Only one row is tracked at a time, so starting a second
   * download replaces the first row's views.
   */
  private var imgTemp:ImageView? = null
  private var layoutTemp:ViewGroup? = null
  private var progressTemp:CircularProgressIndicator? = null
  private var progressInner:ProgressBar? = null
  private var adapterTemp:NeoFlipHarpersHorizontalAdapter? = null
  private var txtMessage:TextView? = null
  /**
   * Created once in setup and disposed in onDestroy, so repeated setup calls do not stack
   * subscriptions.
   */
  private var languageSubscription: Disposable? = null

  /**
   * Caches every view that later code touches. findViewById gives null for an id the layout lacks,
   * which is why each field is nullable and checked before use.
   */
  private fun setObjects(view: View) {
    txtHomeLastEditionTitleMagazine = view.findViewById(R.id.txtLastEditionTitleMagazine)
    txtHomeLastEditionTitleEdition = view.findViewById(R.id.txtLastEditionTitleEdition)
    txtHomeLastEditionTitleEditionNumber = view.findViewById(R.id.txtLastEditionTitleEditionNumber)
    txtLastEditionMagazineDescription = view.findViewById(R.id.txtLastEditionMagazineDescription)
    btnOpen = view.findViewById(R.id.btnOpen)
    recyclerLastEditions = view.findViewById(R.id.recyclerLastEditions)
    recyclerNews = view.findViewById(R.id.recyclerNews)
    layoutMain = view.findViewById(R.id.layoutMain)
    txtSeeMore = view.findViewById(R.id.txtSeeMore)
    imgCover = view.findViewById(R.id.imgCover)
    txtSeeMoreNews = view.findViewById(R.id.txtSeeMoreNews)
    progressBar = view.findViewById(R.id.progressBar)
    layoutDownload = view.findViewById(R.id.layoutDownload)
    // The cover's circular progress indicator has the layout id progress, not a name matching the
    // field.
    progressDownload = view.findViewById(R.id.progress)
    layoutBook = view.findViewById(R.id.layoutBook)
    txtTitleBook = view.findViewById(R.id.txtTitleBook)
    recyclerBook = view.findViewById(R.id.recyclerBook)
    viewLineBook = view.findViewById(R.id.viewLineBook)
    layoutSpecialEditions = view.findViewById(R.id.layoutSpecialEditions)
    txtTitleSpecialEditions = view.findViewById(R.id.txtTitleSpecialEditions)
    txtSeeMoreSpecialEditions = view.findViewById(R.id.txtSeeMoreSpecialEditions)
    recyclerSpecialEditions = view.findViewById(R.id.recyclerSpecialEditions)
    viewLineSpecialEditions = view.findViewById(R.id.viewLineSpecialEditions)
    btnCoverDownload = view.findViewById(R.id.btnCoverDownload)
    btnCoverFavorite = view.findViewById(R.id.btnCoverFavorite)
    btnCoverShare = view.findViewById(R.id.btnCoverShare)
    txtNoNews = view.findViewById(R.id.txtNoNews)
    imgDownloadCancel = view.findViewById(R.id.imgDownloadCancel)
    layoutYoutube = view.findViewById(R.id.layoutYoutube)
    txtTitleYoutube = view.findViewById(R.id.txtTitleYoutube)
    txtSeeMoreYoutube = view.findViewById(R.id.txtSeeMoreYoutube)
    recyclerYoutube = view.findViewById(R.id.recyclerYoutube)
    imgYoutube = view.findViewById(R.id.imgYoutube)
    layoutSpotify = view.findViewById(R.id.layoutSpotify)
    txtTitleSpotify = view.findViewById(R.id.txtTitleSpotify)
    txtSeeMoreSpotify = view.findViewById(R.id.txtSeeMoreSpotify)
    recyclerSpotify = view.findViewById(R.id.recyclerSpotify)
    progressInner = view.findViewById(R.id.progressInner)
    txtMessage = view.findViewById(R.id.txtMessage)
  }

  /**
   * Disposes the language subscription so a new instance starts clean, then clears the cached
   * views. modelCover, listLine and the temp row fields are left as they are.
   */
  override fun onDestroy() {
    super.onDestroy()
    languageSubscription?.dispose()
    languageSubscription = null
    txtNoNews = null
    txtSeeMore = null
    layoutMain = null
    recyclerLastEditions = null
    recyclerNews = null
    txtHomeLastEditionTitleMagazine = null
    txtHomeLastEditionTitleEdition = null
    txtHomeLastEditionTitleEditionNumber = null
    txtLastEditionMagazineDescription = null
    btnOpen = null
    imgCover = null
    txtSeeMoreNews = null
    progressBar = null
    layoutDownload = null
    progressDownload = null
    layoutBook = null
    txtTitleBook = null
    recyclerBook = null
    viewLineBook = null
    layoutSpecialEditions = null
    txtTitleSpecialEditions = null
    txtSeeMoreSpecialEditions = null
    recyclerSpecialEditions = null
    viewLineSpecialEditions = null
    btnCoverDownload = null
    btnCoverFavorite = null
    btnCoverShare = null
    imgDownloadCancel = null
    layoutYoutube = null
    txtTitleYoutube = null
    txtSeeMoreYoutube = null
    recyclerYoutube = null
    imgYoutube = null
    layoutSpotify = null
    txtTitleSpotify = null
    txtSeeMoreSpotify = null
    recyclerSpotify = null
    progressInner = null
    txtMessage = null
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    val view = inflater.inflate(R.layout.fragment_neo_flip_home, container, false)
    setObjects(view)
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Both calls observe LiveData with viewLifecycleOwner, which only exists once the view has
    // been created. That is why they run here and not in onCreate.
    setup()
    showSpecialEditions()
  }

  override fun onPause() {
    super.onPause()
    // Pairs with the register call in onResume. Events posted while paused are not delivered;
    // sticky ones arrive on the next resume.
    EventBus.getDefault().unregister(this)
  }


  override fun onResume() {
    // Registering with sticky subscribers means the last posted EventUpdatedCompleted and
    // EventDownloadUpdated are redelivered immediately on every resume.
    EventBus.getDefault().register(this)
    val mainActivity: NeoFlipMainActivity =
      requireActivity() as NeoFlipMainActivity
    // Requires the host to be NeoFlipMainActivity; any other host throws ClassCastException here.
    mainActivity.hideShowRightButtons(true)
    mainActivity.setBottomLineToolbar(true)
    super.onResume()
  }

  /**
   * Sticky, so each resume after an update reruns setup. The view check skips delivery when no
   * view exists, because setup needs views and viewLifecycleOwner. setup can run repeatedly
   * because removeDynamicViews drops the rows it added before.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  fun onEvent(event: EventUpdatedCompleted?) {
    if (view == null) return
    setup()
  }

  /**
   * Routes progress to one of two targets. If the event's ed matches the cover, the cover
   * indicator or button is updated. Otherwise the event goes to the row registered by
   * setDownloadStatus, whose progress view is tagged with that row's ed. Events for any other
   * issue are ignored.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  fun onEvent(event: EventDownloadUpdated?) {
    if (event == null) return
    // A percent of 100 marks a finished download, the same value the datasource's downloadStatus
    // uses for a complete issue.
    if (event.percent == 100) {
      if (modelCover != null && event.ed == modelCover!!.ed) {
        // For the cover, setDownload reads the stored status, swaps in the remove-edition icon,
        // hides the progress layout and shows the button again.
        setDownload(event.ed)
        return
      }
      // For a row, only the tracked row is touched. Example: the tracked row has tag "A" and the
      // event is for "B", so the method returns without changing anything.
      if (progressTemp == null || progressTemp!!.tag as String != event.ed) return
      if (imgTemp != null){
        imgTemp!!.visibility = View.VISIBLE
        imgTemp!!.setImageDrawable(
          ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_neoflip_harpers_remove_edition
          )
        )
      }

      // Hides the row's progress overlay and shows the row icon, now switched to remove-edition.
      if (layoutTemp != null) layoutTemp!!.visibility = View.GONE
      val app = requireActivity().applicationContext as MavenFlipApp
      // Gives the adapter the fresh download list so it treats this issue as downloaded from now
      // on.
      if (adapterTemp != null) adapterTemp!!.lstDownload = app.datasourceReadonly.allIssueDownloads
    } else {
      // A partial event for the cover only moves the cover indicator. For example, percent 40 sets
      // the cover progress to 40.
      if (modelCover != null && event.ed == modelCover!!.ed) {
        if (progressDownload != null) progressDownload!!.progress = event.percent
        return
      }
      // The tag is checked for null first, because only setDownloadStatus sets it.
      if (progressTemp != null && progressTemp!!.tag != null) {
        if (progressTemp!!.tag as String == event.ed) {
          progressTemp!!.progress = event.percent
        }
      }
    }
  }

  /**
   * Fills a horizontal RecyclerView with issues of the publish cd. It reads favorites and
   * downloaded issues once, for the adapter's initial state. The adapter callbacks are, in order:
   * open an issue, toggle a favorite, download or delete, begin tracking a row's progress, and
   * cancel a download. The trailing lambda is empty.
   */
  internal fun createBlock(recycler: RecyclerView, arrayList: ArrayList<Issue>, cd: String) {
    val app = requireActivity().applicationContext as MavenFlipApp
    val favorites: ArrayList<Favorite> = app.datasourceReadonly.getFavorites(true)
    val allIssueDownloads: ArrayList<Issue> = app.datasourceReadonly.allIssueDownloads
    val adapter = NeoFlipHarpersHorizontalAdapter(
      arrayList,
      favorites,
      allIssueDownloads,
      {
        // Access rule shared with the cover: a logged-in user always opens the issue. A guest
        // opens it only if isFree, and otherwise is sent to login.
        val application = requireActivity().application as MavenFlipApp
        if (application.isLogin) {
          goToEdition(cd, it.ed)
        } else {
          if (isFree(it)) {
            goToEdition(cd, it.ed)
          } else {
            openLogin(null, null)
          }
        }
      },
      { issue, isFavorite ->
        val i = app.datasourceReadonly.getIssueByEd(issue.ed)
        // The favorite is keyed by the publish stored for the issue in the database, not by the cd
        // passed to createBlock.
        val publish = app.datasourceReadonly.getPublish(i.idPublish!!)
        if (!isFavorite) {
          app.datasourceWrite.insertFavorite(
            publish.cd,
            issue.ed,
            -1,
            issue.capaedicao,
            issue.data,
            issue.titulo
          )
        } else {
          app.datasourceReadonly.deleteFavorite(
            publish.cd,
            issue.ed
          )
        }
        (recycler.adapter as NeoFlipHarpersHorizontalAdapter).lstFavorite =
          app.datasourceReadonly.getFavorites(
            true
          )
        // Returning true tells the adapter the toggle was handled.
        true
      },
      { issue, img, lay ->
        val issueDb = app.datasourceReadonly.getIssueByEd(issue.ed)
        val downloaderController: IDownloaderController? = app.downloaderController
        // The app's downloader controller must be a PdfController; any other type throws here.
        val pdf: PdfController = downloaderController as PdfController
        // Any status below 100 counts as not downloaded, so the tap queues a download. A status of
        // 100 means the tap removes the edition.
        if (issueDb.downloadStatus < 100) { //download
          // Only one download runs at a time. If another is active, a long toast is shown and the
          // row is redrawn so its icon matches the adapter state again.
          if (pdf.hasDownload()) {
            Toast.makeText(
              requireContext(),
              "Aguarde o download em andamento",
              Toast.LENGTH_LONG
            ).show()
            recycler.adapter?.notifyDataSetChanged()
            return@NeoFlipHarpersHorizontalAdapter true
          }
          // Downloads are queued by the issue's database id. Progress then comes back through
          // EventDownloadUpdated.
          pdf.addIssueForDownload(issueDb.dbId)
          return@NeoFlipHarpersHorizontalAdapter true
        } else {
          (recycler.adapter as NeoFlipHarpersHorizontalAdapter?)?.let { deleteEdition(issue, img, it) }
          return@NeoFlipHarpersHorizontalAdapter true
        }
      },
      { issue, imgDownload, layoutDownload, progress ->
        (recycler.adapter as NeoFlipHarpersHorizontalAdapter?)?.let {
          // Saves this row's views as the target of later progress events.
          setDownloadStatus(issue, imgDownload, layoutDownload, progress, it)
        }
      },
      { issue, imgDownload, layoutDownload ->
        cancelDownload(issue, imgDownload, layoutDownload)
      }
    ) {

    }
    recycler.adapter = adapter
    // The block scrolls horizontally and is laid out left to right.
    recycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
  }

  /**
   * Shows the first publish's library events as one block of special editions. Every event's
   * issues are joined into a single list, and the block is hidden when the result is empty.
   * allPublish[0] throws if no publish is stored.
   */
  private fun showSpecialEditions() {
    val app = requireActivity().applicationContext as MavenFlipApp
    val publishChosen: Publish = app.datasourceReadonly.allPublish[0]
    val libraryViewModel = ViewModelProvider.AndroidViewModelFactory
      .getInstance(requireActivity().application).create(LibraryViewModel::class.java)
    libraryViewModel.getLibraryEvent(publishChosen.cd).observe(
      viewLifecycleOwner
    ) { listEvents: List<LibraryEventItem> ->
      if (listEvents.isNotEmpty()) {

        var arrayResponses = ArrayList<Issue>()
        val mutex = Mutex(true)
        var countEvents = -1
        var currentEvent = false

        // Gathers the issues of every event off the main thread, then fills the special editions block
        GlobalScope.launch {
          // Issues are appended in event order. For example, events holding 3 and 2 issues give
          // one list of 5: the first event's 3, then the second's 2.
          for (event in listEvents) {
            countEvents++
            currentEvent = true
            arrayResponses.addAll(event.issues)
            currentEvent = false
          }
          mutex.unlock()
          // Switches back to the main thread, because createBlock and the visibility change touch
          // views.
          withContext(Dispatchers.Main) {
            if (arrayResponses.isEmpty()) {
              layoutSpecialEditions?.visibility = View.GONE
            } else if (recyclerSpecialEditions != null) {
              // The adapter is built only if the special editions recycler was found in the
              // layout.
              createBlock(recyclerSpecialEditions!!, arrayResponses, publishChosen.cd)
            }
          }
        }
      } else {
        // With no events at all, the special editions section is hidden.
        if (layoutSpecialEditions != null) layoutSpecialEditions!!.visibility = View.GONE
      }
    }
  }

  /**
   * Gives a view a rounded rectangle background with a one-pixel border. The corner radius and
   * stroke width are in pixels, not dp.
   */
  private fun setBack(obj: View, colorBack: Int, colorStroke: Int, corner: Float) {
    val gradientDrawable = GradientDrawable()
    gradientDrawable.setColor(colorBack)
    gradientDrawable.cornerRadius = corner
    gradientDrawable.setStroke(1, colorStroke)
    obj.background = gradientDrawable
  }

  /**
   * Fills every section of the screen for the first publish, then adds one row per further
   * publish. It rebinds listeners and observers each time it runs, and it shows the spinner until
   * the news observer hides it. It throws if the datasource holds no publish.
   */
  private fun setup() {
    val app = requireActivity().applicationContext as MavenFlipApp
    val listPublish: ArrayList<Publish> = app.datasourceReadonly.allPublish
    // Index 0 is the main publish of the home screen; the loop near the end handles indexes 1 and
    // up.
    val publishChosen: Publish = listPublish[0]
    if (TranslatorUtil.isTranslatorNeeded()) {
      // Prepares translation when it is needed. When the callback reports success, the news list
      // is redrawn so its items can show translated text.
      TranslatorUtil.downloadIfNeeded({
        if (it) recyclerNews?.adapter?.notifyDataSetChanged()
      })
    }
    // The language subscription is made once until the fragment is destroyed; it redraws the
    // news list.
    if (languageSubscription == null) languageSubscription = EventService.getPublisher()
      .filter { event: Any? -> event is EventChangeLanguage }
      .map { event: Any? -> event as EventChangeLanguage }
      .subscribe { event: EventChangeLanguage? ->
        recyclerNews?.adapter?.notifyDataSetChanged()
      }
    // The overlay spinner is raised above the other views and stays visible until the news
    // observer at the end hides it.
    if (progressBar != null) {
      progressBar!!.visibility = View.VISIBLE
      progressBar!!.bringToFront()
    }
    val listIssue: ArrayList<Issue> = app.datasourceReadonly.getAllIssue(publishChosen.cd)
    if (listIssue.size > 0) {
      // The cover is whatever issue the datasource returns first for the main publish. The rest of
      // the list fills the issue row further down.
      modelCover = listIssue[0]

      // region Last edition

      if (imgCover != null) {
        // Cover taps follow the same rule as the Open button: guests may only open free issues,
        // and everything else sends them to login.
        imgCover!!.setOnClickListener {
          val application = requireActivity().application as MavenFlipApp
          if (!application.isLogin) {
            if (!isFree(modelCover!!)) {
              openLogin(null, null)
              return@setOnClickListener
            }
          }
          goToEdition(publishChosen.cd, modelCover!!.ed)
        }
        // Loads the cover image URL as a bitmap into the cover view.
        Glide.with(requireContext())
          .asBitmap()
          .load(modelCover!!.capaedicao)
          .into(imgCover!!)
      }

      if (TranslatorUtil.isTranslatorNeeded()) {
        // Translation runs asynchronously, so each result is written when its callback fires. The
        // null checks cover a view that was cleared before then.
        TranslatorUtil.translate(publishChosen.sobre) {
          if (txtLastEditionMagazineDescription != null) txtLastEditionMagazineDescription!!.text =
            it
        }
        // The issue date is stored as epoch milliseconds. It is formatted as month and year first,
        // and then translated.
        TranslatorUtil.translate(
          DateUtil.formatMonthExtendedYear(
            Date(
              modelCover!!.data
            )
          )
        ) {
          if (txtHomeLastEditionTitleEdition != null) txtHomeLastEditionTitleEdition!!.text =
            it
        }
      } else {
        if (txtLastEditionMagazineDescription != null) txtLastEditionMagazineDescription!!.text =
          publishChosen.sobre
        if (txtHomeLastEditionTitleEdition != null) txtHomeLastEditionTitleEdition!!.text =
          DateUtil.formatMonthExtendedYear(
            Date(
              modelCover!!.data
            )
          )
      }

      if (txtHomeLastEditionTitleMagazine != null) txtHomeLastEditionTitleMagazine!!.text =
        publishChosen.titulo?.let { it } ?: ""
      if (txtHomeLastEditionTitleEditionNumber != null) txtHomeLastEditionTitleEditionNumber!!.text =
        getString(R.string.neoflip_number_symbol) + ": " + modelCover!!.numero

      /**
       * NeoFlip ND
       */
      if (btnCoverFavorite != null) {
        // Reads the current favorite state from the database and flips it. The icon then shows the
        // new state: removing a favorite shows the plain star, and adding one shows the selected
        // icon with a fixed tint.
        btnCoverFavorite!!.setOnClickListener {
          val issueDb = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)
          val pub = app.datasourceReadonly.getPublish(issueDb.idPublish!!)
          val isFavorite:Boolean = app.datasourceReadonly.isFavorite(pub.cd,issueDb.ed)
          if (isFavorite) {
            app.datasourceReadonly.deleteFavorite(pub.cd, issueDb.ed,-1)
          } else {
            app.datasourceReadonly.insertFavorite(pub.cd, issueDb.ed, -1, issueDb.capaedicao,issueDb.data,issueDb.titulo);
          }
          val resource: Drawable? = ContextCompat.getDrawable(
            requireContext(),
            (if (isFavorite) R.drawable.ic_neoflip_nd_star else R.drawable.ic_neoflip_nd_favorite_selected)
          )
          if (!isFavorite){
            DrawableCompat.setTint(resource!!, Color.parseColor("#c1c334"))
          }
          btnCoverFavorite!!.setImageDrawable(resource)
        }
        val item = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)
        val pub = app.datasourceReadonly.getPublish(item.idPublish!!)
        // This value is the negation of the stored state. A true value means the cover is not a
        // favorite, so the plain star is shown; false means it is a favorite, so the tinted
        // selected icon is shown.
        val isFavorite = !app.datasourceReadonly.isFavorite(pub.cd, item.ed)
        val resource: Drawable? = ContextCompat.getDrawable(
          requireContext(),
          (if (isFavorite) R.drawable.ic_neoflip_nd_star else R.drawable.ic_neoflip_nd_favorite_selected)
        )
        if (!isFavorite){
          DrawableCompat.setTint(resource!!, Color.parseColor("#c1c334"))
        }
        btnCoverFavorite!!.setImageDrawable(resource)
      }
      /**
       * Neoflip
       */
      if (layoutDownload!=null) {
        // While a download is running, tapping the progress area cancels it, hides the area, and
        // resets the button through setDownload.
        layoutDownload!!.setOnClickListener {
          val downloaderController:IDownloaderController? =
            app.downloaderController
          val pdf:PdfController = downloaderController as PdfController
          pdf.cancelDownloadIssue(modelCover!!.dbId)
          layoutDownload!!.visibility = View.GONE
          setDownload(modelCover!!.ed)
        }
      }

      if (btnCoverDownload != null) {
        // Sets the starting icon from the stored download status.
        setDownload(modelCover!!.ed)
        btnCoverDownload!!.setOnClickListener{
          val downloaderController:IDownloaderController? =
            app.downloaderController
          val pdf:PdfController = downloaderController as PdfController
          val issueDb = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)
          // A complete issue (status 100) goes to the delete confirmation. Any other status starts
          // a download: the progress area appears at 0 and the button is hidden.
          if (issueDb.downloadStatus == 100){
            deleteEdition(issueDb,btnCoverDownload!!, null)
          } else {
            if (layoutDownload!=null) layoutDownload!!.visibility = View.VISIBLE
            if (progressDownload!=null) progressDownload!!.progress = 0
            pdf.addIssueForDownload(modelCover!!.dbId)
            btnCoverDownload?.visibility = View.GONE
          }
          // For a download that has just started, the stored status is still below 100.
          // setDownload therefore sets the download icon but leaves the button hidden, until a
          // 100% event makes it visible with the remove icon.
          setDownload(modelCover!!.ed)
        }
      }

      if(btnCoverShare != null){
        btnCoverShare!!.setOnClickListener {
          // The shared text is the otherMsg string, a space, and the issue's share link, sent as
          // plain text through the system chooser.
          val shareBody = modelCover!!.linkshare
          val sharingIntent = Intent(Intent.ACTION_SEND)
          sharingIntent.type = "text/plain"
          sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            resources.getString(R.string.otherMsg) + " " + shareBody
          )
          startActivity(Intent.createChooser(sharingIntent, "Share using generico"))
        }
      }


      if (txtSeeMore != null) {
        txtSeeMore!!.setOnClickListener { v: View? ->
          showSeeMore()
        }
      }

      if (txtSeeMoreNews != null) {
        txtSeeMoreNews!!.setOnClickListener { view: View? ->
          showSeeMoreNews()
        }
      }

      if (btnOpen!=null) {
        // Same login and free-access rule as the cover tap.
        btnOpen!!.setOnClickListener {
          if (!app.isLogin) {
            if (!isFree(modelCover!!))  {
              openLogin(null, null)
              return@setOnClickListener
            }
          }
          goToEdition(publishChosen.cd, modelCover!!.ed)
        }
      }

      //endregion

      //Book
      ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        .create(IssueViewModel::class.java).getPages(publishChosen.cd, modelCover!!.ed)
        .observe(
        viewLifecycleOwner
        ) { issue ->
          if (issue != null) {
            // Shows the book index of the cover issue when it has index entries; otherwise the
            // book section is hidden.
            if (issue.indexes.size > 0) {
              val adapter = NeoFlipHomeBookAdapter(
                issue.indexes,
                issue.pages,
                {
                  // Opening a page follows the access rule, then opens the cover edition at the
                  // tapped page id.
                  if (app.isLogin == false && !isFree(issue)) {
                    openLogin(null, null)
                    return@NeoFlipHomeBookAdapter
                  }
                  goToEdition(publishChosen.cd, modelCover!!.ed, it.pageId)
                })
              if (recyclerBook != null) {
                recyclerBook!!.adapter = adapter
                recyclerBook!!.layoutManager =
                  LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
              }
            } else {
              if (layoutBook != null) layoutBook!!.visibility = View.GONE
            }
          }
        }

      //region List editions
      listIssue.removeAt(0)
      // With the cover removed, the row takes up to six issues. See-more is shown only when seven
      // or more remain. For example, 10 remaining shows 6 with see-more visible, and 6 remaining
      // shows all 6 with see-more hidden.
      val listLastEditions = listIssue.subList(0, if (listIssue.size > 6) 6 else listIssue.size)
      if (listIssue.size < 7 && txtSeeMore != null) {
        txtSeeMore!!.visibility = View.GONE
      }
      // The subList is copied into a new ArrayList, because subList is a view of listIssue and
      // createBlock expects an ArrayList.
      if (recyclerLastEditions != null) createBlock(
        recyclerLastEditions!!,
        java.util.ArrayList(listLastEditions),
        publishChosen.cd
      )
      //endregion
    }

    // Reset here, so lines from earlier setup runs are no longer re-tinted.
    listLine = ArrayList()
    val mediaViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
      .create(NeoFlipMediaViewModel::class.java)
    //region Video
    mediaViewModel
      .getMediaList(publishChosen.cd, getString(R.string.neoFlipUrlYoutube)).observe(
      viewLifecycleOwner
      ) { list: List<NeoFlipMedia>? ->
        if (list != null && list.isNotEmpty()) {
          // Shows at most five videos in the list. See-more appears only when there are more than
          // five. The full list is passed to the detail screen as listMore.
          val listEditions = if (list.size > 5) list.subList(0,5) else list
          val adapter = NeoFlipYoutubeAdapter(listEditions, {
            val fragment = NeoFlipYoutubeFragment()
            val mainActivity: NeoFlipMainActivity = requireActivity() as NeoFlipMainActivity
            fragment.model = it
            // The detail fragment is given this fragment as fragmentBack.
            fragment.fragmentBack = this
            fragment.listMore = list
            mainActivity.showFragment(fragment, false)
            mainActivity.setNavigationBack()
          })
          if (txtSeeMoreYoutube != null) {
            txtSeeMoreYoutube!!.visibility = if (list.size>5) View.VISIBLE else View.GONE
            txtSeeMoreYoutube!!.setOnClickListener { openMedia(publishChosen.cd, NeoFlipListMediaFragment.NeoFlipMediaType.Youtube) }
          }
          if (recyclerYoutube != null) {
            recyclerYoutube!!.adapter = adapter
            recyclerYoutube!!.layoutManager =
              LinearLayoutManager(requireContext())
          }
        } else {
          if (layoutYoutube != null) layoutYoutube!!.visibility = View.GONE
        }
      }
    //endregion

    //region Spotify
    mediaViewModel
      .getMediaList(publishChosen.cd, getString(R.string.neoFlipUrlSpotify)).observe(
      viewLifecycleOwner
      ) { list: List<NeoFlipMedia>? ->
        if (list != null && list.isNotEmpty()) {
          // Shows at most three Spotify items. See-more appears only when there are more than
          // three.
          val listEditions = if (list.size > 3) list.subList(0,3) else list
          val adapter = NeoFlipSpotifyAdapter(
            listEditions,
            {
              val fragment = NeoFlipSpotifyFragment()
              val mainActivity: NeoFlipMainActivity = requireActivity() as NeoFlipMainActivity
              fragment.mediaModel = it
              fragment.fragmentBack = this
              mainActivity.showFragment(fragment, false)
              mainActivity.setNavigationBack()
            },
            {
              // Shares the item's URL with the otherMsg prefix, in the same format as the cover
              // share.
              val sharingIntent = Intent(Intent.ACTION_SEND)
              sharingIntent.type = "text/plain"
              sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                resources.getString(R.string.otherMsg) + " " + it.url
              )
              startActivity(Intent.createChooser(sharingIntent, "Share using generico"))
            }
          )
          if (txtSeeMoreSpotify != null) {
            txtSeeMoreSpotify!!.visibility = if (list.size>3) View.VISIBLE else View.GONE
            txtSeeMoreSpotify!!.setOnClickListener { openMedia(publishChosen.cd, NeoFlipListMediaFragment.NeoFlipMediaType.Spotify) }
          }
          if (recyclerSpotify != null) {
            recyclerSpotify!!.adapter = adapter
            recyclerSpotify!!.layoutManager =
              LinearLayoutManager(requireContext())
          }
        } else {
          if (layoutSpotify != null) layoutSpotify!!.visibility = View.GONE
        }
      }
    //endregion

    //region News

    ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
      .create(NewsViewModel::class.java).getListNews(1).observe(
      viewLifecycleOwner
      ) { listNews: List<News>? ->
        if (listNews != null) {
          // Shows the first three news items when more than two exist. For example, 10 items give
          // 3 and 2 items give 2.
          val listEditions: List<News> = if (listNews.size > 2) listNews.subList(0, 3) else listNews
          val adapter: NeoFlipHarpersListNewsAdapter = NeoFlipHarpersListNewsAdapter(
            ArrayList(listEditions)
          ) {
            val mainActivity: NeoFlipMainActivity =
              requireActivity() as NeoFlipMainActivity
            val fragment: NeoFlipHarpersNewsDetailFragment =
              NeoFlipHarpersNewsDetailFragment()
            val bundle: Bundle = Bundle()
            // The detail screen gets the news item as a Serializable together with the returnHome
            // flag.
            bundle.putSerializable("news", it as Serializable)
            bundle.putBoolean("returnHome", true)
            fragment.arguments = bundle
            mainActivity.showFragment(fragment, false)
            mainActivity.setNavigationBack()
          }
          if (recyclerNews!=null) {
            recyclerNews!!.adapter = adapter
            recyclerNews!!.layoutManager = LinearLayoutManager(requireContext())
          }
          // An empty list that is not null still hides the no-news text; only a null list shows
          // it.
          if (txtNoNews != null) txtNoNews!!.visibility = View.GONE
        } else {
          if (txtNoNews != null) txtNoNews!!.visibility = View.VISIBLE
        }
        // The spinner is hidden whether or not news arrived.
        progressBar?.visibility = View.GONE
      }
    //endregion

    //region others categories

    val favorites: ArrayList<Favorite> = app.datasourceReadonly.getFavorites(true)
    // One snapshot of favorites and downloads is shared by every extra publish row built below.
    val allIssueDownloads: ArrayList<Issue> = app.datasourceReadonly.allIssueDownloads
    // The row layout is inflated from the application context obtained through FacebookSdk, with
    // no parent.
    val inflater: LayoutInflater = FacebookSdk.getApplicationContext()
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // Removes rows added by an earlier setup run, so calling setup again does not duplicate them.
    removeDynamicViews()
    if (viewLineBook != null) listLine!!.add(viewLineBook!!)
    // Index 0 is the main publish, so each later publish gets its own inflated row.
    for (i in 1 until listPublish.size) {
      val view: View = inflater.inflate(R.layout.view_neoflip_harpers_home_editions, null)
      val txtTitleLastedEditions: TextView = view.findViewById(R.id.txtTitleLastedEditions)
      val recyclerLastEditions: RecyclerView = view.findViewById(R.id.recyclerLastEditions)
      val txtSeeMore: TextView = view.findViewById(R.id.txtSeeMore)
      val viewLine: View = view.findViewById(R.id.viewLine)
      val publish = listPublish[i]
      val listIssue1 = app.datasourceReadonly.getAllIssue(publish.cd)
      listLine?.add(viewLine)
      txtTitleLastedEditions.text = publish.titulo
      // The publish cd is stored on the see-more view, but the click opens the editions library
      // through showSeeMore without reading it.
      txtSeeMore.tag = publish.cd
      txtSeeMore.setOnClickListener { v: View? ->
        showSeeMore()
      }
      // Takes up to six issues and hides see-more below seven. For example, 9 issues show 6 with
      // see-more, 6 show 6 without it, and 4 show 4.
      val list = listIssue1.subList(0, if (listIssue1.size > 5) 6 else listIssue1.size)
      if (listIssue1.size < 7 && txtSeeMore != null) {
        txtSeeMore.visibility = View.GONE
      }
      // Callbacks match createBlock, with two differences: the favorite is keyed by this row's
      // publish cd, and a download refused because another one is active returns false.
      val adapter = NeoFlipHarpersHorizontalAdapter(
        ArrayList(list),
        favorites,
        allIssueDownloads,
        {
          val application = requireActivity().application as MavenFlipApp
          if (application.isLogin) {
            goToEdition(publish.cd, it.ed)
          } else {
            if (isFree(it)) {
              goToEdition(publish.cd, it.ed)
            } else {
              openLogin(null, null)
            }
          }
        },
        { issue, isFavorite ->
          if (!isFavorite) {
            app.datasourceWrite.insertFavorite(
              publish.cd,
              issue.ed,
              -1,
              issue.capaedicao,
              issue.data,
              issue.titulo
            )
          } else {
            app.datasourceReadonly.deleteFavorite(
              publish.cd,
              issue.ed
            )
          }
          (recyclerLastEditions.adapter as NeoFlipHarpersHorizontalAdapter).lstFavorite =
            app.datasourceReadonly.getFavorites(
              true
            )
          true
        },
        { issue, img, lay ->
          val issueDb: Issue = app.datasourceReadonly.getIssueByEd(issue.ed)
          val downloaderController: IDownloaderController? = app.downloaderController
          val pdf: PdfController = downloaderController as PdfController
          if (issueDb.downloadStatus < 100) { //download
            if (pdf.hasDownload()) {
              Toast.makeText(
                requireContext(),
                "Aguarde o download em andamento",
                Toast.LENGTH_LONG
              ).show()
              recyclerLastEditions.adapter?.notifyDataSetChanged()
              return@NeoFlipHarpersHorizontalAdapter false
            }
            // Queues by the adapter item's dbId rather than by the database copy read above.
            pdf.addIssueForDownload(issue.dbId)
            return@NeoFlipHarpersHorizontalAdapter true
          } else {
            deleteEdition(issue, img, recyclerLastEditions.adapter as NeoFlipHarpersHorizontalAdapter)
            return@NeoFlipHarpersHorizontalAdapter true
          }
        },
        { issue, imgDownload, layoutDownload, progress ->
          setDownloadStatus(issue, imgDownload, layoutDownload, progress, recyclerLastEditions.adapter as NeoFlipHarpersHorizontalAdapter)
        },
        { issue, imgDownload, layoutDownload ->
          cancelDownload(issue, imgDownload, layoutDownload)
        }
      ) {

      }
      recyclerLastEditions.adapter = adapter
      recyclerLastEditions.layoutManager =
        LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
      // The tag 1 is what removeDynamicViews looks for when it clears these rows.
      view.tag = 1
      layoutMain?.addView(view)
    }
    val mainActivity: NeoFlipMainActivity = requireActivity() as NeoFlipMainActivity
    // Called after every row is built, on the hosting activity.
    mainActivity.setDarkMode()
    //endregion
  }

  /**
   * Opens the full media list for the given publish and media type as a new screen with back
   * navigation.
   */
  private fun openMedia(cd:String, mediaType:NeoFlipListMediaFragment.NeoFlipMediaType){
    val mainActivity: NeoFlipMainActivity = requireActivity()  as NeoFlipMainActivity
    val fragment: NeoFlipListMediaFragment = NeoFlipListMediaFragment()
    fragment.cd = cd
    fragment.mediaType = mediaType
    mainActivity.showFragment(fragment, false)
    mainActivity.setNavigationBack()
  }

  /**
   * Re-colors the screen for the current mode. It tints the separators and the cover border, then
   * the cover action icons. The download icon is tinted only while the issue is not fully
   * downloaded, and the favorite icon only while it is not a favorite, so the selected star keeps
   * its own tint. The share, cancel and YouTube icons are always tinted.
   */
  fun setDarkMode() {
    listLine?.forEach { line: View -> DarkModeUtil.setDarkModeLine(requireContext(), line) }
    val darkMode:Boolean = DarkModeUtil.isDarkMode(requireContext())
    if (imgCover != null)
      imgCover!!.background = ContextCompat.getDrawable(
        requireContext(),
        (if (darkMode) R.drawable.bg_neoflip_image_border_dark else R.drawable.bg_neoflip_image_border_normal)
      )

    if (modelCover != null) {
      //region Neoflip ND
      val list = java.util.ArrayList<ImageView?>()
      val app = requireActivity().applicationContext as MavenFlipApp
      val item = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)
      val readed = item != null && item.downloadStatus == 100
      // The favorite check uses the first publish's cd together with the cover ed.
      val pub = app.datasourceReadonly.allPublish[0]
      val isFavorite = app.datasourceReadonly.isFavorite(pub.cd,modelCover!!.ed)
      if (!readed) list.add(btnCoverDownload)
      if (!isFavorite) list.add(btnCoverFavorite)
      list.add(btnCoverShare)
      list.add(imgDownloadCancel)
      list.add(imgYoutube)
      DarkModeUtil.setDarkMode(requireContext(), list)
    }
    val colorBack = ContextCompat.getColor(
      requireContext(),
      if (darkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar
    )
    val colorText = ContextCompat.getColor(
      requireContext(),
      if (darkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor
    )
    // Dark mode drops the button border. The spinner overlay is black in dark mode and white
    // otherwise, as ARGB color ints.
    val colorStroke = if (darkMode) Color.TRANSPARENT else Color.parseColor("#dcdcdc")
    val colorShadow = if (darkMode) -0x1000000 else -0x1
    // The cover buttons get 4-pixel rounded corners.
    if (btnCoverDownload != null) setBack(btnCoverDownload!!, colorBack, colorStroke, 4f)
    if (btnCoverFavorite != null) setBack(btnCoverFavorite!!, colorBack, colorStroke, 4f)
    if (btnCoverShare != null) setBack(btnCoverShare!!, colorBack, colorStroke, 4f)
    if (layoutDownload != null) layoutDownload!!.background = ColorDrawable(colorBack)
    if (txtMessage!=null) txtMessage!!.setTextColor(colorText)
    if (progressBar!=null) progressBar!!.setBackgroundColor(colorShadow)
    // Colors the inner progress drawable with the text color.
    if (progressInner!=null) progressInner!!.progressDrawable?.setColorFilter(
      colorText,
      PorterDuff.Mode.SRC_IN
    )
    //endregion
  }

  /**
   * Cancels the issue's download in the controller, hides the row's progress area, and restores
   * the download icon. The tracked row fields are left unchanged.
   */
  private fun cancelDownload(issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup){
    val downloaderController:IDownloaderController? =
      (requireActivity().application as MavenFlipApp).downloaderController
    val pdf:PdfController = downloaderController as PdfController
    pdf.cancelDownloadIssue(issue.dbId)
    layoutDownload.visibility = View.GONE
    imgDownload.visibility = View.VISIBLE
    imgDownload.setImageDrawable(
      ContextCompat.getDrawable(
        requireContext(),
        R.drawable.ic_neoflip_harpers_download
      )
    )
  }

  /**
   * Records this row as the target of later progress events. The progress view is tagged with the
   * issue ed so onEvent can match events to it. The bar starts at 0, the icon is hidden and the
   * progress layout is shown.
   */
  private fun setDownloadStatus(issue: Issue, imgD: ImageView, layoutDownload: ViewGroup, progress: CircularProgressIndicator, adapter:NeoFlipHarpersHorizontalAdapter){
    progressTemp = progress
    imgTemp = imgD
    layoutTemp = layoutDownload
    adapterTemp = adapter
    if (progressTemp!=null) progressTemp!!.tag = issue.ed
    if (progressTemp!=null) progressTemp!!.progress = 0
    if (imgTemp!=null) imgTemp!!.visibility = View.GONE
    if (layoutTemp!=null) layoutTemp!!.visibility = View.VISIBLE

  }
  /**
   * Walks the children from last to first, so removing one does not shift the indexes still to be
   * visited.
   */
  private fun removeDynamicViews(){
    if (layoutMain==null) return
    for (i in layoutMain!!.childCount -1 downTo 0){
      val view = layoutMain!!.getChildAt(i)
      // Only rows tagged 1 by setup are removed; the static sections from the layout stay.
      if (view.tag == 1) layoutMain!!.removeViewAt(i)
    }
  }

  //region ND

  private fun deleteEdition(issue: Issue, img: ImageView, adapter: NeoFlipHarpersHorizontalAdapter?) {
    // Asks for confirmation in a dialog that cannot be dismissed without a choice. On yes, it
    // deletes the issue by dbId and refreshes the cover button from its stored status, whichever
    // issue was deleted. It also resets the given icon to download, re-tints the cover button, and
    // gives the adapter the new download list.
    AlertDialog.Builder(requireContext())
      .setTitle("Edição")
      .setMessage("Deseja remover a edição?")
      .setPositiveButton("Sim") { dialog: DialogInterface?, which: Int ->
        val app = requireActivity().application as MavenFlipApp
        app.deleteIssue(issue.dbId)
        modelCover?.let { setDownload(it.ed) }
        img.setImageDrawable(
          ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_neoflip_harpers_download
          )
        )
        DarkModeUtil.setDarkMode(app, listOf(btnCoverDownload))
        adapter?.lstDownload = app.datasourceReadonly.allIssueDownloads
      }
      .setNegativeButton("Não, vou manter") { dialog: DialogInterface?, which: Int -> }
      .setCancelable(false)
      .show()
  }

  /**
   * Updates only the cover's download button, from the stored status of the given ed. At 100 it
   * shows the remove icon, makes the button visible and hides the progress area. Below 100 it
   * shows the tinted download icon without changing visibility. It does nothing when the issue is
   * not found.
   */
  private fun setDownload(ed: String) {
    if (btnCoverDownload == null) return
    val app = requireActivity().applicationContext as MavenFlipApp
    val item = app.datasourceReadonly.getIssueByEd(ed)
    if (item != null) {
      if (item.downloadStatus == 100) {
        btnCoverDownload!!.setImageDrawable(
          ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_neoflip_harpers_remove_edition
          )
        )
        if (layoutDownload != null) layoutDownload!!.visibility = View.GONE
        btnCoverDownload!!.visibility = View.VISIBLE
      } else {
        btnCoverDownload!!.setImageDrawable(
          ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_neoflip_harpers_download
          )
        )
        DarkModeUtil.setDarkMode(requireContext(), listOf(btnCoverDownload))
      }
    }
  }

  //endregion

  private fun showSeeMore(){
    // Switches the bottom navigation to the library, starting at the editions view.
    val mainActivity= requireActivity() as NeoFlipMainActivity
    mainActivity.setBottomLibrary(NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart.Editions)
  }

  /**
   * Opens the full news list with clear set to true, as a new screen with back navigation.
   */
  private fun showSeeMoreNews(){
    val mainActivity = requireActivity() as NeoFlipMainActivity
    val fragment = NeoFlipHarpersListNewsFragment()
    val bundle = Bundle()
    bundle.putBoolean("clear",true)
    fragment.arguments = bundle
    mainActivity.showFragment(fragment, false)
    mainActivity.setNavigationBack()
  }

  /**
   * A logged-in user goes straight to the edition, at pageId when one is given. Otherwise the
   * login screen is opened with cd, ed and the optional pageId as extras, using CLEAR_TOP.
   */
  private fun goToEdition(cd:String, ed:String, pageId:Int? = null){
    if ((requireActivity().application as MavenFlipApp).isLogin) {
      NeoFlipHarpersEditionActivity.openEdition(requireContext(), cd, ed, pageId)
      return
    }
    val intent = Intent(requireContext(), NeoFlipLoginActivity::class.java)
    intent.putExtra("ed", ed)
    intent.putExtra("cd", cd)
    if (pageId != null) intent.putExtra("pageId", pageId)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    startActivity(intent)
  }

  /**
   * Every call in this file passes two nulls, so the bundle carries a null ed and no pageId.
   */
  private fun openLogin(ed: String?, pageId: Int?) {
    val intent = Intent(context, NeoFlipLoginActivity::class.java)
    val bundle = Bundle()
    bundle.putString("ed", ed)
    if (pageId != null) {
      bundle.putInt("pageId", pageId)
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.putExtras(bundle)
    startActivity(intent)
  }

  private fun isFree(model: Issue): Boolean {
    // Lowercases the access type with the default locale and compares it with the free-access
    // string resource. The resource itself is not lowercased, so it must already be lowercase to
    // match.
    return model.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
  }
}
