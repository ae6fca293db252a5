/*
 * Shows a scrolling list of Spotify or YouTube media items fetched for the code in cd, choosing
 * the title, source URL string and adapter from mediaType. The creator sets mediaType and cd
 * before the view is built; onCreate restores them after recreation. onCreateView caches the view
 * references, and onViewCreated applies the theme colours, starts loading and sets the title.
 * loadData observes the list from NeoFlipMediaViewModel for the lifetime of the view and binds an
 * adapter once items arrive. Tapping an item opens a detail fragment through NeoFlipMainActivity,
 * and Spotify items can also be shared as plain text.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipSpotifyAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipYoutubeAdapter
import com.maven.mavenflip.viewmodel.NeoFlipMediaViewModel

class NeoFlipListMediaFragment : Fragment() {
    /**
     * Picks the title string, source URL string and adapter kind used by this fragment.
     */
    enum class NeoFlipMediaType {
        Youtube,
        Spotify
    }

    private var recyclerListMedia: RecyclerView? = null
    private var txtTitle: TextView? = null
    private var progressBar: ViewGroup? = null
    private var progressInner: ProgressBar? = null
    private var txtMessage: TextView? = null

    /**
     * Both fields are read in onViewCreated, so the creator must set them before the fragment's
     * view is created; they persist through onSaveInstanceState.
     */
    var mediaType = NeoFlipMediaType.Spotify
    var cd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // getString falls back to the current value only when the key is absent. The stored
            // text must be an exact constant name, because valueOf accepts no other string.
            mediaType = NeoFlipMediaType.valueOf(it.getString("mediaType", mediaType.name))
            cd = it.getString("cd", cd)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The enum is stored by its name so that onCreate can map it back with valueOf.
        outState.putString("mediaType", mediaType.name)
        outState.putString("cd", cd)
    }

    /**
     * The view references are dropped here, so they never point at the old views between
     * onDestroyView and a later onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        recyclerListMedia = null
        txtTitle = null
        progressBar = null
        progressInner = null
        txtMessage = null
    }

    override fun onDestroy() {
        super.onDestroy()

        recyclerListMedia = null
        txtTitle = null
        progressBar = null
        progressInner = null
        txtMessage = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip_list_media, container, false)

        // Each reference is nullable, and every later use goes through ?., so a view id missing
        // from the layout is skipped rather than dereferenced.
        recyclerListMedia = view.findViewById(R.id.recyclerListMedia)
        txtTitle = view.findViewById(R.id.txtTitle)
        progressBar = view.findViewById(R.id.progressBar)
        progressInner = view.findViewById(R.id.progressInner)
        txtMessage = view.findViewById(R.id.txtMessage)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Colours are applied before loadData, so the progress overlay already has its themed
        // background when it is made visible.
        setDarkMode()
        loadData()
        txtTitle?.text = getString(if (mediaType == NeoFlipMediaType.Spotify) R.string.neoflip_spotify_title else R.string.neoflip_youtube_title)
    }

    /**
     * Tints the title, message and progress drawable, and gives the progress overlay a black
     * background in dark mode or a white one otherwise.
     */
    fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(requireContext())

        val colorTint = ContextCompat.getColor(
            requireContext(),
            if (isDarkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor
        )
        val bgColor = if (isDarkMode) Color.BLACK else Color.WHITE
        txtTitle?.setTextColor(colorTint)
        txtMessage?.setTextColor(colorTint)
        progressBar?.setBackgroundColor(bgColor)
        // SRC_IN keeps the drawable's alpha but replaces its colour with the tint.
        progressInner?.progressDrawable?.setColorFilter(
            colorTint,
            PorterDuff.Mode.SRC_IN
        )
    }

    private fun loadData() {
        val app = requireActivity().application
        // Calling create on the factory directly builds a new view model instance each time
        // loadData runs; no ViewModelStore holds it.
        val model =
            ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(NeoFlipMediaViewModel::class.java)

        val url = getString(if (mediaType == NeoFlipMediaType.Spotify) R.string.neoFlipUrlSpotify else R.string.neoFlipUrlYoutube)
        // The spinner is shown before the request and hidden at the end of every emission, whether
        // the list is empty or not.
        progressBar?.visibility = View.VISIBLE

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // callback does not run against released views.
        model.getMediaList(cd, url).observe(viewLifecycleOwner) { list ->
            if (!list.isNullOrEmpty()) {
                // The Spotify adapter takes two callbacks, one to open an item and one to share
                // it; the YouTube adapter takes only the open callback.
                val adapter =
                    if (mediaType == NeoFlipMediaType.Spotify) NeoFlipSpotifyAdapter(
                        list,
                        {
                            // The detail fragment receives the tapped item and a reference back to
                            // this list fragment before it is shown.
                            val fragment = NeoFlipSpotifyFragment()
                            val activity = requireActivity() as NeoFlipMainActivity
                            fragment.mediaModel = it
                            fragment.fragmentBack = this@NeoFlipListMediaFragment

                            activity.showFragment(
                                fragment,
                                false
                            )

                            activity.setNavigationBack()
                        },
                        {
                            // The shared text is the otherMsg string, a space, then the item's
                            // url; for example, a message "Listen" and url "x" give "Listen x".
                            val intent = Intent().apply {
                                action = Intent.ACTION_SEND
                                putExtra(
                                    Intent.EXTRA_TEXT,
                                    this@NeoFlipListMediaFragment.resources.getString(R.string.otherMsg) + " " + it.url
                                )
                                type = "text/plain"
                            }
                            this@NeoFlipListMediaFragment.startActivity(
                                Intent.createChooser(
                                    intent,
                                    "Share using generico"
                                )
                            )
                        }
                    ) else NeoFlipYoutubeAdapter(list, {
                        val fragment = NeoFlipYoutubeFragment()
                        val activity = requireActivity() as NeoFlipMainActivity
                        fragment.model = it
                        fragment.fragmentBack = this@NeoFlipListMediaFragment
                        // Unlike the Spotify detail, the YouTube detail also receives the whole
                        // list.
                        fragment.listMore = list

                        activity.showFragment(
                            fragment,
                            false
                        )

                        activity.setNavigationBack()
                    })

                recyclerListMedia?.adapter = adapter
                // The layout manager is attached together with the adapter, only when data
                // arrives.
                recyclerListMedia?.layoutManager = LinearLayoutManager(requireContext())
            }
            progressBar?.visibility = View.GONE
        }
    }
}
