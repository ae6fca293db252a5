/*
 * Shows one Spotify item given through mediaModel: a cover loaded with Glide, the title and
 * description, a play button that hands the item's url to SpotifyUtil, and a share button that
 * sends the url as plain text. The caller sets mediaModel and fragmentBack before showing the
 * fragment. onCreateView caches the views, then onViewCreated applies the theme colours, fills the
 * content and wires both buttons, all of which read mediaModel at that time.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.SpotifyUtil

class NeoFlipSpotifyFragment : Fragment() {
    private var imgCover: ImageView? = null
    private var txtTitle: TextView? = null
    private var imgPlay: ImageButton? = null
    private var imgShare: ImageButton? = null
    private var viewDescription: ViewGroup? = null
    private var txtDescription: TextView? = null

    /**
     * Nothing restores this field from a Bundle; while it is null, loadData fills nothing and both
     * buttons do nothing.
     */
    var mediaModel: NeoFlipMedia? = null
    var fragmentBack: Fragment? = null

    /**
     * This runs in onCreateView, so the references exist before onViewCreated calls setDarkMode
     * and loadData.
     */
    private fun loadObjects(view: View) {
        imgCover = view.findViewById(R.id.imgCover)
        txtTitle = view.findViewById(R.id.txtTitle)
        imgPlay = view.findViewById(R.id.imgPlay)
        imgShare = view.findViewById(R.id.imgShare)
        viewDescription = view.findViewById(R.id.viewDescription)
        txtDescription = view.findViewById(R.id.txtDescription)
    }

    override fun onDestroy() {
        super.onDestroy()

        imgCover = null
        txtTitle = null
        imgPlay = null
        imgShare = null
        viewDescription = null
        txtDescription = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip_spotify, container, false)
        loadObjects(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Colouring happens before the content is filled; both steps depend on the references from
        // loadObjects.
        setDarkMode()
        loadData()

        imgPlay?.setOnClickListener {
            mediaModel?.let {
                // Play opens the item's url externally through SpotifyUtil, using the fragment's
                // context.
                SpotifyUtil.getInstance().openExternal(requireContext(), it.url)
            }
        }
        imgShare?.setOnClickListener {
            mediaModel?.let {
                // The share text is built the same way as in the list fragment: otherMsg, a space,
                // then the url.
                val intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(
                        Intent.EXTRA_TEXT,
                        this@NeoFlipSpotifyFragment.resources.getString(R.string.otherMsg) + " " + it.url
                    )
                    type = "text/plain"
                }
                startActivity(
                    Intent.createChooser(
                        intent,
                        "Share using generico"
                    )
                )
            }
        }
    }

    private fun loadData() {
        mediaModel?.let {
            // The lambda parameter shadows the field, which gives Glide a non-null target.
            imgCover?.let { imgCover ->
                Glide.with(requireContext()).load(it.thumbnail).into(imgCover)
            }
            txtTitle?.text = it.title
            txtDescription?.text = it.description
        }
    }

    fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(requireContext())

        val colorTint = ContextCompat.getColor(
            requireContext(),
            if (isDarkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor
        )
        // The description panel gets one of two fixed colours, depending on the dark-mode check.
        val bgColor = Color.parseColor(
            if (isDarkMode) "#2e2e2e" else "#909090"
        )

        txtTitle?.setTextColor(colorTint)
        txtDescription?.setTextColor(colorTint)
        viewDescription?.background = ColorDrawable(bgColor)

        imgShare?.let {
            // The share and play icons are tinted with the same colour as the text.
            DrawableCompat.setTint(it.drawable, colorTint)
        }
        imgPlay?.let {
            DrawableCompat.setTint(it.drawable, colorTint)
        }
    }
}
