/*
 * Binds a horizontal list of issues to rows that show a cover, a title and favorite, download,
 * share and options buttons, and hands every action to functions supplied by the caller. Favorite
 * and downloaded icons are worked out from lstFavorite and lstDownload at bind time. Most click
 * handlers find their issue again through the edition value stored in the clicked view's tag. The
 * PdfController taken from the application decides whether a row shows download progress, and
 * onViewRecycled collapses both panels before a holder is reused. The title colour, the margins
 * and the frame backgrounds come from the issue's publish record, the dark-mode setting and two
 * boolean resources.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil
import java.util.ArrayList

/**
 * The three lists are public vars read on every bind and every click; the adapter never refreshes
 * itself, so a replaced list shows in the icons only after rows are rebound. fncFavoriteClick and
 * fncDownloadClick return whether the row's icon should change.
 */
class NeoFlipHarpersHorizontalAdapter(
    var lstIssue: ArrayList<Issue>,
    var lstFavorite: List<Favorite>,
    var lstDownload: List<Issue>,
    private val fncClick: (Issue) -> Unit,
    private val fncFavoriteClick: (Issue, Boolean) -> Boolean,
    private val fncDownloadClick: (Issue, ImageView, ViewGroup) -> Boolean,
    private val fncDownloadStatus: (Issue, ImageView, ViewGroup, CircularProgressIndicator) -> Unit,
    private val fncDownloadCancel: (Issue, ImageView, ViewGroup) -> Unit,
    private val fncRecycled: (CircularProgressIndicator) -> Unit
) : RecyclerView.Adapter<NeoFlip2HorizontalHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder; while it is still null, onBindViewHolder binds
     * nothing.
     */
    private var context: Context? = null

    /**
     * Collapsing both panels keeps a reused holder from showing another row's open options or
     * download state, and the caller receives the holder's progress indicator.
     */
    override fun onViewRecycled(holder: NeoFlip2HorizontalHolder) {
        holder.layoutOptions.visibility = View.GONE
        holder.layoutDownload.visibility = View.GONE

        fncRecycled(holder.progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2HorizontalHolder {

        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context!!)
            .inflate(R.layout.it_neoflip_harpers_horizontal, parent, false)

        context = parent.context
        return NeoFlip2HorizontalHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2HorizontalHolder, position: Int) {
        val itm = lstIssue[position]

        context?.let { context ->

            val app = context.applicationContext as MavenFlipApp
            // The cast assumes the app's downloader controller is a PdfController; any other type
            // throws here.
            val controller = app.downloaderController as PdfController

            //<editor-fold desc="IMAGE">
            holder.imgCover.tag = null
            Glide.with(context).load(itm.capaedicao).into(holder.imgCover)
            // The cover listener and the options-panel listener read this position tag, which is
            // the position at bind time.
            holder.imgCover.tag = position

            holder.imgCover.setOnClickListener {
                val issue = lstIssue[it.tag as Int]
                fncClick(issue)
            }
            //</editor-fold>

            //<editor-fold desc="TEXT">
            if (context.resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded()) {
                // The text is set only when the callback runs, so until then the view keeps its
                // previous title.
                TranslatorUtil.translate(itm.titulo) { translated ->
                    holder.txtTitle.text = translated
                }
            } else {
                holder.txtTitle.text = itm.titulo
            }
            holder.txtTitle.setTextColor(
                ContextCompat.getColor(context, R.color.neoFlipNDCorHintCelulaPadrao)
            )
            //</editor-fold>

            //<editor-fold desc="OPTIONS">
            holder.layoutOptions.setOnClickListener {
                val issue = lstIssue[holder.imgCover.tag as Int]
                // Tapping an open panel closes it; otherwise the issue is opened as if the cover
                // were tapped.
                if (holder.layoutOptions.visibility == View.VISIBLE) {
                    holder.layoutOptions.visibility = View.GONE
                } else {
                    fncClick(issue)
                }
            }
            //</editor-fold>

            //<editor-fold desc="BUTTON OPTIONS">
            holder.imgOptions.tag = itm.ed
            // Each tap toggles the options panel and refreshes the download controls for the
            // tagged edition.
            holder.imgOptions.setOnClickListener {
                val ed = it.tag as String
                holder.layoutOptions.visibility =
                    if (holder.layoutOptions.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                // While a download is running, the caller gets the views needed to show its
                // progress.
                if (controller.isDownloading(ed)) {
                    fncDownloadStatus(
                        lstIssue.first { item -> item.ed == ed },
                        holder.imgDownload,
                        holder.layoutDownload,
                        holder.progress
                    )

                } else {
                    holder.layoutDownload.visibility = View.GONE
                    // Outside a download, the icon offers removal when the edition is in
                    // lstDownload, and download otherwise.
                    holder.imgDownload.setImageResource(
                        if (lstDownload.any { download -> download.ed == ed })
                            R.drawable.ic_neoflip_harpers_remove_edition else R.drawable.ic_neoflip_harpers_download
                    )
                    holder.layoutDownload.visibility = View.GONE
                    holder.imgDownload.visibility = View.VISIBLE
                }
            }
            //</editor-fold>

            //<editor-fold desc="BUTTON FAVORITE">
            val isFavorite = lstFavorite.any { fav -> fav.ed == itm.ed }
            holder.imgFavorite.setImageResource(
                if (isFavorite) R.drawable.ic_neoflip_harpers_favorite_marked
                else R.drawable.ic_neoflip_harpers_favorite
            )

            holder.imgFavorite.tag = itm.ed
            holder.imgFavorite.setOnClickListener {
                val ed = it.tag as String
                // A non-null favorite means the issue is already marked, so true is passed. The
                // flag comes from lstFavorite, not from the icon, so it changes only when the
                // caller replaces the list.
                val favorite = lstFavorite.firstOrNull { fav -> fav.ed == ed }
                // first throws NoSuchElementException if lstIssue no longer holds this edition.
                val issue = lstIssue.first { item -> item.ed == ed }
                if (fncFavoriteClick(issue, favorite != null)) {
                    // The icon flips only when the caller reports success; for example, favorite
                    // == null plus true shows the marked icon.
                    holder.imgFavorite.setImageResource(
                        if (favorite == null) R.drawable.ic_neoflip_harpers_favorite_marked
                        else R.drawable.ic_neoflip_harpers_favorite
                    )
                }
            }
            //</editor-fold>

            //<editor-fold desc="BUTTON DOWNLOAD">
            val isDownload = lstDownload.any { fav -> fav.ed == itm.ed }
            holder.imgDownload.setImageResource(
                if (isDownload) R.drawable.ic_neoflip_harpers_remove_edition
                else R.drawable.ic_neoflip_harpers_download
            )

            holder.imgDownload.tag = itm.ed
            holder.imgDownload.setOnClickListener {
                val ed = it.tag as String
                val download = lstDownload.firstOrNull { other -> other.ed == ed }
                val issue = lstIssue.first { item -> item.ed == ed }
                // Here the options panel is passed, not the download panel.
                if (fncDownloadClick(issue, holder.imgDownload, holder.layoutOptions)) {
                    // Only a new download (edition not in lstDownload) starts the progress
                    // display; a successful removal needs nothing more.
                    if (download == null) {
                        fncDownloadStatus(issue, holder.imgDownload, holder.layoutDownload, holder.progress)
                    }
                }
            }

            holder.layoutDownload.tag = itm.ed
            holder.layoutDownload.setOnClickListener {
                val ed = it.tag as String
                val issue = lstIssue.first { item -> item.ed == ed }
                // Tapping the progress panel asks the caller to cancel that edition's download.
                fncDownloadCancel(issue, holder.imgDownload, holder.layoutDownload)
            }
            //</editor-fold>

            //<editor-fold desc="BUTTON SHARE">
            holder.imgShare.setOnClickListener {
                // Unlike the other listeners, this one uses the item captured at bind time.
                val linkShare =itm.linkshare

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                // The shared text is the otherMsg string, a space, then the link.
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    context.resources.getString(R.string.otherMsg) + " " + linkShare
                )
                context.startActivity(
                    Intent.createChooser(
                        shareIntent, "Share using generico"
                    )
                )
            }
            //</editor-fold>

            //<editor-fold desc="BACKGROUND">
            holder.viewFrameText.background = null
            // Clears a tint left by an earlier bind, so a reused holder drops the previous
            // publish's font colour before it is reapplied.
            DrawableCompat.setTintList(holder.imgOptions.drawable, null)
            DarkModeUtil.setDarkMode(context, holder.itemView as ViewGroup, listOf(R.id.frameText, R.id.frameImage))

            // When the item has no idPublish, the stored issue with the same edition supplies it,
            // and 0 is used if none is found.
            val idPublish = if (itm.idPublish != null) itm.idPublish else {
                val issue = app.getDatasourceReadonly().getIssueByEd(itm.ed)
                issue?.idPublish ?: 0
            }
            val readonly = app.getDatasourceReadonly()
            // idPublish cannot be null here because both branches above produce a value.
            val publish = readonly.getPublish(idPublish!!)

            // Custom colours apply only when isBackgroundIssue is true and a background colour is
            // given. Every branch sets the same 12 and 5 margins, in raw pixels because they go
            // straight into the layout params.
            if (publish?.isBackgroundIssue == true) {
                if (publish.backgroundIssueColor != null && publish.backgroundIssueColor!!.isNotEmpty()) {
                    try {
                        val backgrounColor = Color.parseColor(publish.backgroundIssueColor)
                        // Both colours are parsed before any view changes, so a bad or missing
                        // font colour also leaves the background unset; the catch below only logs.
                        val fontColor = Color.parseColor(publish.backgroundIssueFontColor)

                        holder.viewFrameText.background = ColorDrawable(backgrounColor)
                        holder.txtTitle.setTextColor(fontColor)
                        (holder.txtTitle.layoutParams as ViewGroup.MarginLayoutParams).apply {
                            leftMargin = 12
                            rightMargin = 5
                        }

                        // mutate() keeps the tint from reaching other views that share the same
                        // drawable state.
                        DrawableCompat.setTint(
                            holder.imgOptions.drawable.mutate(),
                            fontColor
                        )

                    } catch (ex: Exception) {
                        Log.e("Harpers", "COLORS ISSUE COM PROBLEMAS")
                    }
                } else {
                    (holder.txtTitle.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        leftMargin = 12
                        rightMargin = 5
                    }
                }
            } else {
                (holder.txtTitle.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = 12
                    rightMargin = 5
                }
            }

            // A neoFlip build gets a themed border drawable on the cover. A neoFlipHarpers build
            // gets a rounded frame behind the image, and any other build gets neither.
            if (context.resources.getBoolean(R.bool.neoFlip)) {
                val isDarkMode = DarkModeUtil.isDarkMode(context)
                holder.imgCover.background = ContextCompat.getDrawable(
                    context, if (isDarkMode) R.drawable.bg_neoflip_image_border_dark
                    else R.drawable.bg_neoflip_image_border_normal
                )
            } else if (context.resources.getBoolean(R.bool.neoFlipHarpers)) {
                val colorBack =
                    ContextCompat.getColor(
                        context, if (DarkModeUtil.isDarkMode(context))  R.color.neoFlipBackColorDark
                        else R.color.neoFlipBackColor
                    )
                val colorStroke =
                    Color.parseColor(if (DarkModeUtil.isDarkMode(context)) "#4E4E4E" else "#B6B6B6")
                // This gives a 6-pixel corner radius and a 1-pixel stroke whose grey depends on
                // dark mode.
                setBackImage(holder.viewFrameImage, colorBack, colorStroke, 6f)
            }
            //</editor-fold>

        }
    }

    /**
     * Builds a new GradientDrawable on each call, so every row owns its own background.
     */
    private fun setBackImage(obj: ViewGroup, colorBack: Int, colorStroke: Int, corner: Float) {
        val shape = GradientDrawable()
        shape.setColor(colorBack)
        shape.cornerRadius = corner
        shape.setStroke(1, colorStroke)
        obj.background = shape
    }

    /**
     * The count follows lstIssue directly, so replacing that list changes the count at once,
     * without a notify call.
     */
    override fun getItemCount(): Int = lstIssue.size
}
