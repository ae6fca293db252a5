/*
 * Lets a user request a password-recovery email. onCreate binds the layout's views, gives them
 * rounded backgrounds whose colors follow dark mode, and attaches click and focus handlers.
 * Tapping send checks the address, shows a progress bar over a dimming overlay and locks the
 * inputs. It then asks SecurityViewModel to send the email, using the cd of the first entry in the
 * app's allPublish list. Success opens a message dialog whose dismissal unlocks the form; failure
 * or an empty list shows an error toast and unlocks it at once.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.viewmodel.SecurityViewModel

class NeoFlipForgotPasswordActivity : AppCompatActivity() {

    private var imgTitle: ImageView? = null

    private var btnSend: Button? = null
    private var txtEmail: EditText? = null

    private var imgBack: ImageView? = null

    private var layoutData: ViewGroup? = null

    private var lblBackLogin: TextView? = null
    private var txtError: TextView? = null

    private var progressBar: ProgressBar? = null

    /**
     * Dimming overlay that showProgress creates and hideProgress removes; it is not part of the
     * layout, so setObjects never binds it.
     */
    private var viewBack: View? = null

    /**
     * Must run after setContentView, because findViewById searches the current layout. A missing
     * id leaves its field null, and every later use goes through ?. so that view is simply
     * skipped.
     */
    private fun setObjects() {
        imgTitle = findViewById(R.id.imgTitle)

        btnSend = findViewById(R.id.btnSend)
        txtEmail = findViewById(R.id.txtEmail)

        layoutData = findViewById(R.id.layoutData)

        lblBackLogin = findViewById(R.id.lblBackLogin)
        txtError = findViewById(R.id.txtError)

        progressBar = findViewById(R.id.progressBar)

        imgBack = findViewById(R.id.imgBack)
    }

    /**
     * Drops the view references so the fields stop pointing into the destroyed view hierarchy.
     */
    override fun onDestroy() {
        super.onDestroy()

        imgTitle = null

        btnSend = null

        txtEmail = null

        layoutData = null

        lblBackLogin = null

        txtError = null

        progressBar = null

        imgBack = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_neo_flip_forgot_password)

        setObjects()

        val context: Context = this

        val isDarkMode = DarkModeUtil.isDarkMode(context)

        // Hands the title image, toolbar and root view to the shared dark-mode helper, along with
        // a list of layout ids it receives for its own handling.
        DarkModeUtil.setDarkMode(
            context,

            listOf(),

            imgTitle, null,

            findViewById(R.id.toolbar),

            this.window.decorView as ViewGroup, null, null,

            listOf(
                R.id.layoutViaForm,
                R.id.layoutSocial,
                R.id.lblUseTerm,
                R.id.lblPrivacyPolicy
            )

        )

        // The send button uses the same color for fill and stroke, so its 1-pixel border blends
        // into the fill.
        var colorBackButton = ContextCompat.getColor(
            context,
            R.color.neoFlipBottomBarTintColorSelected
        )

        var colorStrokeButton = colorBackButton

        var corner = 8F

        btnSend?.let {
            setBack(
                it,
                colorBackButton,
                colorStrokeButton,
                corner
            )

            it.setTextColor(Color.WHITE)

            it.setOnClickListener {
                // Each tap hides any earlier error first, so the message reappears only if this
                // attempt fails validation.
                txtError?.visibility = View.INVISIBLE

                txtEmail?.let { it2 ->
                    if (!isValidEmail(it2.text)) {
                        txtError?.visibility = View.VISIBLE
                    } else {
                        showProgress()

                        val securityViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(SecurityViewModel::class.java)

                        val allPublish = (application as MavenFlipApp).datasourceWrite.allPublish

                        // The recovery request needs the cd of the first allPublish entry. With an
                        // empty list there is nothing to send, so the progress is undone and an
                        // error is shown.
                        if (allPublish.size > 0) {
                            // Observed with this activity as lifecycle owner, so results are
                            // delivered only while it is active. On success the inputs stay
                            // disabled until the dialog is dismissed.
                            securityViewModel.sendRecoveryEmail(allPublish[0].cd!!, it2.text.toString().trim()).observe(this@NeoFlipForgotPasswordActivity) { success ->
                                runOnUiThread {
                                    if (success) {
                                        openAlert()
                                    } else {
                                        Toast.makeText(this, getString(R.string.neoflip_post_error), Toast.LENGTH_LONG).show()
                                        closeAlert()
                                    }
                                    // hideProgress only removes the spinner and overlay; unlocking
                                    // the inputs is left to closeAlert or to dismissing the
                                    // dialog.
                                    hideProgress()
                                }
                            }
                        } else {
                            hideProgress()
                            closeAlert()
                            Toast.makeText(this, getString(R.string.neoflip_post_error), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

        // The same three locals are reassigned before each styled view, so every setBack call uses
        // the values set just above it.
        colorBackButton =
            if (isDarkMode) {
                Color.parseColor("#353535")
            } else {
                Color.WHITE
            }

        colorStrokeButton = colorBackButton

        corner = 16F

        layoutData?.let {
            setBack(
                it,
                colorBackButton,
                colorStrokeButton,
                corner
            )
        }

        colorBackButton =
            if (isDarkMode) {
                Color.parseColor("#5c5c5c")
            } else {
                Color.WHITE
            }

        val colorBorderButton =
            if (isDarkMode) {
                Color.TRANSPARENT
            } else {
                Color.parseColor("#dcdcdc")
            }

        val colorText =
            if (isDarkMode) {
                Color.WHITE
            } else {
                Color.BLACK
            }

        colorStrokeButton = colorBorderButton

        corner = 8F

        txtEmail?.let {
            setBack(
                it,
                colorBackButton,
                colorStrokeButton,
                corner
            )

            it.setTextColor(colorText)

            // Validates when the field loses focus, so the user sees the error before tapping
            // send.
            it.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    txtError?.visibility =  if (!isValidEmail(it.text)) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }

                }
            }
        }

        lblBackLogin?.let {
            val content = SpannableString(getString(R.string.neoflip_back_to_login))

            // Start 0, end content.length and flag 0 underline the whole label.
            content.setSpan(UnderlineSpan(), 0, content.length, 0)

            it.text = content

            it.setOnClickListener {
                finish()
            }
        }

        imgBack?.setOnClickListener {
            finish()
        }

        txtError?.setTextColor(Color.parseColor("#E34234"))
    }

    /**
     * Null or empty text is rejected before the regex runs, so target!! cannot throw. Otherwise
     * the whole text must match Patterns.EMAIL_ADDRESS, so "abc" fails.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target!!).matches()
        }
    }

    /**
     * Undoes the input lock set by showProgress. It runs on failure and whenever the success
     * dialog is dismissed.
     */
    private fun closeAlert() {
        txtEmail?.isEnabled = true
        btnSend?.isEnabled = true
    }

    private fun openAlert() {
        val context: Context = this

        val dialog = Dialog(context)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setCancelable(true)

        // Because the dialog is cancelable, dismissal by back press, an outside tap or the label
        // below all re-enable the form.
        dialog.setOnDismissListener {
            closeAlert();
        }

        dialog.setContentView(R.layout.view_neoflip_forgot_password_message)

        val isDarkMode = DarkModeUtil.isDarkMode(context)
        val color = ContextCompat.getColor(context, if (isDarkMode) { R.color.neoFlipBackColorDarkToolbar } else { R.color.neoFlipBackColorToolbar })

        // Dismissing first triggers closeAlert; the click on lblBackLogin then finishes the
        // activity through its listener.
        dialog.findViewById<TextView>(R.id.lblBackLoginFromMessage)?.let {
            it.setOnClickListener {
                dialog.dismiss()

                lblBackLogin?.performClick()
            }
        }

        dialog.show()

        // The window background is replaced with a toolbar color chosen by dark mode.
        dialog.window?.setBackgroundDrawable(ColorDrawable(color))
    }

    /**
     * Does nothing if progressBar was never bound, matching showProgress, which in that case never
     * added an overlay.
     */
    private fun hideProgress() {
        progressBar?.let {
            it.visibility = View.GONE
            (this.window.decorView as ViewGroup).removeView(viewBack)
        }
    }

    /**
     * Shows the spinner and inserts a new black view at 30% alpha into the decor view at child
     * index 1, then raises it. Each call creates a fresh overlay and stores it in viewBack, which
     * hideProgress later removes.
     */
    private fun showProgress() {
        progressBar?.let {
            progressBar!!.visibility = View.VISIBLE
            progressBar!!.bringToFront()
            // Semi-transparent overlay that dims the screen while the request runs
            (this.window.decorView as ViewGroup).addView(View(this).also { viewBack = it }.also { viewBack!!.setBackgroundColor(Color.BLACK) }.also { it.alpha = .3F }, 1)
            viewBack!!.bringToFront()

            // Disabling the field and button blocks a second request while one is running.
            txtEmail?.isEnabled = false
            btnSend?.isEnabled = false
        }
    }

    /**
     * Builds a new GradientDrawable for each call with a 1-pixel stroke. cornerRadius is in
     * pixels, so 8F means 8 px regardless of screen density.
     */
    private fun setBack(obj: View, colorBack: Int, colorStroke: Int, corner: Float) {
        GradientDrawable().let {
            it.setColor(colorBack)

            it.cornerRadius = corner

            it.setStroke(1, colorStroke)

            obj.background = it
        }
    }
}
