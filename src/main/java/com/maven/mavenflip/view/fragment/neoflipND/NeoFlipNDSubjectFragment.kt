/*
 * Displays one Subject, taken from the "model" argument, as a title, a body text and an author
 * line, and lets the text be enlarged. Each TextView's layout size is stored in its tag in sp.
 * changeSize then always adds its offset to that original size, so repeated calls do not compound.
 * A host can call changeSize directly and read getIndexEdition to learn which edition page the
 * subject belongs to.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject
import java.util.ArrayList

class NeoFlipNDSubjectFragment : Fragment() {

    private var txtAuthor: TextView? = null
    private var txtText: TextView? = null
    private var txtTitle: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip_nd_subject, container, false)

        txtAuthor = view.findViewById(R.id.txtAuthor)
        txtText = view.findViewById(R.id.txtText)
        txtTitle = view.findViewById(R.id.txtTitle)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        txtAuthor = null
        txtText = null
        txtTitle = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val subject: Subject? = arguments?.getParcelable("model")

        subject?.let {
            txtText?.let { textView ->
                textView.tag = textView.textSize / requireContext().resources.displayMetrics.scaledDensity

                textView.text = subject.text
            }

            txtTitle?.let { textView ->
                textView.tag = textView.textSize / requireContext().resources.displayMetrics.scaledDensity

                textView.text = subject.title
            }

            txtAuthor?.let { textView ->
                val array = ArrayList<String>()

                // Dividing the pixel size by scaledDensity gives sp. For example, 42 px at a
                // scaledDensity of 3 stores 14.
                textView.tag = textView.textSize / requireContext().resources.displayMetrics.scaledDensity

                if (!subject.author.isNullOrEmpty()) {
                    array.add(subject.author)
                }

                if (!subject.email.isNullOrEmpty()) {
                    array.add(subject.email)
                }

                // Both author and email give "author - email", either one alone is shown as is,
                // and neither gives an empty line.
                textView.text = when {
                    array.size == 2 -> {
                        array.joinToString(separator = " - ")
                    }
                    array.size == 1 -> {
                        array[0]
                    }
                    else -> ""
                }
            }
        }

        // Applies the initial "sizePlus" offset, and a missing key yields 0, which leaves the
        // layout sizes.
        arguments?.let {
            changeSize(it.getInt("sizePlus"))
        }
    }

    /**
     * The subject's page is 1-based, so page 1 maps to index 0. The result is null when there is
     * no "model" argument.
     */
    fun getIndexEdition(): Int? {
        val subject: Subject? = arguments?.getParcelable("model")

        return subject?.let {
            it.page.toInt() - 1
        }
    }

    fun changeSize(sizePlus: Int) {
        changeSize(txtAuthor, sizePlus)
        changeSize(txtTitle, sizePlus)
        changeSize(txtText, sizePlus)
    }

    /**
     * Sets the size from the stored base. With a base of 14 sp and sizePlus 2, the text becomes 16
     * sp, and a later call with 0 returns it to 14 sp.
     */
    private fun changeSize(txt: TextView?, sizePlus: Int) {
        txt?.let {
            val default = it.tag as Float

            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, default + sizePlus)
        }
    }
}
