/*
 * Binds a list of Subject items into RecyclerView rows and reports taps through fncClick with the
 * row's position. A row shows its page, editoria and separator line only when it starts a new
 * page/ed group, judged by comparing it with the previous item. Each text is sized as its base sp
 * size, stored in the TextView's tag by NeoFlipSubjectViewHolder, plus sizePlus.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject

/**
 * sizePlus is added in sp to every text's base size, so it reaches rows only when they are bound
 * again.
 */
class NeoFlipNDSubjectAdapter (
    var lstSubject: List<Subject>,
    var sizePlus: Int,
    private val fncClick: (index: Int) -> Unit
    ): RecyclerView.Adapter<NeoFlipSubjectViewHolder>(){

    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipSubjectViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.it_neoflip_nd_subject, parent, false)
        return NeoFlipSubjectViewHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipSubjectViewHolder, position: Int) {

        val item = lstSubject[position]

        // Consecutive items with the same page and ed form one group. For example, if items 3 and
        // 4 are both on page "5" with the same ed, row 4 hides its header.
        if(position > 0)
        {
            val item2 = lstSubject[position-1]

            if(item2.page == item.page && item2.ed == item.ed)
            {
                setVisibility(holder, false)
            }
            else
            {
                setVisibility(holder, true)
            }
        }
        else
        {
            setVisibility(holder, true)
        }

        holder.txtEditoria.text = item.ed
        holder.txtTitle.text = item.title
        holder.txtText.text = item.textFormatted
        holder.txtPage.text = item.page

        // Email and author are hidden together only when both are empty. If either has text, both
        // views are shown.
        if(item.email.length + item.author.length == 0)
        {
            holder.txtEmail.visibility = View.GONE
            holder.txtAuthor.visibility = View.GONE
        }
        else
        {
            holder.txtEmail.text = item.email
            holder.txtAuthor.text = item.author

            holder.txtEmail.visibility = View.VISIBLE
            holder.txtAuthor.visibility = View.VISIBLE
        }

        // The size is rebuilt from the tag's base value each time, so rebinding a recycled row
        // never adds sizePlus twice.
        changeSize(holder.txtEditoria)
        changeSize(holder.txtTitle)
        changeSize(holder.txtText)
        changeSize(holder.txtPage)
        changeSize(holder.txtEmail)
        changeSize(holder.txtAuthor)

        with(holder.itemView) {
            // The tag holds the position from the last bind, and the listener reads it back when
            // the row is tapped.
            tag = position
            setOnClickListener {
                val index = it.tag as Int
                fncClick( index )
            }
        }

    }

    private fun changeSize(txt: TextView)
    {
        // The tag must be the Float set by the view holder, or this cast throws. For example, a
        // base of 16f with sizePlus 2 gives 18sp.
        val textSize = txt.tag as Float
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, (textSize.toFloat() + sizePlus))
    }

    private fun setVisibility(holder: NeoFlipSubjectViewHolder, status: Boolean)
    {
        val v = if(status) View.VISIBLE else View.GONE

        holder.viewLine.visibility = v
        holder.txtPage.visibility = v
        holder.txtEditoria.visibility = v
    }

    override fun getItemCount(): Int {
        return lstSubject.size
    }

}
