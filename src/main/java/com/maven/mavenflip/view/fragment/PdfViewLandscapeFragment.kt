/*
 * Shows one page, or two pages side by side, of an edition's PDF in a PDFView for landscape
 * reading, and routes taps to links, videos and right-page hotspots. loadPdf finds each page's
 * file, using the temporary path when online. While a file is missing it re-runs itself every
 * second. When there are two pages, it merges the two files into one cached file with PDFBox
 * before setting up the viewer. The onDraw callback writes pageWidth, pageHeight and the scale
 * factors, and clickInDoublePageRight later reads them to map taps. The inherited loaded flag
 * stops a second load, and every failure path clears it so the retry can run.
 */
package com.maven.mavenflip.view.fragment

import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Page
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import java.io.File
import java.io.FileInputStream
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.math.abs

class PdfViewLandscapeFragment : PdfViewFragment() {

    /**
     * requireView throws until onCreateView has returned a view, so these lazy views must only be
     * read after the view exists.
     */
    private val pdfView: PDFView by lazy { requireView().findViewById(R.id.readerPdfView) }
    override val progress: ProgressBar by lazy { requireView().findViewById(R.id.pdfViewProgress) }

    /**
     * Each of these four fields is zero until the first onDraw, so a tap before any draw maps to
     * page coordinate 0.
     */
    private var pageWidth: Float = 0f
    private var pageHeight: Float = 0f
    private var factorX: Float = 0f
    private var factorY: Float = 0f

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    /**
     * Writes whatever sources the caller already added to ut into the cache file at path, but only
     * if that file does not exist yet. An exception is only logged, and the file is returned
     * anyway.
     */
    private fun mergePdf(ut: PDFMergerUtility, path: String): File {
        val f = File(requireActivity().externalCacheDir, path)
        if (!f.exists()) {
            f.outputStream().use {
                try {
                    ut.destinationStream = it
                    // Temp-file-only memory usage buffers the merge on disk instead of the heap.
                    ut.mergeDocuments(MemoryUsageSetting.setupTempFileOnly())
                } catch (e: Exception) {
                    Log.e("mergePdf", e.message.toString())
                }
            }
        }
        return f
    }

    /**
     * Merges file1 and then file2, so file1 becomes page 0 and file2 page 1. Returns null after
     * deleting the output on failure, which makes loadPdf clear loaded and retry.
     */
    private fun mergePdf(file1: File, file2: File, mergedFileName: String): File? {
        val utility = PDFMergerUtility()
        val mergedFile = File(requireActivity().externalCacheDir, mergedFileName)

        // The file name alone acts as the cache key, so a file left by an earlier run is reused
        // without reading it.
        if (mergedFile.exists())
            return mergedFile

        mergedFile.outputStream().use { outputStream ->
            try {
                utility.addSource(file1)
                utility.addSource(file2)
                utility.destinationStream = outputStream
                utility.mergeDocuments(MemoryUsageSetting.setupTempFileOnly())
            } catch (e: Exception) {
                mergedFile.delete()
                Log.e("mergePdf", e.message.toString())
                return null
            }
        }
        return mergedFile
    }

    override fun loadPdf() {
        val page = requireArguments().getSerializable("page") as Page
        val page2 = requireArguments().getSerializable("page2") as Page?
        val online = requireArguments().getBoolean("online", false)

        // Returns without changes while the activity is going away, because the requireContext and
        // runOnUiThread calls below need a live activity.
        if (requireActivity().isFinishing || requireActivity().isDestroyed) {
            return
        }

        progress.visibility = View.VISIBLE
        pdfView.maxZoom = 10f
        var file1: File? = File(
            if (online) PdfFileExecute.getPdfPathTemporary(
                requireContext(),
                page.pdf
            ) else PdfFileExecute.getPdfPath(context, page.pdf, page.ed)
        )
        // file1 is nullable only because it is later replaced by the merge result.
        var file1Exists = file1!!.exists()
        if (file1Exists) {
            Log.d("pdfViewLandscape", "File1 Exists ${file1!!.absolutePath}")
        }
        // file2 is null both when there is no second page and when the second page has no pdf.
        var file2 = page2?.let {
            if (it.pdf != null)
                File(
                    if (online) PdfFileExecute.getPdfPathTemporary(
                        requireContext(),
                        it.pdf
                    ) else PdfFileExecute.getPdfPath(context, it.pdf, page2.ed)
                )
            else
                null
        }
        // A missing second page counts as existing, so only file1 decides whether a single page
        // can load.
        var file2Exists = if (file2 != null) {
            file2.exists()
        } else {
            true
        }
        if (file2Exists && file2 != null) {
            Log.d("pdfViewLandscape", "File2 Exists ${file2.absolutePath}")
        }

        // The paths are resolved before this check, but an already loaded view only needs the
        // spinner hidden.
        if (loaded) {
            progress.visibility = View.GONE
            return
        }

        // Retry path: a one-shot timer fires after 1000 ms and cancels its own thread. It
        // re-enters loadPdf on the UI thread only if the fragment is still attached.
        if (!file1Exists || !file2Exists) {
            if (isAdded) {
                Log.d("pdfViewLandscape", "Trying again")
                val timer = Timer("timerLoadPdf", false)
                timerTask = timer.schedule(1000) {
                    timer.cancel()
                    if (isAdded) {
                        requireActivity().runOnUiThread { loadPdf() }
                    }
                }
            }
            return
        }

        // Set before the merge so that a call arriving meanwhile returns at the loaded check.
        loaded = true

        // If extractFileName yields 12.pdf and 13.pdf, the merged name becomes 12_13.pdf.
        val fileName = if (file2 == null) {
            PdfFileExecute.extractFileName(file1!!.absolutePath)
        } else {
            val file1Name =
                PdfFileExecute.extractFileName(file1!!.absolutePath).replace(".pdf", "")
            val file2Name = PdfFileExecute.extractFileName(file2.absolutePath)
            "${file1Name}_${file2Name}"
        }

        if (file2 != null) {
            file1 = mergePdf(file1!!, file2, fileName)
        }

        // After the merge, null means the merge failed, so the flag is reset and the same
        // one-second retry runs.
        if (file1 == null) {
            loaded = false
            if (isAdded) {
                Log.d("pdfViewLandscape", "Trying again")
                val timer = Timer("timerLoadPdf", false)
                timerTask = timer.schedule(1000) {
                    timer.cancel()
                    if (isAdded) {
                        requireActivity().runOnUiThread { loadPdf() }
                    }
                }
            }
            return
        } else {
            val configurator = pdfView.fromStream(FileInputStream(file1))
                .pageFitPolicy(FitPolicy.BOTH)

            // Shows only the pages the file contains: page 0 alone, or pages 0 and 1 of the merged
            // file.
            if (file2 == null)
                configurator.pages(0)
            else
                configurator.pages(0, 1)

            // Tap priority is a left-page link, then a left-page video, then any right-page
            // hotspot, and finally the general callback. Returning true consumes the tap.
            configurator.swipeHorizontal(true)
                .onTap { e ->
                    var isSomethingWasPressed = withinLink(e.x, e.y)

                    if (isSomethingWasPressed == null) {
                        isSomethingWasPressed = withinVideo(e.x, e.y)
                        isSomethingWasPressed?.let {
                            openVideo(page, page.videos[it])
                        }
                    } else {
                        val href = page.links[isSomethingWasPressed].href
                        openLink(href)
                    }
                    // A found video index keeps this value non-null, so a video hit skips the
                    // right-page check.
                    if (isSomethingWasPressed == null) {
                        isSomethingWasPressed = if (page2 != null) {
                            val pressedDoublePageRight =
                                processClickDoublePageRight(page2, pdfView, e)
                            // The 1 is only a non-null marker meaning the right page handled the
                            // tap.
                            if (pressedDoublePageRight) 1 else null
                        } else {
                            null
                        }
                    }
                    if (isSomethingWasPressed == null) {
                        callback?.onTap()
                    }
                    true
                }
                .onDraw { canvas, _pageWidth, _pageHeight, _ ->
                    pageHeight = _pageHeight
                    pageWidth = _pageWidth

                    // When the page is shorter than the view, the zoom is divided out. For
                    // example, _pageWidth 1000 at zoom 2 with page.width 500 gives factorX 1 here,
                    // but 2 in the other branch. diffHeight keeps the vertical gap.
                    if (pdfView.height > _pageHeight) {
                        factorX = _pageWidth / pdfView.zoom / page.width
                        factorY = _pageHeight / pdfView.zoom / page.height
                        diffHeight = (pdfView.height.toFloat() - _pageHeight.toFloat())
                    } else {
                        factorX = _pageWidth / page.width
                        factorY = _pageHeight / page.height
                        diffHeight = 0f
                    }

                    setLinks(
                        canvas,
                        page.links, factorX, factorY
                    )

                    setVideos(
                        canvas,
                        page.videos, factorX, factorY
                    )

                    // The right page's videos reuse the left page's factors and get _pageWidth as
                    // an extra argument. The right page's links are not drawn here.
                    page2?.let {
                        setVideos(
                            canvas,
                            it.videos, factorX, factorY, _pageWidth
                        )
                    }
                }
                .onLoad { nbPages ->
                    pdfView.setNightMode(nightMode)
                    pdfView.enableAnnotationRendering(true)
                    progress.visibility = View.GONE
                    Log.d("pdfViewLandscape", "Onload")
                }
                .onError { error ->
                    Log.e("pdfViewLandscape", "OnError ${error.localizedMessage}")
                    // Clearing loaded lets the retried loadPdf get past its guard.
                    loaded = false
                    if (isAdded) {
                        val timer = Timer("timerLoadPdf", false)
                        timerTask = timer.schedule(1000) {
                            timer.cancel()
                            if (isAdded) {
                                requireActivity().runOnUiThread { loadPdf() }
                            }
                        }
                    }
                }
                .load()
        }
    }

    /**
     * Tests the tap against the right page's links, then its videos, then its galleries, and stops
     * at the first hit. A link hit opens its href, a video hit opens the video, and a gallery hit
     * only reports true, which suppresses the general tap callback.
     */
    private fun processClickDoublePageRight(model: Page, imgView: PDFView, e: MotionEvent): Boolean {
        var isSomethingWasPressed: Boolean = false
        model.links?.let {
            for (j in it.indices) {
                val location = it[j]
                // Hotspots are rectangles in page model units. For example, x 10, y 20, width 30,
                // height 40 gives RectF(10, 20, 40, 60).
                val widthHeight = RectF(
                    location.x.toFloat(), location.y.toFloat(),
                    (location.x + location.width).toFloat(),
                    (location.y + location.height).toFloat()
                )
                isSomethingWasPressed = clickInDoublePageRight(imgView, e.x, e.y, widthHeight, model)
                if (isSomethingWasPressed) {
                    val href = model.links[j].href
                    openLink(href)
                    break
                }
            }
        }
        if (!isSomethingWasPressed) {
            model.videos?.let {
                for (j in it.indices) {
                    val location = it[j]
                    val widthHeight = RectF(
                        location.x.toFloat(), location.y.toFloat(),
                        (location.x + location.width).toFloat(),
                        (location.y + location.height).toFloat()
                    )
                    isSomethingWasPressed = clickInDoublePageRight(imgView, e.x, e.y, widthHeight, model)
                    if (isSomethingWasPressed) {
                        val href = model.videos[j].href
                        if (href.split("=").isNotEmpty()) {
                            openVideo(model, model.videos[j])
                        }
                        break
                    }
                }
            }
        }
        if (!isSomethingWasPressed) {
            model.galleries?.let {
                for (j in it.indices) {
                    val location = it[j]
                    val widthHeight = RectF(
                        location.x.toFloat(), location.y.toFloat(),
                        (location.x + location.width).toFloat(),
                        (location.y + location.height).toFloat()
                    )
                    isSomethingWasPressed = clickInDoublePageRight(imgView, e.x, e.y, widthHeight, model)
                    if (isSomethingWasPressed) {
                        break
                    }
                }
            }
        }
        return isSomethingWasPressed
    }

    // Maps a tap to page coordinates of the right-hand page and tests it against rect
    private fun clickInDoublePageRight(
        pdfView: PDFView,
        x: Float,
        y: Float,
        rect: RectF,
        model: Page,
    ): Boolean {
        // diffX is the tap's horizontal fraction across the right page. When two pages are wider
        // than the view, the document x is |offset| + x. For example, pageWidth 800, offset -600
        // and x 400 give 1000/800 - 1 = 0.25. When the pages fit, the right page spans from
        // width/2 to width - offset. For example, width 1000, offset 0 and x 750 give 0.5. A tap
        // left of the right page maps to 0.
        val diffX = if (pageWidth * 2 > pdfView.width) {
            if ((abs(pdfView.currentXOffset) + x) >= (pageWidth * 2 / 2)) {
                (((abs(pdfView.currentXOffset) + x) / (pageWidth * 2 / 2)) - 1)
            } else {
                0f
            }
        } else {
            if (x >= (pdfView.width / 2)) {
                if (x < (pdfView.width - pdfView.currentXOffset)) {
                    (x - (pdfView.width / 2)) / ((pdfView.width - pdfView.currentXOffset) - (pdfView.width / 2))
                } else {
                    0f
                }
            } else {
                0f
            }
        }

        // The 100 and /100 cancel, so this is diffX × model.width. For example, 0.25 × 600 gives
        // 150.
        val _x = (100 * diffX * model.width) / 100

        // For a page taller than the view, the scrolled position counts. For example, offset -500,
        // y 500 and pageHeight 2000 give 0.5.
        val diffY = if (pdfView.height >= pageHeight) {
            (y / pdfView.height)
        } else {
            (abs(pdfView.currentYOffset) + y) / pageHeight
        }

        val _y = (100 * diffY * model.height) / 100

        // The test happens in page model units, the same units used to build rect.
        return rect.contains(_x, _y)
    }
}
