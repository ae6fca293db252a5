package com.maven.mavenflip.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import com.squareup.picasso.Picasso
import java.io.File

/**
 * The page chooser of the PDF reader: a carousel of page thumbnails, or of the sections.
 * onClick gets the index of the chosen page in pages. Reading online, the PDFs of the pages the
 * carousel shows are asked for ahead, so a chosen page opens at once.
 */
class PdfReaderPagesAdapter(
    private val context: Context,
    private val pages: List<Page>,
    private val indexes: List<Index>,
    private val typeView: TypeView,
    private val cd: String,
    private val isOnline: Boolean,
    private var listener: OnPdfReaderPagesListener?
) : PagerAdapter() {

    enum class TypeView { ByPage, ByIndex }

    interface OnPdfReaderPagesListener {
        fun onClick(position: Int)
        fun download(url: String)
    }

    override fun getCount(): Int = if (typeView == TypeView.ByPage) pages.size else indexes.size

    // The page an item stands for: itself, or the first page of its section
    private fun pageIndex(position: Int): Int =
        if (typeView == TypeView.ByPage) position
        else maxOf(0, pages.indexOfFirst { it.pageId == indexes[position].pageId })

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.view_pdf_reader_page, container, false)
        val index = pageIndex(position)
        val page = pages[index]

        view.findViewById<TextView>(R.id.pdfReaderPageLabel).text =
            if (typeView == TypeView.ByPage) "${index + 1}" else indexes[position].title

        val image = view.findViewById<ImageView>(R.id.pdfReaderPageThumb)
        val thumb = File("${context.filesDir}/$cd/${page.ed}/${page.pageId}THUMB")
        if (!isOnline && thumb.exists()) Picasso.get().load(thumb).into(image)
        else if (!page.thumb.isNullOrEmpty()) Picasso.get().load(page.thumb).into(image)

        val pdf = page.pdf
        if (isOnline && !pdf.isNullOrEmpty() && !File(PdfFileExecute.getPdfPathTemporary(context, pdf)).exists())
            listener?.download(pdf)

        view.setOnClickListener { listener?.onClick(index) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    /** The reader is closing: nothing more is asked of it. */
    fun dispose() {
        listener = null
    }
}
