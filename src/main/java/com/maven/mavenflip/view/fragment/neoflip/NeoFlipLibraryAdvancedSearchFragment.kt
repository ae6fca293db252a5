/*
 * Builds the library's advanced search form: four word fields, a filter for either a single day or
 * a date range, and a book spinner filled from LibraryViewModel. onCreateView binds the views;
 * onViewCreated then wires the listeners, starts the book load, registers a back handler and
 * applies the theme colors. When the user searches, sendSearch gathers the inputs into a
 * LibraryAdvancedBag. It passes the bag to a new NeoFlipLibraryFragment as its arguments and hands
 * that fragment to NeoFlipMainActivity. Pressing back returns to a plain NeoFlipLibraryFragment
 * with no search applied.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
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
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipArrayAdapter
import com.maven.mavenflip.util.extension.transformIntoDatePicker
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.viewmodel.LibraryViewModel
import java.util.Date

/**
 * View references live in nullable fields that onCreateView sets, so they stay null until the
 * layout is inflated.
 */
class NeoFlipLibraryAdvancedSearchFragment : Fragment() {

    private var btnSearch: Button? = null
    private var layoutDay: ViewGroup? = null
    private var layoutPeriod: ViewGroup? = null
    private var radioGroupPeriod: RadioGroup? = null
    private var scrollView: NestedScrollView? = null
    private var spinnerBooks: Spinner? = null
    private var txtAllWords: EditText? = null
    private var txtAnyWords: EditText? = null
    private var txtDate1: EditText? = null
    private var txtDate2: EditText? = null
    private var txtDay: EditText? = null
    private var txtMonth: EditText? = null
    private var txtNoneWords: EditText? = null
    private var txtPhraseMatch: EditText? = null
    private var txtYear: EditText? = null
    private var radio1: RadioButton? = null
    private var radio2: RadioButton? = null

    /**
     * Kept in a field so onDestroy can remove it. Registration also ties it to viewLifecycleOwner.
     */
    var callback: OnBackPressedCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_neo_flip_library_advanced_search, container, false)
        btnSearch = view.findViewById(R.id.btnSearch)
        layoutDay = view.findViewById(R.id.layoutDay)
        layoutPeriod = view.findViewById(R.id.layoutPeriod)
        radioGroupPeriod = view.findViewById(R.id.radioGroupPeriod)
        scrollView = view.findViewById(R.id.scrollView)
        spinnerBooks = view.findViewById(R.id.spinnerBooks)
        txtAllWords = view.findViewById(R.id.txtAllWords)
        txtAnyWords = view.findViewById(R.id.txtAnyWords)
        txtDate1 = view.findViewById(R.id.txtDate1)
        txtDate2 = view.findViewById(R.id.txtDate2)
        txtDay = view.findViewById(R.id.txtDay)
        txtMonth = view.findViewById(R.id.txtMonth)
        txtNoneWords = view.findViewById(R.id.txtNoneWords)
        txtPhraseMatch = view.findViewById(R.id.txtPhraseMatch)
        txtYear = view.findViewById(R.id.txtYear)
        radio1 = view.findViewById(R.id.radio1)
        radio2 = view.findViewById(R.id.radio2)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the back handler even if the view lifecycle has not already detached it.
        callback?.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        loadData()
        // Enabled from the start, so it takes over back presses while this fragment's view exists.
        // It hides the keyboard after switching back to the library list.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val mainActivity = requireActivity() as NeoFlipMainActivity
                mainActivity.showFragment(NeoFlipLibraryFragment())
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        // The !! cannot fail here, since callback was assigned just above.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
        val mainActivity = requireActivity() as NeoFlipMainActivity
        mainActivity.setBottomLineToolbar(true)
        mainActivity.setDarkMode()
        mainActivity.hideShowRightButtons(false, false)
        // Runs after the activity applies its own theme, so this fragment's colors come last.
        setDarkMode()
    }

    fun setDarkMode() {
        btnSearch?.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_neoflip_button_home_open_edition)
        btnSearch?.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
        val context = requireContext()
        val isDarkMode = DarkModeUtil.isDarkMode(context)

        // ColorStateList uses the first state set that matches. The empty set matches every state,
        // so it must stay last, after state_checked.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.neoFlipBottomBarTintColorSelected),
            ContextCompat.getColor(requireContext(), if (isDarkMode) R.color.neoFlipBottomBarTintColorDark else R.color.neoFlipBottomBarTintColor)
        )

        radio1?.buttonTintList = ColorStateList(states, colors)
        radio2?.buttonTintList = ColorStateList(states, colors)

        val colorTexts = ContextCompat.getColor(requireContext(), if (isDarkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)
        radio1?.setTextColor(colorTexts)
        radio2?.setTextColor(colorTexts)

        // The same color is used for the edit field backgrounds and the spinner popup, so the
        // dropdown matches the fields.
        val editsColors = Color.parseColor(if (isDarkMode) "#3e3e3e" else "#FFFFFF")
        spinnerBooks?.background = ContextCompat.getDrawable(requireContext(), if (isDarkMode) R.drawable.bg_neoflip_spinner_dark else R.drawable.bg_neoflip_spinner_normal)
        spinnerBooks?.setPopupBackgroundDrawable(ColorDrawable(editsColors))

        setEditTextColor(colorTexts, editsColors, listOf(txtAllWords, txtAnyWords, txtNoneWords, txtPhraseMatch, txtDate1, txtDate2, txtDay, txtMonth, txtYear))
    }

    private fun setEditTextColor(tintColor: Int, backTextColor: Int, editTexts: List<EditText?>) {
        for (edit in editTexts) {
            edit?.run {
                background = ColorDrawable(backTextColor)
                // Both the height and the padding below are raw pixels, not dp, so their on-screen
                // size depends on screen density.
                layoutParams.height = 90
                setHintTextColor(tintColor)
                setTextColor(tintColor)
                setPadding(10, 0, 10, 0)
            }
        }
    }

    private fun setListeners() {
        // Touching down on the scroll area hides the keyboard and clears focus from the four word
        // fields. The date and day fields are not included.
        scrollView?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                for (e in arrayListOf(txtAllWords, txtPhraseMatch, txtAnyWords, txtNoneWords)) {
                    e?.clearFocus()
                }
            }
            // Returning false does not consume the touch, so scrolling still works.
            false
        }

        radioGroupPeriod?.setOnCheckedChangeListener { group, checkedId ->
            val radio = group.findViewById<RadioButton>(checkedId)
            // The checked button's tag chooses the layout: "1" shows the single-day fields and "0"
            // shows the period fields. Any other tag hides both.
            layoutDay?.visibility = if (radio.tag == "1") View.VISIBLE else View.GONE
            layoutPeriod?.visibility = if (radio.tag == "0") View.VISIBLE else View.GONE
        }

        txtDate1?.transformIntoDatePicker(requireContext(), "dd/MM/yyyy")
        txtDate2?.transformIntoDatePicker(requireContext(), "dd/MM/yyyy")
        btnSearch?.run {
            setOnClickListener {
                sendSearch()
            }

            setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipNDCorHintBotaoPadrao))
        }
    }

    private fun sendSearch() {
        // The word list is always built in the same order (all, phrase, any, none). Empty strings
        // are kept, so each position always matches the same field.
        val allWords = ArrayList<String>()
        arrayListOf(txtAllWords, txtPhraseMatch, txtAnyWords, txtNoneWords).forEach {
            it?.let { e -> allWords.add(e.text.toString()) }
        }

        var date1: Date? = null
        var date2: Date? = null

        // Single-day or range mode is decided by which layout is visible, which the radio listener
        // keeps in step.
        if (layoutDay?.visibility == View.VISIBLE) {
            if (txtDay != null && txtMonth != null && txtYear != null &&
                !txtDay!!.text.isNullOrEmpty() && !txtMonth!!.text.isNullOrEmpty() && !txtYear!!.text.isNullOrEmpty()
            ) {
                // padStart turns "5" into "05". The year is also padded only to two characters, so
                // "7" becomes "07" and "2023" stays as it is.
                val day = txtDay!!.text.padStart(2, '0')
                val month = txtMonth!!.text.padStart(2, '0')
                val year = txtYear!!.text.padStart(2, '0')

                val dayMonthYear = "${day}/${month}/${year}"
                // If any of the three day fields is empty, date1 stays null, and so does date2
                // below.
                date1 = DateUtil.getDate(dayMonthYear)
            }
            // A single day is searched as a period starting and ending on it
            date2 = date1
        } else {
            // In range mode either end can be left empty, and that end is passed as null.
            date1 = if ((txtDate1?.text?.toString()?.length ?: 0) > 0)
                DateUtil.getDate(txtDate1?.text?.toString() ?: "") else null
            date2 = if ((txtDate2?.text?.toString()?.length ?: 0) > 0)
                DateUtil.getDate(txtDate2?.text?.toString() ?: "") else null
        }

        var book: String? = null
        // Position 0 is the "all books" entry that loadData inserts, so only a later position sets
        // a book filter.
        if (spinnerBooks != null && spinnerBooks!!.selectedItemPosition > 0) book = spinnerBooks!!.selectedItem as String

        // The joined string is empty only when all four word fields are empty. For example, a
        // single word in the "none" field alone is enough to pass this check.
        if (allWords.joinToString("") { it }.isEmpty() && date1 == null && date2 == null && book == null) {
            Toast.makeText(requireContext(), getString(R.string.neoflip_fill_at_least_one), Toast.LENGTH_LONG).show()
            return
        }

        // Builds the bag from the four word entries in order, the literal "desc", both dates and
        // the optional book.
        val advancedBag = LibraryAdvancedBag(allWords.toList(), "desc", date1, date2, book)
        val mainActivity = requireActivity() as NeoFlipMainActivity
        val fragment = NeoFlipLibraryFragment()
        val bundle = Bundle()
        // putSerializable requires LibraryAdvancedBag to be Serializable.
        bundle.putSerializable("advancedBag", advancedBag)
        fragment.arguments = bundle
        // The new fragment is stored on the activity before it is shown.
        mainActivity.fragmentLibrary = fragment
        mainActivity.showFragment(fragment)
    }

    private fun loadData() {
        val cd = getString(R.string.cd)
        // Calling create on the factory directly builds a new LibraryViewModel each time. It is
        // not retained across configuration changes the way a ViewModelProvider-owned instance
        // would be.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(LibraryViewModel::class.java)
            .getBooks(cd).observe(viewLifecycleOwner) {
            // A null list is treated as a load failure: the spinner keeps no adapter and an error
            // toast is shown.
            if (it != null) {
                val mList = ArrayList(it.map { book -> book.name })
                if (spinnerBooks != null) {
                    // Inserting "all books" at index 0 lines up with the selectedItemPosition > 0
                    // check in sendSearch.
                    mList.add(0, getString(R.string.neoflip_all_books))
                    spinnerBooks!!.adapter = NeoFlipArrayAdapter(requireContext(),
                        android.R.layout.simple_spinner_item, mList)
                }
            } else Toast.makeText(
                requireContext(), getString(R.string.neoflip_error_default),
                Toast.LENGTH_LONG
            ).show()
        }
    }

}
