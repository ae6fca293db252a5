/*
 * Shows a vertical list of subjects for one edition and date taken from the fragment arguments,
 * and reloads it through SubjectViewModel on every resume. On a normal load the live result is
 * observed and stored in the view model's cache. When the 'fromDetail' argument is set, that cache
 * is reused and the list scrolls back to the index saved when a subject was tapped. Tapping a
 * subject hands a NeoFlipSubjectFragment to the host activity, which must be a
 * NeoFlipSubjectActivity because the code casts to it. After each load, an optional jumpTo page
 * number scrolls the list to that page or shows the empty-results layout.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipSubjectAdapter
import com.maven.mavenflip.viewmodel.SubjectViewModel
import java.util.Date

class NeoFlipSubjectListFragment : Fragment() {

    private var adapter: NeoFlipSubjectAdapter? = null
    private var progressBar: ViewGroup? = null
    private var recyclerSubject: RecyclerView? = null
    private var layoutNoResults: ViewGroup? = null
    private var btnGoFlipMode: Button? = null
    private var progressInner: ProgressBar? = null
    private var txtMessage: TextView? = null
    /**
     * Page number to scroll to after loading; -1 means none, and while it stays -1 completeLoad
     * takes the value from the 'jumpTo' argument.
     */
    var jumpTo:Int = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =  inflater.inflate(R.layout.fragment_neo_flip_subject_list, container, false)

        // Views are kept in fields so the lifecycle callbacks and the adapter callback can reach
        // them; they stay null until this runs.
        this.btnGoFlipMode = view.findViewById(R.id.btnGoFlipMode)
        this.layoutNoResults = view.findViewById(R.id.layoutNoResults)
        this.recyclerSubject = view.findViewById(R.id.recyclerSubject)
        this.progressBar = view.findViewById(R.id.progressBar)
        this.progressInner = view.findViewById(R.id.progressInner)
        this.txtMessage = view.findViewById(R.id.txtMessage)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        this.btnGoFlipMode = null
        this.layoutNoResults = null
        this.recyclerSubject = null
        this.progressBar = null
        this.progressInner = null
        this.txtMessage = null
    }

    override fun onPause() {
        super.onPause()
        // Emptying the list on pause leaves the adapter with nothing until onResume's loadData
        // attaches a new adapter.
        this.adapter?.lstSubject = listOf()
        this.adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // Data is reloaded on every resume, not only on first creation, so returning from another
        // screen refreshes the list.
        loadData()
        Log.d("Debug", "On Resume")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The loading overlay stays visible until completeLoad hides it.
        this.progressBar?.visibility = View.VISIBLE

        this.btnGoFlipMode?.setOnClickListener {
            // The cast throws if the host activity is not a NeoFlipSubjectActivity.
            val activity: NeoFlipSubjectActivity = requireActivity() as NeoFlipSubjectActivity
            activity.goEdition()
        }

        setDarkMode()
    }

    fun setDarkMode(){
        var colorBackground = ContextCompat.getColor(requireContext(), android.R.color.white)
        if(DarkModeUtil.isDarkMode(requireContext())){
            colorBackground = Color.parseColor("#2e2e2e")
        }

        var colorBorder = Color.parseColor("#adadad")

        if(DarkModeUtil.isDarkMode(requireContext())){
            colorBorder = Color.parseColor("#3d3d3d")
        }

        val drawable = GradientDrawable()
        drawable.setColor(colorBackground)
        drawable.cornerRadius = 32f
        drawable.setStroke(1, colorBorder)

        btnGoFlipMode?.background = drawable

        var colorText = ContextCompat.getColor(requireContext(),if(DarkModeUtil.isDarkMode(requireContext())) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)
        btnGoFlipMode?.setTextColor(colorText)

        // this.view is cast to ViewGroup, so this call needs the view already returned by
        // onCreateView, as it is when called from onViewCreated.
        DarkModeUtil.setDarkMode(requireContext(), this.view as ViewGroup, listOf(R.id.btnGoFlipMode))

        this.txtMessage?.setTextColor(colorText)

        this.progressBar?.setBackgroundColor(if(DarkModeUtil.isDarkMode(requireContext())) Color.BLACK else Color.WHITE)
        val progressColor =  colorText
        // SRC_IN replaces the progress drawable's colors with the tint while keeping its shape.
        this.progressInner?.progressDrawable?.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN)


    }

    fun loadData(){
        // 'date' is read as epoch milliseconds, and requireArguments throws if the fragment was
        // created without arguments.
        val date = Date(requireArguments().getLong("date"))
        val idEdition = requireArguments().getString("idEdition","")
        val application = requireActivity().application
        // factory.create builds a new SubjectViewModel on each call instead of taking one from a
        // ViewModelStore.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        val modelPaper = factory.create(
            SubjectViewModel::class.java
        )
        val fromDetail = requireArguments().getBoolean("fromDetail")

        // The empty state is hidden first so an earlier 'no results' does not linger; completeLoad
        // shows it again if needed.
        layoutNoResults?.visibility = View.GONE



        // Coming back from a detail screen reuses the cached list and restores the index recorded
        // by the item click handler instead of requesting articles again.
        if(fromDetail){
            completeLoad(modelPaper.cache)
            val position = modelPaper.positionCache
            recyclerSubject?.scrollToPosition(position)
        }
        else{
            // The observer is tied to viewLifecycleOwner so it stops with the view; only non-null
            // results overwrite the cache, but a null still reaches completeLoad, which then shows
            // the empty state.
            modelPaper.getArticles(date, idEdition).observe(viewLifecycleOwner) { it ->
                if(it != null) modelPaper.cache = it
                completeLoad(it)
            }
        }



    }

    /**
     * Finds the first subject whose page equals jumpTo and puts it at the top with zero offset;
     * for jumpTo 5 and pages [3,5,5] it lands on index 1. If no page matches, the empty-results
     * layout is shown. With no adapter yet, it only toggles the progress overlay.
     */
    fun scrollToPosition(){


        progressBar?.visibility = View.VISIBLE

        this.adapter?.let { adapter ->
            val index = adapter.lstSubject.indexOfFirst { subject -> subject.page.toInt() == jumpTo }

            if(index > -1){
                val layoutManager =
                    recyclerSubject?.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(index, 0)

            }
            else{
                layoutNoResults?.visibility = View.VISIBLE
            }
        }

        progressBar?.visibility = View.GONE
    }

    /**
     * Every row is rebound so the new size increment reaches rows already on screen.
     */
    fun changeSize(plus:Int){
        this.adapter?.sizePlus = plus
        this.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds a new adapter around a non-empty list and attaches it with a vertical layout manager;
     * a null or empty list shows the empty-results layout instead. In both cases the progress
     * overlay is hidden at the end.
     */
    private fun completeLoad(listSubject: List<com.maven.mavenflip.model.neoflipND.Subject>?){
        if(listSubject != null && listSubject.isNotEmpty()){
            recyclerSubject?.let {

                val activity: NeoFlipSubjectActivity = requireActivity() as NeoFlipSubjectActivity

                // A jumpTo set on the fragment before loading takes precedence over the 'jumpTo'
                // argument.
                if(jumpTo == -1){
                    jumpTo = requireArguments().getInt("jumpTo", -1)
                }

                // The callback receives the tapped index, and activity.sizePlus is read at click
                // time, so the detail fragment gets the current value.
                adapter = NeoFlipSubjectAdapter(listSubject, activity.sizePlus){ it ->

                    val model = NeoFlipSubjectFragment()
                    val selectedSubject = listSubject[it]

                    val bundle = Bundle()
                    bundle.putParcelable("model", selectedSubject)
                    bundle.putInt("sizePlus", activity.sizePlus)

                    model.arguments = bundle

                    activity.setContainer(model)

                    val application = requireActivity().application
                    val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                    val modelPaper = factory.create(
                        SubjectViewModel::class.java
                    )

                    // Saving the index lets loadData scroll back to it when the list is reopened
                    // with fromDetail set.
                    modelPaper.positionCache = it




                }

                it.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
                it.adapter = adapter

                // Scrolling runs after the adapter is attached so indexOfFirst searches the newly
                // loaded list.
                if(jumpTo > -1){
                    scrollToPosition()
                }
            }
        }else{
            layoutNoResults?.visibility = View.VISIBLE
        }

        progressBar?.visibility = View.GONE
    }
}
