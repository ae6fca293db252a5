/*
 * Shows a Subject passed in the arguments under "model" as a title, a body text and an author
 * line, with adjustable font size. onViewCreated records each TextView's starting size in sp in
 * its tag, fills the text, applies the "sizePlus" argument, and then lets DarkModeUtil restyle the
 * whole view. A host can call changeSize later; each call adds to the recorded base size, so
 * repeated calls replace the increment instead of adding to it. changeSize and getIndexEdition
 * read state that only onViewCreated and the arguments provide.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject
import com.maven.mavenflip.util.DarkModeUtil

class NeoFlipSubjectFragment : Fragment() {
    private var txtTitle: TextView? = null
    private var txtText: TextView? = null
    private var txtAuthor: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =  inflater.inflate(R.layout.fragment_neo_flip_subject, container, false)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtText = view.findViewById(R.id.txtText)
        txtAuthor = view.findViewById(R.id.txtAuthor)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        txtTitle = null
        txtText = null
        txtAuthor = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.getParcelable<Subject>("model")?.let {
            txtText?.let { txt ->
                txt.tag = txt.textSize / requireContext().resources.displayMetrics.scaledDensity
                txt.text = it.text
            }
            txtTitle?.let { txt ->
                txt.tag = txt.textSize / requireContext().resources.displayMetrics.scaledDensity
                txt.text = it.title
            }
            txtAuthor?.let { txt ->
                val lstAuthor = arrayListOf<String>()
                txt.tag = txt.textSize / requireContext().resources.displayMetrics.scaledDensity
                it.author?.let { author ->
                    if (author.isNotEmpty())
                        lstAuthor.add(author)
                }
                it.email?.let { email ->
                    if (email.isNotEmpty())
                        lstAuthor.add(email)
                }

                // With both values the result is "A - B"; with one it is just that value; with
                // none the line is empty.
                txt.text = if (lstAuthor.size == 2) lstAuthor.joinToString(" - ")
                else if (lstAuthor.size == 1) lstAuthor[0]
                else ""
            }
        }
        arguments?.let {
            // getInt returns 0 for a missing key, which leaves the base sizes unchanged.
            changeSize(it.getInt("sizePlus"))
        }
        DarkModeUtil.setDarkMode(requireContext(), view as ViewGroup, listOf())
    }

    fun getIndexEdition(): Int? {
        // Converts the subject's page to a zero-based index, so page 1 gives 0. The result is null
        // when there are no arguments or no model.
        return arguments?.getParcelable<Subject>("model")?.let { it.page.toInt() - 1 }
    }

    fun changeSize(sizePlus: Int) {
        changeSize(txtAuthor, sizePlus)
        changeSize(txtTitle, sizePlus)
        changeSize(txtText, sizePlus)
    }

    private fun changeSize(txt: TextView?, sizePlus: Int) {
        txt?.let {
            // The tag must already hold the base size stored in onViewCreated, because a null tag
            // does not cast to Float.
            val txtSize = it.tag as Float

            // A base of 16 sp with sizePlus 2 gives 18 sp, and calling again with 2 still gives 18
            // sp.
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, txtSize + sizePlus)
        }
    }
}
