/*
 * Shows Issue items in a RecyclerView: each row gets its cover loaded by Glide from capaedicao and
 * its titulo as text, and tapping the image passes that Issue to fncClick.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

class IssueListHomeAdapter(private val lstIssue: List<Issue>, private val fncClick: (issue: Issue) -> Unit) : RecyclerView.Adapter<IssueListHomeHolder>() {

    /**
     * Set from the parent in onCreateViewHolder and read by Glide when binding, so it relies on a
     * holder being created before any bind.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): IssueListHomeHolder {

        val layoutItem = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_issue_list_home, parent, false)

        context = parent.context
        return IssueListHomeHolder(layoutItem)
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }

    override fun onBindViewHolder(holder: IssueListHomeHolder, position: Int) {
        val data = lstIssue[position]

        Glide.with(context!!)
            .asBitmap()
            .load(data.capaedicao)
            .into(holder.imageView!!)

        holder.txtText?.text = data.titulo

        // Rebinding replaces the listener, so a recycled row reports the Issue it now shows.
        holder.imageView?.setOnClickListener {
            fncClick(data)
        }
    }

}
