/*
 * Collects advanced library search filters (word fields, a single day or a date range, a book
 * section and a sort order) and sends them to the library list screen. onCreateView binds every
 * view into a nullable field, and onViewCreated wires the listeners, starts loading the book names
 * and registers a back handler that returns to NeoFlipNDLibraryFragment. When the search button is
 * pressed, sendSearch requires at least one filter to be set. It then packs the filters into a
 * LibraryAdvancedBag and opens a new NeoFlipNDLibraryFragment with the bag under the "advancedBag"
 * argument. onDestroy drops all view references.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.LibraryAdvancedBag
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.extension.transformIntoDatePicker
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDMainActivity
import com.maven.mavenflip.viewmodel.LibraryViewModel
import java.util.Date

class NeoFlipNDLibraryAdvancedSearchFragment : Fragment() {

    /**
     * Created and registered in onViewCreated, and removed again in onDestroy.
     */
    var callback: OnBackPressedCallback? = null

    private var scrollView: NestedScrollView? = null

    private var txtAllWords: EditText? = null
    private var txtPhraseMatch: EditText? = null
    private var txtAnyWords: EditText? = null
    private var txtNoneWords: EditText? = null

    private var txtDate1: EditText? = null
    private var txtDate2: EditText? = null

    /**
     * A visible layoutDay means single-day mode, read from txtDay, txtMonth and txtYear. Otherwise
     * sendSearch reads the range from txtDate1 and txtDate2.
     */
    private var layoutDay: ViewGroup? = null
    private var txtDay: EditText? = null
    private var txtMonth: EditText? = null
    private var txtYear: EditText? = null

    private var layoutPeriod: ViewGroup? = null
    private var radioGroupPeriod: RadioGroup? = null

    private var spinnerBooks: Spinner? = null
    private var spinnerOrder: Spinner? = null

    private var btnSearch: Button? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_neo_flip_nd_library_advanced_search, container, false)

        btnSearch = view.findViewById(R.id.btnSearch)
        layoutDay = view.findViewById(R.id.layoutDay)
        layoutPeriod= view.findViewById(R.id.layoutPeriod)
        radioGroupPeriod = view.findViewById(R.id.radioGroupPeriod)
        scrollView = view.findViewById(R.id.scrollView)
        spinnerBooks = view.findViewById(R.id.spinnerBooks)
        spinnerOrder = view.findViewById(R.id.spinnerOrder)
        txtAllWords = view.findViewById(R.id.txtAllWords)
        txtAnyWords = view.findViewById(R.id.txtAnyWords)
        txtDate1 = view.findViewById(R.id.txtDate1)
        txtDate2 = view.findViewById(R.id.txtDate2)
        txtDay = view.findViewById(R.id.txtDay)
        txtMonth = view.findViewById(R.id.txtMonth)
        txtNoneWords = view.findViewById(R.id.txtNoneWords)
        txtPhraseMatch = view.findViewById(R.id.txtPhraseMatch)
        txtYear = view.findViewById(R.id.txtYear)

        return view
    }

    /**
     * Removes the back callback and nulls every view field so the fragment instance no longer
     * holds the inflated views.
     */
    override fun onDestroy() {
        super.onDestroy()

        callback?.remove()

        btnSearch = null
        layoutDay = null
        layoutPeriod = null
        radioGroupPeriod = null
        scrollView = null
        spinnerBooks = null
        spinnerOrder = null
        txtAllWords = null
        txtAnyWords = null
        txtDate1 = null
        txtDate2 = null
        txtDay = null
        txtMonth = null
        txtNoneWords = null
        txtPhraseMatch = null
        txtYear = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListeners()
        loadData()

        // Enabled from the start. It replaces the container with a fresh library fragment that has
        // no bag, then hides the keyboard using the window token of the view captured by this
        // closure.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                (requireActivity() as NeoFlipNDMainActivity).setContainer(
                    NeoFlipNDLibraryFragment(),
                    false
                )
                val inputMethodManager =
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        // Registering with viewLifecycleOwner ties the callback to the view's lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
    }

    private fun setListeners() {
        scrollView?.apply {
            // A touch-down anywhere in the scroll view hides the keyboard and clears focus from
            // the four word fields.
            this.setOnTouchListener { view, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    val inputMethodManager =
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(
                        requireView().windowToken,
                        0
                    )

                    listOf(txtAllWords, txtPhraseMatch, txtAnyWords, txtNoneWords)
                        .forEach { txt -> txt?.clearFocus() }
                }

                // Returning false leaves the event unconsumed, so the scroll view still scrolls.
                false
            }
        }
        // The checked button's tag chooses the mode: tag "1" shows layoutDay, tag "0" shows
        // layoutPeriod, and any other tag hides both. With both hidden, sendSearch takes the range
        // branch.
        radioGroupPeriod?.setOnCheckedChangeListener { radioGroup, i ->
            val itemSelected = radioGroup.findViewById<RadioButton>(i)

            layoutDay?.visibility =
                if (itemSelected.tag == "1") View.VISIBLE else View.GONE
            layoutPeriod?.visibility =
                if (itemSelected.tag == "0") View.VISIBLE else View.GONE
        }
        // Both range fields are filled through a dd/MM/yyyy picker, and their text later goes to
        // DateUtil.getDate unchanged.
        txtDate1?.transformIntoDatePicker(requireContext(), "dd/MM/yyyy")
        txtDate2?.transformIntoDatePicker(requireContext(), "dd/MM/yyyy")
        btnSearch?.apply {
            this.setOnClickListener {
                sendSearch()
            }
            this.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.neoFlipNDCorHintBotaoPadrao
                )
            )
        }
        // Item order matters: sendSearch maps position 0 ("Mais antigas") to "asc" and any other
        // position to "desc".
        spinnerOrder?.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            listOf("Mais antigas", "Mais Recentes")
        )
    }

    /**
     * Each filter group can set validData independently. Sort order alone never counts as a
     * filter.
     */
    private fun sendSearch() {
        var validData = false

        //  Must
        val must = ArrayList<String>(4).apply {
            val txtList = listOf(
                txtAllWords, txtPhraseMatch, txtAnyWords, txtNoneWords
            )
            // Fields are added in a fixed order (all, phrase, any, none), and empty strings are
            // kept, so each position in the list keeps its field's role.
            txtList.forEach { txt ->
                if (txt != null) {
                    this.add(txt.text.toString())
                }
            }
        }
        // True when any field has at least one character, including a field that holds only
        // spaces.
        if (must.joinToString("").isNotEmpty()) {
            validData = true
        }

        //  Data
        var data1: Date? = null
        var data2: Date? = null

        if (layoutDay?.visibility == View.VISIBLE) {
            if (txtDay != null && txtMonth != null && txtYear != null &&
                !txtDay?.text.isNullOrEmpty() &&
                !txtMonth?.text.isNullOrEmpty() &&
                !txtYear?.text.isNullOrEmpty()
            ) {
                // Each part is zero-padded to two characters. For example, day "5", month "3" and
                // year "2024" become "05/03/2024", and year "7" becomes "07".
                data1 = DateUtil.getDate(
                    "${txtDay?.text?.padStart(2, '0')}/" +
                            "${txtMonth?.text?.padStart(2, '0')}/" +
                            "${txtYear?.text?.padStart(2, '0')}"
                )
                if (data1 != null) {
                    validData = true

                    // Start and end are the same date, so the search covers that one day.
                    data2 = data1
                }
            }
        } else {
            // Either end of the range may be given alone. An end whose text DateUtil.getDate
            // cannot turn into a date stays null and does not count as a filter.
            if (txtDate1 != null && txtDate1?.text.toString().isNotEmpty()) {
                data1 = DateUtil.getDate(txtDate1?.text.toString())
                if (data1 != null) {
                    validData = true
                }
            }
            if (txtDate2 != null && txtDate2?.text.toString().isNotEmpty()) {
                data2 = DateUtil.getDate(txtDate2?.text.toString())
                if (data2 != null) {
                    validData = true
                }
            }
        }


        //  Filter Book
        var book: String? = null
        spinnerBooks?.apply {
            if (this.selectedItemPosition > 0) {
                validData = true

                book = this.selectedItem as String
            }
        }

        // With no usable filter, the user sees a toast and no navigation happens.
        if (!validData) {
            Toast.makeText(requireContext(), "Preencha algum filtro", Toast.LENGTH_LONG).show()
            return
        }

        // If the order spinner is null, the order falls back to an empty string.
        val order = spinnerOrder?.run {
            if (this.selectedItemPosition == 0) "asc" else "desc"
        } ?: ""

        // toList hands the bag a read-only copy of the four word strings.
        val bag = LibraryAdvancedBag(
            must.toList(),
            order,
            data1,
            data2,
            book
        )

        (requireActivity() as NeoFlipNDMainActivity).setContainer(
            NeoFlipNDLibraryFragment().apply {
                // putSerializable requires LibraryAdvancedBag to be Serializable.
                arguments = Bundle().apply {
                    putSerializable("advancedBag", bag)
                }
            },
            false
        )
    }

    /**
     * The publication code comes from a string resource.
     */
    private fun loadData() {
        val publicationCode = getString(R.string.cd)

        // The factory's create builds a new ViewModel instance on each call, so it is not shared
        // through a ViewModelStore.
        val viewModel: LibraryViewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(LibraryViewModel::class.java)

        // The observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed.
        viewModel.getBooks(publicationCode).observe(viewLifecycleOwner) { books ->
            if (books != null) {
                // The names are copied into an ArrayList with the "all sections" entry at index 0,
                // which shifts every book name up by one position.
                books.map { it.name }.also { list ->
                    spinnerBooks?.apply {
                        ArrayList(list).also { l ->
                            l.add(0, "Todos os Cadernos/Editorias")
                        }.also { l ->
                            this.adapter = ArrayAdapter(
                                requireContext(),
                                android.R.layout.simple_spinner_item,
                                l
                            )
                        }
                    }
                }
            } else {
                // A null result leaves the spinner's adapter as it was and only shows an error
                // toast.
                Toast.makeText(
                    requireContext(),
                    "Não foi possível buscar os cadernos",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
