/*
 * Binds a list of Issue objects to RecyclerView rows that show a cover, a title and controls for
 * options, favorite, download and share. Most actions are handed back through the function
 * parameters given to the constructor, so the hosting screen does the actual navigation,
 * favoriting and downloading while the adapter only swaps icons and toggles panels. Favorite and
 * download state come from lstFavorite and lstDownload by matching the ed field. Click handlers
 * find the issue again through values stored in view tags rather than the item captured at bind
 * time. Row colors depend on resource flags, dark mode and an optional publish record read from
 * the app's read-only data source.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.annotation.SuppressLint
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

/**
 * fncFavoriteClick gets the issue and whether it is currently a favorite, and its Boolean result
 * decides whether the heart icon flips. fncDownloadClick's Boolean result decides whether download
 * progress tracking starts.
 */
class NeoFlipHarpersListEditionAdapter(
    var lstIssue: ArrayList<Issue>,
    var lstFavorite: List<Favorite>,
    var lstDownload: List<Issue>,
    private val fncClick: (Issue) ->(Unit),
    private val fncFavoriteClick: (Issue, Boolean) -> Boolean,
    private val fncDownloadClick: (Issue, ImageView, ViewGroup) -> Boolean,
    private val fncDownloadStatus: (Issue, ImageView, ViewGroup, CircularProgressIndicator) -> (Unit),
    private val fncDownloadCancel: (Issue, ImageView, ViewGroup) -> (Unit),
    private val fncRecycled: (CircularProgressIndicator) -> (Unit),

) : RecyclerView.Adapter<NeoFlip2ListEditionHolder>() {
    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first holder exists,
     * and onBindViewHolder returns early while it is null.
     */
    private var context: Context? = null
    /**
     * Holders are reused, so the options and download panels are closed here, and fncRecycled lets
     * the host detach this row's progress indicator from any running download.
     */
    override fun onViewRecycled(holder: NeoFlip2ListEditionHolder) {
        holder.layoutOptions.visibility = View.GONE
        holder.layoutDownload.visibility = View.GONE
        fncRecycled(holder.progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2ListEditionHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.it_neoflip_harpers_list_edition, parent, false
        )
        this.context = parent.context

        return NeoFlip2ListEditionHolder(view)
    }

    override fun onBindViewHolder(
        holder: NeoFlip2ListEditionHolder,
        @SuppressLint("RecyclerView") position: Int
    ) {
        val issue = lstIssue[position]
        // Nothing to bind until a view holder has been created
        val context = this.context ?: return

        // Assumes the application class is MavenFlipApp and its downloader is a PdfController; the
        // casts throw otherwise.
        val app = context.applicationContext as MavenFlipApp
        val downloadManager = app.downloaderController as PdfController

        // The cover tag holds the adapter position, and the cover and layoutOptions click handlers
        // read it back to look up the issue at click time.
        holder.imgCover.tag = null
        Glide.with(context).load(issue.capaedicao).into(holder.imgCover)
        holder.imgCover.tag = position

        holder.imgCover.setOnClickListener {
            this.fncClick(lstIssue[it.tag as Int])
        }

        // The tag guards the asynchronous translation: if this holder is rebound to a different ed
        // before the callback fires, the tag no longer matches and the late text is dropped.
        holder.txtTitle.tag = issue.ed
        if (context.resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded()) {
            TranslatorUtil.translate(issue.titulo) { translatedText ->
                if (holder.txtTitle.tag == issue.ed) holder.txtTitle.text = translatedText
            }
        } else {
            holder.txtTitle.text = issue.titulo
        }
        holder.txtTitle.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.neoFlipNDCorHintCelulaPadrao
            )
        )

        // The first tap on an open options panel only closes it, and a tap while it is closed
        // opens the issue through fncClick.
        holder.layoutOptions.setOnClickListener { it ->
            val issue = lstIssue[holder.imgCover.tag as Int]
            if (holder.layoutOptions.visibility == View.VISIBLE) {
                holder.layoutOptions.visibility = View.GONE
            } else {
                this.fncClick(issue)
            }
        }

        holder.imgOptions.tag = issue.ed
        // Toggles the options panel, then either reattaches the progress views to a running
        // download for this ed or shows the plain icon: remove when the ed is in lstDownload,
        // download otherwise.
        holder.imgOptions.setOnClickListener { it2 ->
            val ed = it2.tag as String
            holder.layoutOptions.visibility = if (holder.layoutOptions.visibility == View.VISIBLE) {
                View.GONE
            } else {
                View.VISIBLE
            }
            if (downloadManager.isDownloading(ed)) {
                // first throws NoSuchElementException if no issue in lstIssue has this ed.
                var issue2 =
                    lstIssue.first { it2 -> it2.ed == ed }
                fncDownloadStatus(
                    issue2,
                    holder.imgDownload,
                    holder.layoutDownload,
                    holder.progress
                )
            } else {
                holder.layoutDownload.visibility = View.GONE
                val finding = lstDownload?.find { it.ed == ed } != null
                holder.imgDownload.setImageResource(if (finding) R.drawable.ic_neoflip_harpers_remove_edition else R.drawable.ic_neoflip_harpers_download)
                holder.layoutDownload.visibility = View.GONE
                holder.imgDownload.visibility = View.VISIBLE
            }
        }

        // Favorite state is a membership test on ed, so any Favorite with a matching ed marks the
        // row.
        val favoriteFinding = lstFavorite?.find { it.ed == issue.ed } != null

        holder.imgFavorite.setImageResource(
            if (favoriteFinding) {
                R.drawable.ic_neoflip_harpers_favorite_marked
            } else R.drawable.ic_neoflip_harpers_favorite
        )

        holder.imgFavorite.tag = issue.ed

        holder.imgFavorite.setOnClickListener { it3 ->
            val ed = it3.tag as String
            val favoriteFinding2 =
                lstFavorite?.find { it3 -> it3.ed == ed }
            val issue2 = lstIssue.first { it3 -> it3.ed == ed }
            // The icon is flipped to the opposite of the state read at click time. lstFavorite
            // itself is not changed here, so the next click sees the new state only after the host
            // replaces the list.
            if (fncFavoriteClick(
                    issue2,
                    favoriteFinding2 != null
                )
            ) holder.imgFavorite.setImageResource(
                if (favoriteFinding2 == null) {
                    R.drawable.ic_neoflip_harpers_favorite_marked
                } else R.drawable.ic_neoflip_harpers_favorite
            )
        }

        // Same ed membership test as the favorite icon, applied to lstDownload.
        val findingDownload =
            lstDownload?.find { it.ed == issue.ed } != null

        holder.imgDownload.setImageResource(
            if (findingDownload == false) {
                R.drawable.ic_neoflip_harpers_download
            } else R.drawable.ic_neoflip_harpers_remove_edition
        )

        holder.imgDownload.tag = issue.ed

        // The callback gets layoutOptions, not layoutDownload. Progress tracking starts only when
        // the callback returns true and the issue was not already downloaded; for a downloaded
        // issue a true result leads to no further step here.
        holder.imgDownload.setOnClickListener { it4 ->
            val ed = it4.tag as String
            val findingDownload2 =
                lstDownload?.find { it4 -> it4.ed == ed } != null
            val issue2 = lstIssue.first { it4 -> it4.ed == ed }
            if (fncDownloadClick(
                    issue2,
                    holder.imgDownload,
                    holder.layoutOptions
                )
            ) if (!findingDownload2) fncDownloadStatus(
                issue2,
                holder.imgDownload,
                holder.layoutDownload,
                holder.progress
            )
        }
        holder.layoutDownload.tag = issue.ed

        // Tapping the download progress area cancels the download for the ed stored in this view's
        // tag.
        holder.layoutDownload.setOnClickListener { it5 ->
            val ed = it5.tag as String
            var issue =
                lstIssue.first { it5 -> it5.ed == ed }
            fncDownloadCancel(
                issue,
                holder.imgDownload,
                holder.layoutDownload
            )
        }

        // The shared text is the otherMsg string resource, a space, and the issue's linkshare
        // value.
        holder.imgShare.setOnClickListener { it6 ->
            var url = issue.linkshare
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "${context.resources.getString(R.string.otherMsg)} " + url
                )
            }
            val shareIntent = Intent.createChooser(sendIntent, "Share using generico")
            context.startActivity(shareIntent)
        }

        // Three styling paths chosen by resource flags: neoFlip sets a flat background and a
        // bordered cover, neoFlipHarpers draws a rounded framed image area, and any other build
        // delegates to DarkModeUtil for the text and image frames.
        if (context.resources.getBoolean(R.bool.neoFlip)) {
            val backColor = ContextCompat.getColor(
                context, if (!DarkModeUtil.isDarkMode(context)) {
                    R.color.neoFlipBackColor
                } else R.color.neoFlipBackColorDark
            )
            holder.itemView.background = ColorDrawable(backColor)
            holder.imgCover.background = (ContextCompat.getDrawable(
                context,
                if (DarkModeUtil.isDarkMode(context)) {
                    R.drawable.bg_neoflip_image_border_dark
                } else R.drawable.bg_neoflip_image_border_normal
            ))
        } else if (context.resources.getBoolean(R.bool.neoFlipHarpers)) {
            val backColor = ContextCompat.getColor(
                context, if (!DarkModeUtil.isDarkMode(context)) {
                    R.color.neoFlipBackColor
                } else R.color.neoFlipBackColorDark
            )
            // One of two fixed stroke colors is chosen by dark mode and drawn as a 1-pixel border
            // with 6-pixel corners by setBackImage.
            var colorStroke =
                Color.parseColor(if (DarkModeUtil.isDarkMode(context)) "#4E4E4E" else "#B6B6B6")
            setBackImage(holder.viewFrameImage, backColor, colorStroke, 6f)
            holder.itemView.background = ColorDrawable(backColor)
        } else {
            DarkModeUtil.setDarkMode(
                context, holder.itemView as ViewGroup, listOf(
                    R.id.frameText,
                    R.id.frameImage
                )
            )
        }

        // The publish is looked up in order: the issue's own idPublish, then the idPublish of the
        // stored issue with the same ed, then the cd code; with none of these the result is null
        // and default styling applies.
        val publishRetorno = if(issue.idPublish != null) {
            app.datasourceReadonly.getPublish(issue.idPublish!!)
        } else {
            val issueOffline = app.datasourceReadonly.getIssueByEd(issue.ed)
            if(issueOffline?.idPublish != null) {
                app.datasourceReadonly.getPublish(issueOffline?.idPublish!!)
            } else if (!issue.cd.isNullOrEmpty()) {
                app.datasourceReadonly.getPublishByCd(issue.cd.toString())
            } else {
                null
            }
        }
        // Cleared before styling because a reused holder may still carry the background and tint
        // from a previous publish.
        holder.viewFrameText.background = null
        DrawableCompat.setTintList(holder.imgOptions.drawable, null)
        if (publishRetorno != null && publishRetorno.isBackgroundIssue) {
            if(!publishRetorno.backgroundIssueColor.isNullOrEmpty()) {
                // Both colors are parsed before anything is applied, so an unparsable string
                // throws before any view changes and the row keeps the default look.
                try {
                    val backgroundIssueColor = Color.parseColor(publishRetorno.backgroundIssueColor)
                    val backgroundIssueFontColor = Color.parseColor(publishRetorno.backgroundIssueFontColor)
                    holder.viewFrameText.background = ColorDrawable(backgroundIssueColor)
                    holder.txtTitle.setTextColor(backgroundIssueFontColor)

                    // These margins are raw pixel values, and the same 12 and 5 are applied on
                    // every branch so reused holders always end with the same spacing.
                    val marginParams = holder.txtTitle.layoutParams as ViewGroup.MarginLayoutParams
                    marginParams.leftMargin = 12
                    marginParams.rightMargin = 5

                    // mutate keeps the tint from spreading to other views that share this
                    // drawable's state.
                    val imgOptionsDrawable = holder.imgOptions.drawable.mutate()  // Obtém o drawable da ImageView
                    DrawableCompat.setTint(imgOptionsDrawable, backgroundIssueFontColor)
                } catch (e: Exception) {
                    Log.e("Harpers", "COLORS ISSUE COM PROBLEMAS")
                }
            } else {
                val marginParams = holder.txtTitle.layoutParams as ViewGroup.MarginLayoutParams
                marginParams.leftMargin = 12
                marginParams.rightMargin = 5
            }
        } else {

            val marginParams = holder.txtTitle.layoutParams as ViewGroup.MarginLayoutParams
            marginParams.leftMargin = 12
            marginParams.rightMargin = 5
        }
    }

    /**
     * Replaces the view's background with a new rounded rectangle filled with colorBack and
     * outlined in colorStroke.
     */
    private fun setBackImage(obj: ViewGroup, colorBack: Int, colorStroke: Int, corner: Float) {
        val gradient = GradientDrawable()
        gradient.setColor(colorBack)
        gradient.cornerRadius = corner
        gradient.setStroke(1, colorStroke)
        obj.background = gradient
    }

    /**
     * One row per issue; lstFavorite and lstDownload only affect icons, not the row count.
     */
    override fun getItemCount(): Int {
        return lstIssue.size
    }


}
