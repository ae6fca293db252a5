/*
 * Shows one page taken from the fragment arguments, either as an unzipped HTML page in a WebView
 * when the page image ends in ".zip", or as a PDF in a PDFView, downloading it first when the
 * "online" flag is set. Link and video icons are fetched in the background when the view is
 * created and cached by file name. On each PDF draw, the link and video boxes are scaled onto the
 * canvas and their rectangles stored, and tap handling tests against them to open a link or video
 * or to pass the tap to the listener. A file that is not there yet is retried through a single
 * timerTask, which onPause cancels.
 */
package com.maven.mavenflip.view.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnLongPressListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video
import com.maven.mavenflip.util.ImageLoader
import com.maven.mavenflip.util.WebViewUtil
import com.maven.mavenflip.util.ZipUtil
import com.maven.mavenflip.view.activity.VideoActivity
import java.io.File
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.concurrent.timerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The callback is lateinit, so setProperties must run before the first tap or long press.
 * Otherwise those handlers throw.
 */
open class PdfViewFragment : Fragment() {

    /**
     * Each view is looked up on first access through requireView, so it can only be used after
     * onCreateView has returned the inflated layout.
     */
    private val pdfView: PDFView by lazy { requireView().findViewById(R.id.readerPdfView) }
    open val progress: ProgressBar by lazy { requireView().findViewById(R.id.pdfViewProgress) }
    /**
     * Written by the PDF draw callback as the view height minus the drawn page height when zoomed
     * out, or 0 otherwise. This class never reads it.
     */
    var diffHeight: Float? = null
    private val txtMessage: TextView by lazy { requireView().findViewById(R.id.pdfViewMessage) }
    private val webView: WebView by lazy { requireView().findViewById(R.id.webView) }
    internal lateinit var callback: OnPdfReaderListener
    /**
     * Both lists are rebuilt on every draw, with indices matching pdf.links and pdf.videos. They
     * stay null until the first draw, so earlier taps go straight to callback.onTap.
     */
    var linksRect: ArrayList<RectF>? = null
    var videosRect: ArrayList<RectF>? = null
    protected var loaded = false
    /**
     * Holds the one pending retry. Every place that schedules a retry cancels the previous one
     * first, so at most one retry is pending from this field.
     */
    var timerTask: TimerTask? = null
    var nightMode = false
    /**
     * Keyed by the last path segment of the icon URL, so two icons with the same file name share
     * one bitmap.
     */
    internal val iconsLink = mutableMapOf<String, Bitmap>()
    internal val iconsVideo = mutableMapOf<String, Bitmap>()

    fun setProperties(callback: OnPdfReaderListener, nightMode: Boolean) {
        this.callback = callback
        this.nightMode = nightMode
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // "page" is required, while "page2" is optional and null when absent.
        val page1 = requireArguments().getSerializable("page") as Page
        val page2 = if (requireArguments().containsKey("page2")) requireArguments().getSerializable("page2") as Page?
        else null


        // Fetches all link and video icons for both pages off the main thread; the page is
        // redrawn once they are in the maps, so a slow network only delays the icons.
        GlobalScope.async(Dispatchers.Main) {
            loadIconsLink(page1)
            loadIconsVideo(page1)

            if (page2 != null) {
                loadIconsLink(page2)
                loadIconsVideo(page2)
            }

            // The view may already be gone when the icons finish. It is null-checked, so the
            // redraw is then skipped.
            view?.findViewById<PDFView>(R.id.readerPdfView)?.invalidate()
        }


        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    override fun onResume() {
        super.onResume()

        val page = requireArguments().getSerializable("page") as Page
        // The choice of renderer rests only on the ".zip" suffix of page.image.
        val isZip = page.image.endsWith(".zip")

        if (isZip) {
            loadWebView()
        } else {
            // downloadPdf returns true whenever the fragment is online and starts its own loading.
            // False means offline, so the PDF is read from the local edition path.
            if (!downloadPdf()) loadPdf()
        }


    }

    /**
     * Online, the zip is unzipped into the cache on a background coroutine and the HTML is loaded
     * on the UI thread. If that file is still missing, the progress bar stays up and nothing
     * retries. Offline, the HTML path depends on page.ed, and a missing file is retried every 2
     * seconds.
     */
    internal fun loadWebView() {
        val page = requireArguments().getSerializable("page") as Page
        val web = WebViewUtil.getChromeWebView(webView)
        val f = this@PdfViewFragment;
        web.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE


        if (requireArguments().getBoolean("online", false)) {
            GlobalScope.async {

                ZipUtil().unzipCache(requireContext(), page.image)
                requireActivity().runOnUiThread {
                    val path = ZipUtil().getPathHtmlCache(requireContext(), page.image)
                    if (File(path).exists()) {
                        web.loadUrl("file://$path")
                        f.progress.visibility = View.GONE
                    }
                }
            }

        } else {
            val path = ZipUtil().getPathHtml(requireContext(), page.image, page.ed)

            if (File(path).exists()) {
                web.loadUrl("file://$path");
                f.progress.visibility = View.GONE
            } else {

                // the html is not there yet, try again later
                timerTask?.cancel()
                timerTask = Timer().schedule(2000) {
                    // The isAdded check ends the retry chain once the fragment is removed.
                    activity?.runOnUiThread { if (f.isAdded) f.loadWebView() }
                }

            }
        }

        // The PDF view is hidden because the page is shown in the WebView instead.
        pdfView.visibility = View.GONE;
    }


    override fun onPause() {
        super.onPause()
        Log.d("pdfViewFragment", "ONPAUSE")
        // Stops a pending reload so it does not fire while the fragment is paused.
        timerTask?.cancel()

    }


    /**
     * Runs on the caller's dispatcher (Main here). Only each network read is moved to
     * Dispatchers.Default, and file names already in the cache are skipped.
     */
    private suspend fun loadIconsVideo(page: Page) {
        page.videos.forEach {
            val icon = it.icon
            if (icon != null && icon.isNotEmpty()) {
                val fileName = extractFileName(icon)
                if (iconsVideo[fileName] == null)
                    iconsVideo[fileName] = withContext(Dispatchers.Default) {
                        ImageLoader.readBitmapFromNetwork(URL(it.icon))
                    }
            }

        }
    }

    private suspend   fun loadIconsLink(page: Page) {

        // The try wraps the whole loop, so one failing icon stops the remaining links of that page
        // from loading. Icons already stored are kept.
        try {
            page.links.forEach {

                val icon = it.icon
                if (icon != null && icon.isNotEmpty()) {
                    val fileName = extractFileName(icon)
                    if (iconsLink[fileName] == null)
                        iconsLink[fileName] = withContext(Dispatchers.Default) {
                            ImageLoader.readBitmapFromNetwork(URL(it.icon))
                        }
                }

            }

        } catch (e: Exception) {
            Log.e("PdfViewFragment", "loadIconsLink:: -> ${e.message}")
        }

    }

    /**
     * For example, "a/b/icon.png" gives "icon.png". A string without "/" is returned unchanged.
     */
    private fun extractFileName(fullPath: String): String {
        val listTemp = fullPath.split("/")
        return listTemp.get(listTemp.size - 1)
    }

    /**
     * Returns true whenever online, even if neither page names a PDF. In that case no loading
     * starts here.
     */
    private fun downloadPdf(): Boolean {
        if (requireArguments().getBoolean("online", false)) {

            val page1 = requireArguments().getSerializable("page") as Page

            val page2 = if (requireArguments().containsKey("page2")) requireArguments().getSerializable("page2") as Page?
            else null

            page1.pdf?.let {
                if (it.isNotEmpty()) downloadPdf(page1)
            }

            page2?.let {
                if (it.pdf?.isNotEmpty() == true) downloadPdf(it)
            }


            return true

        }

        return false
    }

    /**
     * If the temporary file already exists, it is loaded at once. Otherwise the message is hidden,
     * the progress bar is shown and the download runs in a background coroutine. loadPdf always
     * shows the "page" argument, so a finished "page2" download reloads that page rather than
     * page2.
     */
    private fun downloadPdf(page: Page) {


        val path = PdfFileExecute.getPdfPathTemporary(requireContext(), page.pdf)

        if (File(path).exists()) {
            Log.d("pdfView", "File Exists $path")
            loadPdf()
        } else {

            txtMessage.visibility = View.GONE
            progress.visibility = View.VISIBLE
            progress.bringToFront()

            Log.d("pdfView", "File NON Exists $path")


            GlobalScope.async {

                // Downloaded posts the reload to the UI thread. DownloadError checks that the view
                // still exists before swapping the progress bar for the message.
                PdfFileExecute().downloadPdf(requireContext(), page.pdf, object : PdfFileExecute.DownloadPdfDelegate {
                    override fun Downloaded(localPath: String) {
                        requireActivity().runOnUiThread {
                            println("downloaded ${page.pdf}")
                            synchronized(pdfView) { loadPdf() }
                        }
                    }

                    override fun DownloadError() {
                        print("DownloadError ${page.pdf}")
                        activity?.runOnUiThread {
                            if (view != null) {
                                progress.visibility = View.GONE
                                txtMessage.visibility = View.VISIBLE
                                txtMessage.bringToFront()
                            }
                        }
                    }
                }, page.ed, true).run()
            }


        }
    }

    /**
     * Online files come from the temporary path, and offline files come from the path built from
     * page.ed. A missing file is retried after 1 second. An exception or an empty PDF name shows
     * the message text instead.
     */
    open fun loadPdf() {

        val page = requireArguments().getSerializable("page") as Page

        var isOnline = requireArguments().getBoolean("online", false)

        if (page?.pdf != null && page.pdf?.isNotEmpty() == true) {
            val pathfile = (if (isOnline) {
                PdfFileExecute.getPdfPathTemporary(requireContext(), page.pdf)
            } else {
                PdfFileExecute.getPdfPath(context, page.pdf, page.ed)
            })

            txtMessage.visibility = View.GONE
            progress.visibility = View.VISIBLE
            progress.bringToFront()
            try {
                val file = File(pathfile)
                if (file.exists()) {

                    val pdf = page;
                    val fragment = this;
                    // Caps zooming at 10 times the base page size.
                    pdfView.maxZoom = 10f;
                    pdfView
                        .fromFile(file)
                        .onDraw { canvas, pageWidth, pageHeight, page ->


                            if (pdf.links.size > 0 || pdf.videos.size > 0) {
                                val viewHeight = pdfView.height
                                val factorX: Float
                                val factorY: Float

                                // When the rendered pageHeight is smaller than the view
                                // height, the page is zoomed out, so the zoom is divided out of
                                // the factors and the leftover height is kept in diffHeight;
                                // otherwise the factors map PDF units straight to drawn pixels.
                                if (viewHeight > pageHeight) {
                                    // Example: pageWidth 1200, zoom 2 and pdf.width 600 give
                                    // factorX = 1200 / 2 / 600 = 1.0. A view height of 1600 with
                                    // pageHeight 800 gives diffHeight 800.
                                    factorX = pageWidth / pdfView.zoom / pdf.width
                                    factorY = pageHeight / pdfView.zoom / pdf.height
                                    fragment.diffHeight = pdfView.height - pageHeight
                                } else {
                                    factorX = pageWidth / pdf.width
                                    factorY = pageHeight / pdf.height
                                    fragment.diffHeight = 0f
                                }
                                // Each call replaces linksRect and videosRect, so taps are tested
                                // against the rectangles from the most recent draw.
                                fragment.setLinks(canvas, pdf.links, factorX, factorY)
                                fragment.setVideos(canvas, pdf.videos, factorX, factorY)
                            }
                        }
                        .onLongPress(OnLongPressListener { event ->
                            fragment.callback.onLongTap()
                        })
                        .onTap(OnTapListener { e ->
                            val posLink = fragment.withinLink(e.x, e.y)

                            // Links are checked before videos. Only a tap outside both reaches
                            // callback.onTap.
                            if (posLink == null) {
                                val posVideoTemp = fragment.withinVideo(e.x, e.y)
                                if (posVideoTemp != null) fragment.openVideo(pdf, pdf.videos[posVideoTemp])
                                else fragment.callback.onTap()

                            } else {
                                fragment.openLink(pdf.links[posLink].href)

                            }


                            // Returning true tells PDFView the tap was handled.
                            true
                        }).onError(OnErrorListener { e ->
                            val timer = fragment.timerTask
                            if (timer != null) {
                                timer.cancel()
                            }

                            // retry loading after a short delay
                            val t = Timer("timerLoadPdf", false)
                            // Every load error schedules another loadPdf 1 second later on a new
                            // non-daemon Timer, with no limit on the number of attempts.
                            val timerTask = t.schedule(1000) {
                                fragment.activity?.runOnUiThread { fragment.loadPdf() }
                            }
                            fragment.timerTask = timerTask
                            Log.e("Debug", "PdfViewFragment::onError::" + e.message)
                        })
                        .onLoad(OnLoadCompleteListener { nbPages ->
                            fragment.progress.visibility = View.GONE
                            fragment.txtMessage.visibility = View.GONE
                            // Night mode and annotation rendering are applied only after loading
                            // completes.
                            fragment.pdfView.setNightMode(fragment.nightMode)
                            fragment.pdfView.enableAnnotationRendering(true)
                            Log.d("Debug", "PdfViewFragment::onLoad::$pathfile")
                        })

                        .load()

                } else {
                    Log.d("Debug", "PdfViewFragment::loadPdf::FileNotFoundException:: pathfile=" + pathfile)

                    // the file is not there yet, try again later
                    timerTask?.cancel()

                    // Same 1-second retry as the error path. The task is stored so onPause or the
                    // next attempt can cancel it.
                    val timer = Timer("timerLoadPdf", false)
                    val task = timerTask {
                        activity?.runOnUiThread { loadPdf() }
                    }
                    timer.schedule(task, 1000)
                    this.timerTask = task
                }
            } catch (e: Exception) {
                Log.e("Debug", "PdfViewFragment::loadPdf::error::" + e.message + " pathfile=" + pathfile)
                // Any exception while opening the file swaps the progress bar for the message
                // text.
                txtMessage.visibility = View.VISIBLE
                txtMessage.bringToFront()
                progress.visibility = View.GONE
            }
        } else {
            // A page without a PDF name shows the message text straight away.
            txtMessage.visibility = View.VISIBLE
            txtMessage.bringToFront()
            progress.visibility = View.GONE
            Log.e("Debug", "PdfViewFragment::PDF NULL")
        }

    }

    /**
     * The ARGB color int is positive only when its alpha is below 0x80 and the value is non-zero.
     * So the filled style is used just for such translucent fill colors. An opaque fill color is
     * negative and falls back to a stroked box in the link border color.
     */
    protected fun setLinks(canvas: Canvas, links: List<Link>, factorX: Float, factorY: Float) {
        linksRect = ArrayList<RectF>()

        for (l in links) {
            val myPaint = Paint()
            myPaint.isAntiAlias = true
            myPaint.strokeWidth = 2f
            myPaint.style = Paint.Style.STROKE
            val c = ContextCompat.getColor(requireContext(), R.color.fill_border_color);
            if (c > 0) {
                myPaint.style = Paint.Style.FILL_AND_STROKE
                myPaint.color = ContextCompat.getColor(requireContext(), R.color.fill_border_color)
            } else {
                myPaint.style = Paint.Style.STROKE
                myPaint.color = ContextCompat.getColor(requireContext(), R.color.link_border_color)
            }
            // Example: x 100, width 50 and factorX 2 give left 200 and right 300. The rectangle is
            // in page coordinates, which withinList expects.
            val left: Float = l.x * factorX
            val top: Float = l.y * factorY
            val right: Float = left + l.width * factorX
            val bottom: Float = top + l.height * factorY
            val rect = RectF(left, top, right, bottom)
            canvas.drawRect(rect, myPaint)

            if (l.icon != null && l.icon?.isNotEmpty()==true)
            {
                // The icon is drawn only once its bitmap is cached. The redraw at the end of the
                // icon loading picks up late arrivals.
                loadImage(iconsLink,canvas ,l.icon ,left.toInt() ,top.toInt()  ,right.toInt() ,bottom.toInt())
            }

            linksRect!!.add(rect)
        }
    }

    /**
     * Unlike links, no box is drawn for a video, only its icon. diffX shifts every rectangle
     * horizontally and is not passed by this class.
     */
    open fun setVideos(canvas: Canvas, videos: List<Video>, factorX: Float, factorY: Float, diffX: Float? = null) {
        val myPaint = Paint()
        myPaint.isAntiAlias = true
        myPaint.strokeWidth = 2f
        myPaint.style = Paint.Style.STROKE
        videosRect = ArrayList<RectF>()
        for (v in videos) {
            var left: Float = v.x * factorX
            if (diffX != null)
                left += diffX;

            val top: Float = v.y * factorY
            val right: Float = left + v.width * factorX
            val bottom: Float = top + v.height * factorY
            val rect = RectF(left, top, right, bottom)

            if (v.icon != null && v.icon?.isNotEmpty()==true)
            {
                loadImage(iconsVideo,canvas ,v.icon ,left.toInt() ,top.toInt() ,right.toInt() ,bottom.toInt())

            }
            videosRect!!.add(rect)
        }
    }

    private fun loadImage(iconsFile: MutableMap<String, Bitmap>, canvas: Canvas, icon: String, left: Int, top: Int, right: Int, bottom: Int) {
        val bitmap = iconsFile.get(extractFileName(icon))
        if (bitmap != null) {
            // A null source rectangle draws the whole bitmap scaled into the box.
            canvas.drawBitmap(bitmap, null, Rect(left, top, right, bottom), null)
        }
    }

    /**
     * Converts the tap from view coordinates to page coordinates by subtracting the PDFView
     * offsets. For example, an x offset of -300 and a tap at x 100 give xMapped 400. Edges count
     * as inside, and the first matching index is returned.
     */
    open fun withinList(list: ArrayList<RectF>, x: Float, y: Float): Int? {
        // force user tap inside box
        val xMapped: Float = x - pdfView.currentXOffset
        val yMapped: Float = y - pdfView.currentYOffset
        for (i in 0 until list.size) {
            val r = list[i]
            if (xMapped >= r.left &&
                    xMapped <= r.right &&
                    yMapped >= r.top &&
                    yMapped <= r.bottom) {
                return i
            }
        }
        return null
    }


    /**
     * Returns null before the first draw has built the video rectangles.
     */
    open fun withinVideo(x: Float, y: Float): Int? {
        videosRect?.let {
            return withinList(it, x, y)
        }
        return null

    }

    /**
     * Returns null before the first draw has built the link rectangles.
     */
    open fun withinLink(x: Float, y: Float): Int? {
        linksRect?.let {
            return withinList(it, x, y)
        }
        return null
    }

    /**
     * Passes the video's fields and the page's cd and ed to VideoActivity as intent extras.
     */
    open fun openVideo(page: Page, videoClicked: Video) {
        val bundle = Bundle()
        val videoIntent = Intent(context, VideoActivity::class.java)
        val videoId = videoClicked.video_id
        bundle.putInt("id_video", videoClicked.dbId)
        bundle.putString("cd", page.cd)
        bundle.putString("ed", page.ed)
        bundle.putString("video_id", videoId)
        bundle.putInt("online", videoClicked.online)
        bundle.putString("href", videoClicked.href)
        videoIntent.putExtras(bundle)
        requireContext().startActivity(videoIntent)
    }

    open fun openLink(href: String) {
        // "anch12" navigates to page 12, and values of 0 or below are ignored. A non-numeric
        // suffix makes toInt throw a NumberFormatException.
        if (href.startsWith("anch")) {
            val posPageMapped: Int = href.removePrefix("anch").toInt()
            if (posPageMapped > 0) {
                this.callback.navigate(posPageMapped)
            }
        } else {
            // Any other href is handed to the system as a view intent. It is skipped when the
            // fragment has no context.
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(href)
            val ctx = this.context
            ctx?.startActivity(i)
        }
    }

    /**
     * Implemented by the host and set through setProperties. navigate receives the number parsed
     * from an "anch" link.
     */
    interface OnPdfReaderListener {
        fun onLongTap()
        fun onTap()
        fun navigate(pageId: Int)
    }


}
