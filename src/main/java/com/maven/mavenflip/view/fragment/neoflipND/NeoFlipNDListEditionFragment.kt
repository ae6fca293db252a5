/*
 * Hosts a search field above a tabbed pager of edition lists, with tabs bound to the pager.
 * Submitting the field queries the publish web service and shows the results in the first page
 * through NeoFlipNDListEditionAllFragment.loadCompactSearch. While results show, the tabs are
 * hidden and the previously active page is kept in lastTabSelected. Emptying the field, by typing
 * or by tapping the clear icon, reloads the default list, shows the tabs again and returns to that
 * page. The pager's tag is set only around the programmatic jump to page 0, so the page-change
 * listener skips its reload and does not overwrite the results.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDEditionPager
import com.maven.mavenflip.viewmodel.IssueViewModel
import java.util.Timer
import java.util.TimerTask

@Suppress("NOTHING_TO_INLINE")
class NeoFlipNDListEditionFragment : Fragment() {

    /**
     * View references are nullable because they exist only between onCreateView and onDestroy, and
     * every use goes through a null check.
     */
    private var tabEditions: TabLayout? = null
    private var txtSearch: EditText? = null
    private var viewPagerEditions: CustomViewPager? = null

    /**
     * Page that was active before the current search took over page 0; INVALID_POSITION means no
     * search result is showing.
     */
    private var lastTabSelected = TabLayout.Tab.INVALID_POSITION

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip_nd_list_edition, container, false)

        txtSearch = view.findViewById(R.id.txtSearch)
        viewPagerEditions = view.findViewById(R.id.viewpagerEditions)
        tabEditions = view.findViewById(R.id.tabEditions)

        return view
    }

    /**
     * Dropping the view references keeps the fragment from holding views after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        txtSearch = null
        viewPagerEditions = null
        tabEditions = null
    }

    @Suppress("DEPRECATION")
    private fun setCompoundDrawables() {
        txtSearch?.let {
            val search = ResourcesCompat.getDrawable(resources, R.drawable.ic_neoflip_nd_search, null)!!
            val count = it.text.count()

            DrawableCompat.setTint(search, Color.parseColor("#838383"))

            val clear = if (count > 0) {
                val icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_neoflip_nd_close, null)!!

                DrawableCompat.setTint(icon, Color.parseColor("#838383"))

                val bitmap: Bitmap = icon.toBitmap()
                // Scaling to 84 by 84 pixels matches the 84-pixel strip that the touch listener
                // treats as the clear button.
                val finalIcon = BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, 84, 84, true))

                finalIcon
            } else {
                null
            }

            it.setCompoundDrawablesWithIntrinsicBounds(search, null, clear, null)
        }
    }

    /**
     * Undoes a search, and runs whenever the field becomes empty. Tabs are hidden only after
     * completeSearch, so a GONE tab bar means results are showing and page 0 must reload its
     * default content.
     */
    private fun redoSearch() {
        viewPagerEditions?.let {
            tabEditions?.let { tab ->
                if (tab.visibility == View.GONE) {
                    val fragment = (it.adapter as NeoFlipNDEditionPager).getItem(0) as NeoFlipNDListEditionAllFragment

                    fragment.reloadDefault()

                    tab.visibility = View.VISIBLE
                }

                // Restores the remembered page and resets the marker, so the next search records a
                // fresh page. Because the pager tag is null here, the listener reloads the target
                // page if the page actually changes.
                if (lastTabSelected != TabLayout.Tab.INVALID_POSITION) {
                    viewPagerEditions?.currentItem = lastTabSelected
                    lastTabSelected = TabLayout.Tab.INVALID_POSITION
                }
                txtSearch?.clearFocus()

                closeKeyboard()
            }
        }
    }

    /**
     * Picks the query from the text length. Two characters such as "05" append &mes=05. Four or
     * more, such as "1234", run an &ano=1234 query and then an &numero=1234 query and merge the
     * two. Lengths 0, 1 and 3 only show a toast.
     */
    private fun search() {
        txtSearch?.let {
            val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(IssueViewModel::class.java)
            var url = resources.getString(R.string.urlWebservicePublish) + "?cd=${resources.getString(R.string.cd)}"

            val length = it.text.toString().length

            when {
                length == 2 -> {
                    url += "&mes=${it.text}"

                    viewModel.getIssuesByUrl(url).observe(viewLifecycleOwner, {response ->
                        response?.let { issues ->
                            completeSearch(issues)
                        }
                    })
                }
                length >= 4 -> {
                    val issues = mutableListOf<Issue>()

                    url += "&ano=${it.text}"

                    // The second request starts inside the first observer, so the ano results are
                    // already in the list when the numero results are appended and the merged list
                    // is passed on.
                    viewModel.getIssuesByUrl(url).observe(viewLifecycleOwner, {response1 ->
                        response1?.let { list ->
                            issues.addAll(list)
                        }

                        // The URL is rebuilt from the base rather than appended to, so the ano
                        // parameter is not sent with numero.
                        url = resources.getString(R.string.urlWebservicePublish) + "?cd=${resources.getString(R.string.cd)}" + "&numero=${it.text}"

                        viewModel.getIssuesByUrl(url).observe(viewLifecycleOwner, {response2 ->
                            response2?.let { list ->
                                issues.addAll(list)
                            }

                            completeSearch(issues)
                        })
                    })
                }
                else -> {
                    Toast.makeText(requireContext(), "Formato não identificado", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Shows search results in page 0. The earlier page is recorded only on the first search, so
     * repeated searches still return to the original tab.
     */
    private fun completeSearch(issues: List<Issue>) {
        viewPagerEditions?.let {
            val fragment = (it.adapter as NeoFlipNDEditionPager).getItem(0) as NeoFlipNDListEditionAllFragment

            tabEditions?.visibility = View.GONE

            if (lastTabSelected == TabLayout.Tab.INVALID_POSITION) {
                lastTabSelected = viewPagerEditions?.currentItem!!
            }

            // A non-null tag tells onPageSelected to skip its reload, which would otherwise
            // replace the results about to be loaded.
            it.tag = 1
            it.setCurrentItem(0)
            it.tag = null

            fragment.loadCompactSearch(issues)
            txtSearch?.clearFocus()

            closeKeyboard()
        }
    }

    /**
     * Hides the soft keyboard through the root view's window token, and does nothing once the view
     * is gone.
     */
    private fun closeKeyboard() {
        view?.let {
            val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets the initial icons, with no clear icon unless the field already has text.
        setCompoundDrawables()

        txtSearch?.let {
            txtSearch?.onSubmit {
                search()
            }

            txtSearch?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    setCompoundDrawables()

                    // An empty field, however it got empty, brings back the normal listing.
                    if (it.text.toString().count() == 0) {
                        redoSearch()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            // A tap on the clear icon at the right edge empties the field
            txtSearch?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // The rightmost 84 pixels of the field act as the clear icon drawn by
                    // setCompoundDrawables.
                    val drawableRightEnd = it.right - 84F

                    if (event.rawX >= drawableRightEnd) {
                        // The clear happens 200 ms later on a Timer thread, so setText is posted
                        // back to the UI thread, and the timer cancels itself after one run.
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                timer.cancel()
                                activity?.runOnUiThread {
                                    it.setText("")
                                }
                            }
                        }, 200)
                    }
                }

                // Returning false lets the EditText still handle the touch as usual.
                false
            }
        }

        viewPagerEditions?.let {
            tabEditions?.setupWithViewPager(it)

            it.adapter = NeoFlipNDEditionPager(requireContext(), childFragmentManager)

            // An optional "pos" argument chooses the starting page.
            arguments?.let { bundle ->
                it.setCurrentItem(bundle.getInt("pos"), true)
            }

            it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // A user-selected page reloads its own list, and positions other than 0, 1 and 2
                // are ignored.
                override fun onPageSelected(position: Int) {
                    if (it.tag == null) {
                        val adapter = it.adapter as NeoFlipNDEditionPager

                        when (position) {
                            0 -> {
                                val fragment = adapter.getItem(0) as NeoFlipNDListEditionAllFragment

                                fragment.reload()
                            }
                            1 -> {
                                val fragment = adapter.getItem(1) as NeoFlipNDListEditionFavoriteFragment

                                fragment.reload()
                            }
                            2 -> {
                                val fragment = adapter.getItem(2) as NeoFlipNDListEditionDownloadFragment

                                fragment.reload()
                            }
                        }
                    }
                }
            })
        }
    }
}
