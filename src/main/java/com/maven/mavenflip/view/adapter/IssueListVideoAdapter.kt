/*
 * Binds Videoteca entries to rows of it_issue_list_video in one of two modes chosen by
 * fragmentType. In ByVideo mode a preview image address is built from the link and loaded with
 * Glide; in any other mode a fixed 360 drawable is shown. In both modes tapping the image passes
 * the entry to fncClick, and binding the last row calls fncLoadMore so the caller can append the
 * next page to listVideo.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.view.fragment.issueList.VideoListFragmentType

/**
 * listVideo is public and mutable, so the caller can swap or extend it; getItemCount reads its
 * size on each call.
 */
class IssueListVideoAdapter(
    var listVideo: ArrayList<Videoteca>,
    val fragmentType: VideoListFragmentType, 
    private val fncClick: (video: Videoteca) -> Unit, 
    private val fncLoadMore: () -> Unit)
    : RecyclerView.Adapter<IssueListVideoHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): IssueListVideoHolder {

        val layoutItem = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_issue_list_video, parent, false)
        context = parent.context
        return IssueListVideoHolder(layoutItem)
    }

    override fun getItemCount(): Int {
        return listVideo.size
    }

    override fun onBindViewHolder(holder: IssueListVideoHolder, position: Int) {
        val data = listVideo[position]
        
        if(fragmentType == VideoListFragmentType.ByVideo) {

            // Splitting "watch?v=abc&t=5" on "?v=" gives ["watch", "abc&t=5"]; the next step keeps
            // only the text before "&", so "abc" goes into the preview address.
            val  uriSplit = data.uri.split("?v=")

            if (uriSplit.size > 1){
                val videoPreview = "https://i3.ytimg.com/vi/${uriSplit[1].substringBefore("&")}/hqdefault.jpg"

                Glide.with(context!!)
                .asBitmap()
                .load(videoPreview)         
                .into(holder.imageView!!)
    
                holder.txtText?.text = data.title
                holder.txtTextCategory?.text = data.category
                
                holder.imageView?.setOnClickListener {
                    fncClick(data)
                }
            } 
            else
            {

                // Links without "?v=" get placeholder text and no image. This branch never sets a
                // click listener.
                holder.txtTextCategory?.text = ""
                holder.txtText?.text = "Este vídeo não é Youtube"
                // Clearing the Glide request stops an earlier load for a recycled row from filling
                // the image later.
                holder.imageView?.let { Glide.with(context!!).clear(it) }
                holder.imageView?.setImageDrawable(null)
                holder.imageView?.setOnClickListener(null)

                
            }         

            // Binding the last row asks for the next page, whatever its link. This can fire again
            // each time that row is rebound, until the list grows.
            if (position == listVideo.size - 1) {
                fncLoadMore()
            }
        }
        else
        {
            // The 360 mode shows the same bundled image for every row.
            holder.imageView?.setImageResource(R.drawable.default360)
            holder.txtText?.text = data.title
            holder.txtTextCategory?.text = data.category
            
            holder.imageView?.setOnClickListener {
                fncClick(data)
            }

            if (position == listVideo.size - 1) {
                fncLoadMore()
            }
        }
    }

}
