/*
 * Builds the home screen for a list of issues: the first non-special issue becomes the cover with
 * open, download, favorite and share actions, the special ("S") issues fill a horizontal shelf,
 * and up to ten more issues fill a grid. createView reads the issues through IssueViewModel and
 * wires every view, and it runs again on swipe refresh and whenever EventUpdatedCompleted arrives.
 * EventBus is registered when the view is created and unregistered in onDestroy. Download progress
 * arrives as sticky EventDownloadUpdated events, and loadCount decides when the initial spinner
 * hides. Two one-shot layout listeners shrink text after the first layout pass.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.TextPaint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDClubActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDSubjectActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDHomeAdapter
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDLibraryHomeHorizontalAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import java.io.Serializable
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every view field is looked up in onCreateView and set back to null in onDestroy, so each access
 * goes through ?. and the callbacks do nothing once the views are gone.
 */
class NeoFlipNDHomeFragment : Fragment() {

	private var progressBar: ViewGroup? = null
	private var swipeHome: SwipeRefreshLayout? = null
	private var btnOpenEdition: Button? = null
	private var btnCardClub: Button? = null
	private var btnTextMode: Button? = null
	private var imgCoverDownload: ImageView? = null
	private var layoutDownload: ViewGroup? = null
	private var progress: CircularProgressIndicator? = null
	private var imgCover: ImageView? = null
	private var imgFavorite: ImageView? = null
	private var imgCoverFavorite: ImageView? = null
	private var imgCoverShare: ImageView? = null
	private var txtDate: TextView? = null
	private var lblSeeAll: TextView? = null
	private var recyclerBooksEdition: RecyclerView? = null
	private var scrollViewMain: NestedScrollView? = null
	private var recyclerLastEditions: RecyclerView? = null

	/**
	 * Saved scrollY of the main scroll view, captured when the shelf expands into a grid and
	 * restored when it collapses.
	 */
	private var lastTopScroll: Int = 0
	/**
	 * Counts completed loads; the spinner hides when this reaches exactly 2 in verifyFinishLoad.
	 */
	private var loadCount: Int = 0
	/**
	 * The cover issue's ed, set by createView; onResume uses it to refresh the download icon, and
	 * onResume does nothing while it is still null.
	 */
	private var edCover: String? = null
	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
									  savedInstanceState: Bundle?
	): View? {

		// Phones are locked to portrait and tablets follow the sensor, which is why getSpanCount
		// only has to check orientation on tablets.
		requireActivity().requestedOrientation = if (DeviceUtil.isTablet(requireContext())) {
			ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		} else {
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}
		// The isRegistered guard stops a second register call when onCreateView runs again for the
		// same fragment instance.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this)
		}
		val view = inflater.inflate(R.layout.fragment_neo_flip_nd_home, container, false)

		progressBar = view.findViewById(R.id.progressBar)
		swipeHome = view.findViewById(R.id.swipeHome)
		btnOpenEdition = view.findViewById(R.id.btnOpenEdition)
		btnCardClub = view.findViewById(R.id.btnCardClub)
		btnTextMode = view.findViewById(R.id.btnTextMode)
		imgCoverDownload = view.findViewById(R.id.imgCoverDownload)
		layoutDownload = view.findViewById(R.id.layoutDownload)
		progress = view.findViewById(R.id.progress)
		imgCover = view.findViewById(R.id.imgCover)
		imgFavorite = view.findViewById(R.id.imgFavorite)
		imgCoverFavorite = view.findViewById(R.id.imgCoverFavorite)
		imgCoverShare = view.findViewById(R.id.imgCoverShare)
		txtDate = view.findViewById(R.id.txtDate)
		lblSeeAll = view.findViewById(R.id.lblSeeAll)
		recyclerBooksEdition = view.findViewById(R.id.recyclerBooksEdition)
		scrollViewMain = view.findViewById(R.id.scrollViewMain)
		recyclerLastEditions = view.findViewById(R.id.recyclerLastEditions)

		return view

	}

	/**
	 * Unregistering here matches the registration in onCreateView; the fields are cleared so the
	 * fragment keeps no references to the destroyed views.
	 */
	override fun onDestroy() {
		super.onDestroy()
		EventBus.getDefault().unregister(this)
		progressBar = null
		swipeHome = null
		btnOpenEdition = null
		btnCardClub = null
		btnTextMode = null
		imgCoverDownload = null
		layoutDownload = null
		progress = null
		imgCover = null
		imgFavorite = null
		imgCoverFavorite = null
		imgCoverShare = null
		txtDate = null
		lblSeeAll = null
		recyclerBooksEdition = null
		scrollViewMain = null
		recyclerLastEditions = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// If the app is not loading issues, no EventUpdatedCompleted is expected, so this
		// pre-increment plus the verifyFinishLoad call below reaches 2 and hides the spinner at
		// once. If it is loading, the count stops at 1 until the event adds the second increment.
		loadCount = 0
		progressBar?.visibility = View.VISIBLE
		if (!(requireActivity().application as MavenFlipApp).loadingIssues) {
			loadCount++
		}

		swipeHome?.setOnRefreshListener {
			createView()
		}

		// Tablets get a fixed 500 px button width. Phones instead shrink the club button's text
		// once its width is known after layout.
		if (DeviceUtil.isTablet(requireContext())) {
			btnOpenEdition?.layoutParams?.width = 500
			btnCardClub?.layoutParams?.width = 500
			btnTextMode?.layoutParams?.width = 500
		} else {
			btnCardClub?.viewTreeObserver?.addOnGlobalLayoutListener(CardClubLayoutListener(btnCardClub!!, this))
		}
		createView()
		verifyFinishLoad()
	}

	/**
	 * Re-syncs the cover's download controls after returning from other screens, because download
	 * state may have changed while the fragment was paused.
	 */
	override fun onResume() {
		super.onResume()
		edCover?.let {
			//verifica downloads
			val app = requireActivity().application as MavenFlipApp
			val downloaderController = app.downloaderController as PdfController
			val issue = app.datasourceReadonly.getIssueByEd(it)

			// While the issue is downloading, the progress layout replaces the download icon. A
			// downloadStatus of 100 marks a finished download, which switches the icon to the
			// dark-red tinted remove icon.
			var isDownloading = downloaderController.isDownloading(it)
			imgCoverDownload?.visibility = if (isDownloading) View.GONE else View.VISIBLE
			layoutDownload?.visibility = if (isDownloading) View.VISIBLE else View.GONE

			val drawable = if (issue.downloadStatus == 100) {
				ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition)
			} else {
				ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download)
			}
			imgCoverDownload?.setImageDrawable(drawable)
			if (issue.downloadStatus == 100) {
				val downloadColor = ContextCompat.getColor(requireContext(), R.color.neoFlipHarpersDarkRed)
				imgCoverDownload?.drawable?.let { it1 -> DrawableCompat.setTint(it1, downloadColor) }
			}


		}
	}

	/**
	 * Measures the tight pixel bounds of the text when drawn in the roboto font at the given pixel
	 * size. It is an extension declared inside the fragment, so DateLayoutListener has to call it
	 * inside with(fragment).
	 */
	fun String.getWidth(context: Context, fontSize: Float): Float {
		val textPaint = TextPaint()
		textPaint.textSize = fontSize
		textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.roboto))
		val bounds = Rect()
		textPaint.getTextBounds(this, 0, this.length, bounds)
		return bounds.width().toFloat()
	}

	/**
	 * Returns a pixel text size at which the club button's label fits in 55% of the button's
	 * current width, lowering the size by 1 px per step. For example, a 400 px button gives
	 * maxWidth 220, so a label measuring 260 px at 40 px keeps shrinking until it measures 220 or
	 * less. It returns 0 when the button is null.
	 */
	internal fun stretchButton(): Float {
		var textSize = 0F
		btnCardClub?.let { button ->
			textSize = button.textSize
			var textWidth =
				button.text.toString().getWidth(requireContext(), textSize)
			val buttonWidth = button.width
			val maxWidth = (buttonWidth * 0.55).toInt()
			while (textWidth > maxWidth) {
				textSize--
				textWidth = button
					.text.toString().getWidth(requireContext(), textSize)
			}
		}
		return textSize
	}

	/**
	 * Only the second call hides the spinner; later calls push the count past 2 and change
	 * nothing.
	 */
	private fun verifyFinishLoad() {
		loadCount += 1
		if (loadCount == 2) {
			progressBar?.visibility = View.GONE
		}
	}

	/**
	 * Matches the issue's acesso value, lowercased with the default locale, against the
	 * type_access_free string resource.
	 */
	private fun isFree(issue: Issue): Boolean {
		return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
	}

	/**
	 * Rebuilds the screen after an update finishes, but only while the fragment is attached,
	 * because createView needs requireActivity. verifyFinishLoad runs either way, so the spinner
	 * count still advances.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(event: EventUpdatedCompleted) {
		Log.d("Debug", "EventUpdatedCompleted ")
		if (isAdded) {
			createView()
		}
		verifyFinishLoad()
	}

	/**
	 * As a sticky subscriber, this also receives the last posted download event as soon as the
	 * fragment registers. A percent of 100 shows the tinted remove icon and hides the progress
	 * layout; any other value only moves the progress indicator.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	fun onEvent(event: EventDownloadUpdated?) {
		if (isAdded) {
			event?.let {
				if (it.percent == 100) {
					imgCoverDownload?.let {
						val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition)
						drawable?.let { it1 ->
							val downloadColor = ContextCompat.getColor(requireContext(), R.color.neoFlipHarpersDarkRed)
							val wrappedDrawable = it1.current
							DrawableCompat.setTint(wrappedDrawable, downloadColor)
							imgCoverDownload?.setImageDrawable(drawable)
						}
					}

					imgCoverDownload?.visibility = View.VISIBLE
					layoutDownload?.visibility = View.GONE

				} else {
					progress?.progress = it.percent
				}
			}
		}
	}

	/**
	 * Opens the login screen with "ed" and, if given, "pageId" as extras. FLAG_ACTIVITY_CLEAR_TOP
	 * reuses an existing login activity in the task instead of stacking a new one.
	 */
	private fun openLogin(ed: String?, pageId: Int?) {
		val intent = Intent(context, NeoFlipNDLoginCpfActivity::class.java)
		val params = Bundle()
		params.putString("ed", ed)
		pageId?.let {
			params.putInt("pageId", it)
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		intent.putExtras(params)
		startActivity(intent)
	}

	/**
	 * AndroidViewModelFactory.create builds a new IssueViewModel on every call rather than taking
	 * one from a ViewModelStore. The list is copied to a mutable list so the special and cover
	 * issues can be removed from it.
	 */
	private fun createView() {
		val vm = ViewModelProvider
			.AndroidViewModelFactory.getInstance(requireActivity().application)
			.create(IssueViewModel::class.java)
		val lst = vm.getIssues().toMutableList()
		// An empty list only ends the refresh indicator and leaves the views as they were.
		if (lst.isEmpty()) {
			swipeHome?.isRefreshing = false
		}
		if (lst.isNotEmpty()) {
			val lstBooks = lst.filter { it.especial == "S" }
			createRecyclerBook(lstBooks)
			// After the special ("S") issues are removed the list may be empty; then there is no
			// cover issue and the view stops here.
			lst.removeAll(lstBooks.toSet())
			if (lst.isEmpty()) {
				swipeHome?.isRefreshing = false
				return
			}
			// The first remaining issue in getIssues order becomes the cover; its ed is kept for
			// onResume.
			val issue = lst[0]
			edCover = issue.ed
			context?.let {

				val btnOpenEditionImg = ContextCompat.getDrawable(it, R.drawable.ic_neoflip_nd_open_edition)
				// The icon is drawn with bounds 30..80 by 0..40, a 50×40 px image offset 30 px
				// from the left edge of the compound-drawable slot.
				btnOpenEditionImg?.setBounds(30, 0, 80, 40)
				btnOpenEdition?.setCompoundDrawables(btnOpenEditionImg, null, null, null)
				btnOpenEdition?.setOnClickListener {
					val app = requireActivity().application as MavenFlipApp
					// Free issues open without login. When login is required, this button sends no
					// ed, while the cover image below passes issue.ed to the login screen.
					if (app.isLogin || isFree(issue)) {
						val ed = issue.ed
						openEdition(ed, null)
					} else {
						openLogin(null, null)
					}
				}
				btnOpenEdition?.setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipNDCorHintBotaoPadrao))

				imgCover?.setOnClickListener {
					val app = requireActivity().application as MavenFlipApp
					if (app.isLogin || isFree(issue)) {
						val ed = issue.ed
						openEdition(ed, null)
					} else {
						openLogin(issue.ed, null)
					}
				}
				imgCover?.let { cover ->
					Glide.with(this)
						.load(issue.capaedicao)
						.into(cover)
				}

				imgFavorite?.bringToFront()

				// Tapping the progress layout cancels the running download and deletes the issue's
				// stored data, then resets the controls to the not-downloaded state.
				layoutDownload?.setOnClickListener {
					val app = requireActivity().application as MavenFlipApp
					val downloaderController = app.downloaderController as PdfController
					downloaderController.cancelDownloadIssue(issue.dbId)
					app.deleteIssue(issue.dbId)

					progress?.progress = 0
					imgCoverDownload?.setImageDrawable(
						ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download)
					)
					layoutDownload?.visibility = View.GONE
					imgCoverDownload?.visibility = View.VISIBLE
				}

				imgCoverDownload?.setOnClickListener { it ->

					val app = requireActivity().application as MavenFlipApp
					if (app.isLogin || isFree(issue)) {

						// The issue is re-read by dbId so the check uses the current
						// downloadStatus, not the copy captured when the view was built.
						val issueFromDB = app.datasourceReadonly.getIssue(issue.dbId)

						// verifica se já foi baixada
						if (issueFromDB.downloadStatus == 100) {
							// Cria um AlertDialog.Builder
							val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

							// Define o título do diálogo
							builder.setTitle("Edição")

							// Define a mensagem do diálogo
							builder.setMessage("Deseja remover a edição?")

							// Configura o botão "Sim", que remove a edição
							builder.setPositiveButton("Sim") { dialog: DialogInterface, which: Int ->
								app.deleteIssue(issue.dbId)
								// Inside the dialog callback, it is still the tapped download
								// icon, so its image is swapped back to the download drawable.
								layoutDownload?.visibility = View.GONE
								progress?.progress = 0
								if (it is ImageView) {
									val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download)
									it.setImageDrawable(drawable)
								}
							}

							// Configura o botão "Não, vou manter", que apenas fecha o diálogo
							builder.setNegativeButton("Não, vou manter") { dialog: DialogInterface, which: Int ->
							}

							// Configura se o diálogo pode ser fechado pressionando fora dele
							builder.setCancelable(false)

							// Cria e exibe o diálogo
							val dialog: AlertDialog = builder.create()
							dialog.show()
						} else {
							// A not-yet-downloaded issue is queued, and the progress layout takes
							// the icon's place until EventDownloadUpdated reports 100.
							app.downloaderController.addIssueForDownload(issueFromDB.dbId)
							layoutDownload?.visibility = View.VISIBLE
							imgCoverDownload?.visibility = View.GONE
						}

					} else {
						openLogin(null, null)
					}

				}

				// The star starts from the stored favorite state for the issue's publish cd and
				// ed, filled and colored when it is a favorite and black otherwise.
				imgCoverFavorite?.let {
					val app = requireActivity().application as MavenFlipApp
					val repository = app.datasourceReadonly
					val pub = repository.getPublish(issue.idPublish)
					var isFav = repository.isFavorite(pub.cd, issue.ed)

					val drawableResId = if (isFav) R.drawable.ic_neoflip_nd_star_filled else R.drawable.ic_neoflip_nd_star
					val drawable = ContextCompat.getDrawable(requireContext(), drawableResId)
					it.setImageDrawable(drawable)

					val color = if (isFav) ContextCompat.getColor(requireContext(), R.color.neoFlipNDFavoritoSelecionado) else Color.BLACK
					it.setColorFilter(color)

					it.setOnClickListener { _ ->
						isFav = repository.isFavorite(pub.cd, issue.ed)
						if (isFav)
							repository.deleteFavorite(pub.cd, issue.ed, -1)
						else
							repository.insertFavorite(pub.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
						val drawableResId = if (isFav)
							R.drawable.ic_neoflip_nd_star
						else
							R.drawable.ic_neoflip_nd_star_filled
						val drawable = ContextCompat.getDrawable(requireContext(), drawableResId)
						it.setImageDrawable(drawable)

						val color = if (!isFav)
							ContextCompat.getColor(requireContext(), R.color.neoFlipNDFavoritoSelecionado)
						else
							Color.BLACK
						it.setColorFilter(color)
					}

				}

				// Shares the issue's linkshare URL as plain text after the otherMsg string,
				// through the system chooser.
				imgCoverShare?.setOnClickListener {
					val link = issue.linkshare
					val intent = Intent(Intent.ACTION_SEND)
					intent.type = "text/plain"
					val text = resources.getString(R.string.otherMsg) + " " + link
					intent.putExtra(Intent.EXTRA_TEXT, text)

					val title = "Share using generico"
					val chooser = Intent.createChooser(intent, title)
					startActivity(chooser)
				}
			}
			txtDate?.let {
				// issue.data is passed to Date, and the formatted text is set before the layout
				// listener, so the listener measures the final string.
				val date = Date(issue.data)
				val dateFormat = DateUtil.formatCoverDate(date)
				it.text = dateFormat
				it.viewTreeObserver.addOnGlobalLayoutListener(DateLayoutListener(it, dateFormat, this))

			}

			// The label's tag holds the shelf state: null means a horizontal row, and 1 means an
			// expanded grid.
			lblSeeAll?.let {
				it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
				it.setOnClickListener { view ->

					if (view.tag == null) {
						lblSeeAll?.text = "Ver Menos"
						view.tag = 1
						// The expanded grid uses the same column count as the issue grid below,
						// from getSpanCount.
						recyclerBooksEdition?.layoutManager = GridLayoutManager(requireContext(), getSpanCount())

						//guarda a posição atual do scroll
						scrollViewMain?.let { scroll ->
							lastTopScroll = scroll.scrollY
						}

					} else {
						lblSeeAll?.text = "Ver Mais"
						view.tag = null
						recyclerBooksEdition?.let { recycler ->
							recycler.layoutManager = LinearLayoutManager(
								context,
								LinearLayoutManager.HORIZONTAL,
								false
							)
							//scroll to lastScroll
							scrollViewMain?.post {
								// The scroll is posted so it runs after the shelf relayouts back
								// to a single row; running it at once would use the taller grid
								// layout.
								scrollViewMain?.smoothScrollTo(0, lastTopScroll)

							}
						}
					}
				}
				issue.indexes
			}

			btnCardClub?.let {
				val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_nd_club_nd)
				drawable?.setBounds(
					30, 0,
					80,
					40
				)
				// The tint is applied to the wrapped drawable, and the original drawable is what
				// gets attached to the button.
				val wrappedDrawable = DrawableCompat.wrap(drawable!!)
				DrawableCompat.setTint(wrappedDrawable, Color.WHITE)

				it.setCompoundDrawables(drawable, null, null, null)

				it.setOnClickListener {
					val app = requireActivity().application as MavenFlipApp
					// The club screen requires login whether or not the cover issue is free.
					if (app.isLogin) {
						val i = Intent(requireActivity(), NeoFlipNDClubActivity::class.java)
						startActivity(i)
					} else {
						this.openLogin(null, null)
					}
				}

				val tipoLogin = resources.getString(R.string.neoFlipNDLoginTipo)
				// The club button is hidden when the neoFlipNDLoginTipo resource is "NONE".
				if (tipoLogin == "NONE") {
					it.visibility = View.GONE
				}

			}

			// Same icon setup as the club button, with a 40×40 px image (bounds 30..70).
			btnTextMode?.let {
				val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_nd_go_subject)
				drawable?.setBounds(
					30, 0,
					70,
					40
				)
				val wrappedDrawable = DrawableCompat.wrap(drawable!!)
				DrawableCompat.setTint(wrappedDrawable, Color.WHITE)

				it.setCompoundDrawables(drawable, null, null, null)

				it.setOnClickListener {
					val app = requireActivity().application as MavenFlipApp
					if (app.isLogin) {
						val i = Intent(requireActivity(), NeoFlipNDSubjectActivity::class.java)
						// The whole cover issue is passed as a Serializable extra named "issue".
						i.putExtra("issue", issue as Serializable)
						startActivity(i)
					} else {
						this.openLogin(null, null)
					}
				}

			}

			// The cover issue is removed so the grid starts with the next issue.
			lst.removeAt(0)
			// With more than 10 issues, subList(0, 10) keeps 10 (indices 0 to 9); with exactly 10
			// all 10 are kept. For example, 12 issues show 10 and 10 issues show 10.
			val lst2 = if (lst.size > 10) lst.subList(0, 10) else lst
			createRecycler(lst2)

		}
	}

	/**
	 * Column count: 7 for a tablet in landscape, 5 for a tablet in portrait, and 3 on phones.
	 */
	private fun getSpanCount(): Int {
		return if (DeviceUtil.isTablet(requireContext())) {
			if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 7 else 5
		} else {
			3
		}
	}

	/**
	 * Maps each special issue to a LibraryEventEditionItem (ed, title, date, thumb) for the
	 * horizontal shelf. The favorites map is read once, when the adapter is built.
	 */
	private fun createRecyclerBook(listIssue: List<Issue>) {
		recyclerBooksEdition?.let {
			val app = requireActivity().application as MavenFlipApp
			val favoritesMap = app.datasourceReadonly.getFavorites(true)
			val lstConfig = mutableListOf<LibraryEventEditionItem>()
			listIssue.forEach {
				val config = LibraryEventEditionItem().apply {
					ed = it.ed
					title = it.titulo
					date = Date(it.data)
					thumb = it.capaedicao
				}
				lstConfig.add(config)
			}
			val adapter = NeoFlipNDLibraryHomeHorizontalAdapter(
				lstConfig,
				favoritesMap,
				{ imgView, libraryEventEditionItem ->
					val issue = listIssue.find { it.ed == libraryEventEditionItem.ed }
					val datasourceReadonly = app.datasourceReadonly
					val issueFromDB = datasourceReadonly.getIssueByEd(libraryEventEditionItem.ed)
					val publish = datasourceReadonly.getPublish(issueFromDB.idPublish)
					// refatorar esse if
					if (datasourceReadonly.isFavorite(publish.cd, libraryEventEditionItem.ed)) {
						datasourceReadonly.deleteFavorite(publish.cd, libraryEventEditionItem.ed, -1)
						imgView.setImageDrawable(
							ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_nd_favorite_imagem)
						)
					} else {
						if (issue != null) {
							datasourceReadonly.insertFavorite(
								publish.cd,
								libraryEventEditionItem.ed,
								-1,
								issue.capaedicao,
								issue.data,
								issue.titulo
							)
							imgView.setImageDrawable(
								ContextCompat.getDrawable(
									requireContext(),
									R.drawable.ic_neoflip_nd_favorite_imagem_selected
								)
							)
						}
					}
				},
				{
					// Items whose ed is not in listIssue do nothing on click. For the rest, the
					// item's pageId is passed through to the edition or login screen.
					val issue = listIssue.find { i -> i.ed == it.ed }
					if (issue != null) {
						if (app.isLogin || isFree(issue)) {
							openEdition(it.ed, it.pageId)
						} else {
							openLogin(it.ed, it.pageId)
						}
					}
				}
			)
			it.adapter = adapter
			it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
		}
	}

	/**
	 * Fills the grid with the issues after the cover; the first callback opens an issue and the
	 * second toggles its favorite.
	 */
	private fun createRecycler(lstIssue: List<Issue>) {
		val app = requireActivity().application as MavenFlipApp
		val datasourceReadonly = app.datasourceReadonly
		val favoritesMap = datasourceReadonly.getFavorites(true)
		val adapter = NeoFlipNDHomeAdapter(
			lstIssue,
			favoritesMap,
			{
				// Same gate as the cover: login or free access opens the edition, otherwise login
				// opens with this issue's ed.
				if (app.isLogin || isFree(it)) {
					openEdition(it.ed, null)
				} else {
					openLogin(it.ed, null)
				}
			},
			{ imgView, issue ->
				val publish = datasourceReadonly.getPublish(issue.idPublish)
				// refatorar esse if
				if (datasourceReadonly.isFavorite(publish.cd, issue.ed)) {
					datasourceReadonly.deleteFavorite(publish.cd, issue.ed, -1)
					imgView.setImageDrawable(
						ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_nd_favorite_imagem)
					)
				} else {
					datasourceReadonly.insertFavorite(
						publish.cd,
						issue.ed,
						-1,
						issue.capaedicao,
						issue.data,
						issue.titulo
					)
					imgView.setImageDrawable(
						ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_nd_favorite_imagem_selected)
					)
				}
			},
			null
		)
		recyclerLastEditions?.let {
			it.adapter = adapter
			it.layoutManager = GridLayoutManager(requireContext(), getSpanCount())
		}
		// Any swipe refresh ends here when a cover issue exists; otherwise createView ends it
		// itself.
		swipeHome?.isRefreshing = false
	}

	/**
	 * Unlike openLogin, this adds no intent flags, so each call starts a new edition activity on
	 * top of the current one.
	 */
	private fun openEdition(ed: String, pageId: Int?) {
		val intent = Intent(requireActivity(), NeoFlipNDEditionActivity::class.java)
		val params = Bundle()
		params.putString("ed", ed)
		pageId?.let {
			params.putInt("pageId", it)
		}
		intent.putExtras(params)
		activity?.startActivity(intent)
	}

	// ajusta o tamanho do texto do botão do clube depois do layout
	private class CardClubLayoutListener(
		private val button: Button,
		private val fragment: NeoFlipNDHomeFragment
	) : ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * The listener removes itself first, so the relayout caused by setTextSize does not call
		 * it again. The isAdded check keeps stretchButton from calling requireContext after the
		 * fragment is detached.
		 */
		override fun onGlobalLayout() {
			button.viewTreeObserver.removeOnGlobalLayoutListener(this)
			if (fragment.isAdded) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fragment.stretchButton())
			}
		}
	}

	// reduz o texto da data até caber na largura da view
	private class DateLayoutListener(
		private val textView: TextView,
		private val dateText: String,
		private val fragment: NeoFlipNDHomeFragment
	) : ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * Lowers the pixel size 1 px at a time until the date fits the view's width, never going
		 * below 1 px. For example, a 200 px wide view and a date measuring 230 px at 36 px shrinks
		 * until the measurement is 200 or less.
		 */
		override fun onGlobalLayout() {
			textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
			if (!fragment.isAdded) return
			var textSize = textView.textSize
			with(fragment) {
				while (textSize > 1F && dateText.getWidth(textView.context, textSize) > textView.width) {
					textSize--
				}
			}
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
		}
	}

}
