/*
 * Binds a list of Subject records into RecyclerView rows. onCreateViewHolder inflates each row and
 * keeps the parent's Context, which onBindViewHolder then uses for translation, dark-mode styling
 * and the divider colour. Each bind fills the texts, translated through TranslatorUtil callbacks
 * when a translation is needed. It also hides the page and section header when the previous item
 * matches, and resizes every text by sizePlus sp. The resizing relies on NeoFlipSubjectViewHolder
 * having stored a Float base size in each text view's tag. A row click passes the row's position
 * to fncClick.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil

/**
 * sizePlus is added in sp to each text view's base size; fncClick receives the clicked row's
 * adapter position, not the Subject.
 */
class NeoFlipSubjectAdapter(var lstSubject: List<Subject>, var sizePlus : Int, private val fncClick: (Int) -> Unit) :
    RecyclerView.Adapter<NeoFlipSubjectViewHolder> (){

    /**
     * Set from the parent on every onCreateViewHolder call; while it is null, onBindViewHolder
     * leaves the holder untouched.
     */
    private var context : Context? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NeoFlipSubjectViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return NeoFlipSubjectViewHolder(inflater.inflate(R.layout.it_neoflip_nd_subject, parent, false))
    }

    override fun onBindViewHolder(holder: NeoFlipSubjectViewHolder, position: Int) {
        val subject = lstSubject[position]
        // Copied into a local val so the null check below smart-casts it for the rest of the
        // block.
        val context = context

        if(context != null){

            // Page and section header only shown when they differ from the previous item
            if(position > 0){
                val subjectPrevious = lstSubject[position - 1]
                // Example: previous page "3" and ed "Sports", current page "3" and ed "Sports", so
                // the header is hidden; if either field differs it is shown. Both branches set
                // visibility, because a recycled holder keeps its last state.
                if(subjectPrevious.page == subject.page && subjectPrevious.ed == subject.ed)
                    setVisibility(holder,false)
                else
                    setVisibility(holder,true)
            }
            else
                setVisibility(holder,true)

            if (TranslatorUtil.isTranslatorNeeded()) {
                // When translation is needed, the text is assigned only inside the callback, not
                // before the call.
                TranslatorUtil.translate(subject.ed) {
                    holder.txtEditoria.text = it
                }
            }
            else{
                holder.txtEditoria.text = subject.ed
            }

            if (TranslatorUtil.isTranslatorNeeded()) {
                TranslatorUtil.translate(subject.title) {
                    holder.txtTitle.text= it
                }
            }
            else{
                holder.txtTitle.text = subject.title
            }

            if (TranslatorUtil.isTranslatorNeeded()) {
                TranslatorUtil.translate(subject.textFormatted) {
                    // The callback result is set here, so this text is shown translated.
                    holder.txtText.text = it
                }
            }
            else{
                holder.txtText.text = subject.textFormatted
            }

            holder.txtPage.text = subject.page

            // Both views are hidden only when email and author are both empty. If just one has
            // text, both are shown, and the empty one is blank.
            if(subject.email.length + subject.author.length == 0){
                holder.txtEmail.visibility = View.GONE
                holder.txtAuthor.visibility = View.GONE
            }
            else{
                holder.txtEmail.text = subject.email
                holder.txtAuthor.text = subject.author
                holder.txtEmail.visibility = View.VISIBLE
                holder.txtAuthor.visibility = View.VISIBLE
            }


            // Sizes are recomputed from the base stored in the tag, not from the current size, so
            // rebinding a recycled row does not add sizePlus again.
            changeSize(holder.txtEditoria)
            changeSize(holder.txtTitle)
            changeSize(holder.txtText)
            changeSize(holder.txtPage)
            changeSize(holder.txtEmail)
            changeSize(holder.txtAuthor)

            // The position is stored on the view, so the listener reads the value from the most
            // recent bind when it is clicked.
            holder.itemView.tag = position

            holder.itemView.setOnClickListener {
                fncClick.invoke(it.tag as Int)
            }

            val darkMode = DarkModeUtil.isDarkMode(context)
            // Dark-mode styling is applied to the whole row with an empty list; the divider colour
            // is set afterwards, dark grey in dark mode and a lighter grey otherwise.
            DarkModeUtil.setDarkMode(context, holder.itemView as ViewGroup, listOf())
            holder.viewLine.background = ColorDrawable(Color.parseColor(if(darkMode) "#3d3d3d" else "#adadad"))
        }
    }

    // The tag holds the view's base text size in sp
    private fun changeSize(txt: TextView){
        // The cast fails unless the tag holds a Float. Example: a base of 14f with sizePlus 2
        // gives 16sp.
        val value = txt.tag as Float + sizePlus
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
    }

    override fun getItemCount(): Int {
        return lstSubject.size
    }

    /**
     * The divider, page and section views are always shown or hidden together.
     */
    private fun setVisibility(holder: NeoFlipSubjectViewHolder, visible : Boolean){
        val visibility = if(visible) View.VISIBLE else View.GONE
        holder.viewLine.visibility = visibility
        holder.txtPage.visibility = visibility
        holder.txtEditoria.visibility = visibility
    }

}
