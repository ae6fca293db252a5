/*
 * Plays one YouTube video in an embedded WebView and lists up to three other videos picked at
 * random from listMore. The caller sets model and listMore before the view is created.
 * onViewCreated then sizes the player, applies theme colors, shows the model's title, details and
 * description, and builds the suggestion list. Tapping a suggestion replaces model and reruns
 * loadData and loadMoreVideos, so the player and the suggestions refresh in place.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.extension.setTextAnimation
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipYoutubeAdapter
import kotlin.math.min
import kotlin.random.Random

class NeoFlipYoutubeFragment : Fragment() {

    private var webViewPreview: WebView? = null
    private var txtTitle: TextView? = null
    private var txtDetails: TextView? = null
    private var txtDescription: TextView? = null
    private var txtMoreVideos: TextView? = null
    private var recyclerMoreVideos: RecyclerView? = null

    /**
     * Video currently shown; it is replaced when a suggestion is tapped.
     */
    var model: NeoFlipMedia? = null
    var fragmentBack: Fragment? = null
    /**
     * Pool the suggestions are drawn from; the current model is filtered out each time the list is
     * built.
     */
    var listMore: List<NeoFlipMedia> = listOf();

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_neo_flip_youtube, container, false)

        // Fields are bound here, before onViewCreated, which uses them.
        loadObjects(view);

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // JavaScript is enabled before the embed URL loads, since the YouTube embed player runs on
        // it.
        webViewPreview?.settings?.javaScriptEnabled = true

        // The player height is 70% of the screen width from system display metrics; a 1080 px wide
        // screen gives 756 px.
        val displayMetrics = Resources.getSystem().displayMetrics
        val screenWidth: Int = displayMetrics.widthPixels

        val percentage = 0.7 * screenWidth

        webViewPreview?.layoutParams?.height = percentage.toInt()

        setDarkMode()

        loadData()

        loadMoreVideos()
    }

    private fun loadData(){

        this.model?.let{
            val idRefined = it.id;
            // The media id is used as the YouTube video id in the embed path.
            val url = "https://www.youtube.com/embed/$idRefined"


            webViewPreview?.loadUrl(url)
            txtDescription?.setTextAnimation(it.description)
            txtTitle?.text = it.title

            // Shows the view count, then the formatted date, separated by two spaces.
            txtDetails?.text = "${it.views} views  ${DateUtil.formatFullDate(it.date)}"
        }


    }

    /**
     * Copies listMore so removals leave the field untouched, drops the current video by id, then
     * draws random entries until totalSize distinct ids are collected.
     */
    private fun loadMoreVideos(){
        val model =  this.model
        model?.let {

            val listMore =  ArrayList(this.listMore)

            val indexToMove = listMore.indexOfFirst { item ->
                item.id == model.id
            }

            if(indexToMove > -1){
                listMore.removeAt(indexToMove )
            }

            //take max 3 elements to display randomly

            val totalSize = min(listMore.distinctBy { it.id }.size, 3)
            val listTemp = ArrayList<NeoFlipMedia>()


            // totalSize is capped by the number of distinct ids, so enough distinct picks always
            // exist. With ids [a,b,b,c,d] three are needed, and a repeated id is skipped without
            // advancing currentIndex. A single-item list always uses index 0, and an empty list
            // gives totalSize 0, so the loop never runs.
            var currentIndex = 0
            while (currentIndex < totalSize) {
                val index = if (listMore.size > 1) Random.nextInt(0, listMore.size) else 0
                val selectedItem = listMore[index]


                if (listTemp.none { it.id == selectedItem.id }) {
                    listTemp.add(selectedItem)
                    currentIndex++
                }
            }

            // The callback swaps the model and rebuilds both parts, so the chosen video leaves the
            // suggestions and the previous one may reappear.
            val adapter = NeoFlipYoutubeAdapter(listTemp){
                val selectedModel = it

                this.model = selectedModel
                loadData()
                loadMoreVideos()


            };

            // A new adapter and layout manager are set on each call, replacing the previous
            // suggestions.
            this.recyclerMoreVideos?.adapter = adapter
            this.recyclerMoreVideos?.layoutManager = LinearLayoutManager(requireContext())

        }
    }

    fun setDarkMode(){

        // The tint resource is chosen by the current dark-mode state and applied to all four text
        // views.
        val color = ContextCompat.getColor(requireContext(),if(DarkModeUtil.isDarkMode(requireContext())) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)

        this.txtTitle?.setTextColor(color)
        this.txtDescription?.setTextColor(color)
        this.txtDetails?.setTextColor(color)
        this.txtMoreVideos?.setTextColor(color)

    }

    private fun loadObjects(view:View){
        webViewPreview = view.findViewById(R.id.webViewPreview)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtDetails = view.findViewById(R.id.txtDetails)
        txtDescription = view.findViewById(R.id.txtDescription)
        this.txtMoreVideos = view.findViewById(R.id.txtMoreVideos)
        this.recyclerMoreVideos = view.findViewById(R.id.recyclerMoreVideos)
    }

    override fun onDestroy() {
        super.onDestroy()
        webViewPreview = null
        txtTitle = null
        txtDetails = null
        txtDescription = null
        txtMoreVideos = null
        recyclerMoreVideos = null
    }
}
