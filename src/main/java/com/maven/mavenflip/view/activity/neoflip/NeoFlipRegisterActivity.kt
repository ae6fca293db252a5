/*
 * Shows a sign-up form for name, email, password and password confirmation, checks it locally, and
 * then registers and logs the user in through SecurityViewModel. onCreate inflates the layout,
 * binds every view into nullable fields in setObjects, wires listeners in setup, and then applies
 * colours. A successful registration triggers a login call with the same credentials, and that
 * login's token is handed to loginSuccess. Google sign-in goes through Credential Manager on a
 * coroutine, and it only pre-fills the name and email fields. All view fields are set in
 * setObjects and cleared in onDestroy.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.model.User
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.StorageUtils
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.viewmodel.SecurityViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Registration screen; it relies on MavenFlipBaseActivity for the Login call made in loginSuccess.
 */
class NeoFlipRegisterActivity : MavenFlipBaseActivity() {

    /**
     * Every view reference starts null, is assigned in setObjects and is reset to null in
     * onDestroy; code reaches them through ?. except the four form fields read with !! in the
     * register handler.
     */
    private var layoutData: ViewGroup? = null
    private var imgFacebook: ImageView? = null
    private var imgGoogle: ImageView? = null
    private var imgLinkedIn: ImageView? = null

    private var txtEmail: EditText? = null
    private var txtPassword: EditText? = null
    private var btnRegister: Button? = null

    private var lblForgotPassword: TextView? = null
    private var lblSignUp: TextView? = null
    private var lblUseTerm: TextView? = null
    private var lblPrivacyPolicy: TextView? = null

    private var imgTitle: ImageView? = null
    private var imgBack: ImageView? = null

    private var lblForm: TextView? = null
    private var txtErrorEmail: TextView? = null
    private var txtErrorPassword: TextView? = null
    private var progressBar: ProgressBar? = null

    private var txtName: EditText? = null
    private var txtConfirmPassword: EditText? = null
    private var txtErrorName: TextView? = null
    private var txtErrorConfirmPassword: TextView? = null

    private var txtPrivacyPolicy: TextView? = null
    private var txtUseTerms: TextView? = null
    private var chkBoxAgreeTerms: CheckBox? = null
    private var txtAgreeTerms2: TextView? = null
    private var txtAgreeTerms: TextView? = null

    private var layoutMain: ViewGroup? = null

    /**
     * Must run after setContentView; before that, findViewById finds nothing, and every later ?.
     * call would silently do nothing.
     */
    private fun setObjects() {
        layoutData = findViewById(R.id.layoutData)
        imgFacebook = findViewById(R.id.imgFacebook)
        imgGoogle = findViewById(R.id.imgGoogle)
        imgLinkedIn = findViewById(R.id.imgLinkedIn)
        txtEmail = findViewById(R.id.txtEmail)
        txtPassword = findViewById(R.id.txtPassword)
        btnRegister = findViewById(R.id.btnRegister)
        lblForgotPassword = findViewById(R.id.lblForgotPassword)
        lblSignUp = findViewById(R.id.lblSignUp)
        lblUseTerm = findViewById(R.id.lblUseTerm)
        lblPrivacyPolicy = findViewById(R.id.lblPrivacyPolicy)
        imgTitle = findViewById(R.id.imgTitle)
        imgBack = findViewById(R.id.imgBack)
        lblForm = findViewById(R.id.lblForm)
        txtErrorEmail = findViewById(R.id.txtErrorEmail)
        txtErrorPassword = findViewById(R.id.txtErrorPassword)
        progressBar = findViewById(R.id.progressBar)
        txtName = findViewById(R.id.txtName)
        txtConfirmPassword = findViewById(R.id.txtConfirmPassword)
        txtErrorName = findViewById(R.id.txtErrorName)
        txtErrorConfirmPassword = findViewById(R.id.txtErrorConfirmPassword)
        txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy)
        txtUseTerms = findViewById(R.id.txtUseTerms)
        txtAgreeTerms = findViewById(R.id.txtAgreeTerms)
        txtAgreeTerms2 = findViewById(R.id.txtAgreeTerms2)
        chkBoxAgreeTerms = findViewById(R.id.chkBoxAgreeTerms)
        layoutMain = findViewById(R.id.layoutMain)

    }
    /**
     * Clears the view fields after super.onDestroy, so any callback arriving later sees nulls and
     * skips its ?. calls.
     */
    override fun onDestroy() {
        super.onDestroy()
        layoutData = null
        imgFacebook = null
        imgGoogle = null
        imgLinkedIn = null
        txtEmail = null
        txtPassword = null
        btnRegister = null
        lblForgotPassword = null
        lblSignUp = null
        lblUseTerm = null
        lblPrivacyPolicy = null
        imgTitle = null
        imgBack = null
        lblForm = null
        txtErrorEmail = null
        txtErrorPassword = null
        progressBar = null
        txtName = null
        txtConfirmPassword = null
        txtErrorName = null
        txtErrorConfirmPassword = null
        txtPrivacyPolicy = null
        txtUseTerms = null
        chkBoxAgreeTerms = null
        txtAgreeTerms2 = null
        txtAgreeTerms = null
        layoutMain = null
    }

    /**
     * The order matters: views are bound before setup attaches listeners, and setDarkMode runs
     * after both DarkModeUtil passes, so its colours are the last ones written to the views they
     * share.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_register)
        setObjects()

        setup()

        DarkModeUtil.setDarkMode(this, listOf(), imgTitle, null,
            findViewById<View>(R.id.toolbar),
            window.decorView as ViewGroup, null, null,
            listOf(R.id.layoutViaForm, R.id.layoutSocial, R.id.lblUseTerm, R.id.lblPrivacyPolicy, R.id.layoutAgreeTerms))
        DarkModeUtil.setDarkMode(this, listOf(lblForm, txtAgreeTerms, txtAgreeTerms2), listOf(imgBack))

        setDarkMode()
    }

    /**
     * Hides the soft keyboard only when some view holds focus; focus is then moved to lblUseTerm
     * in every case, so the edited field loses its cursor.
     */
    private fun closeKeyboard(){
        val view = this.currentFocus
        if (view != null){
            val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
        lblUseTerm?.requestFocus()
    }

    private fun setup() {

        // Tapping the empty area of the main layout dismisses the keyboard.
        layoutMain?.setOnClickListener { closeKeyboard() }

        lblSignUp?.setOnClickListener {
            backToLogin()
        }

        // The ?: 0 fallback is reached only when the view is null, and then the ?. assignment is
        // skipped anyway.
        txtUseTerms?.paintFlags = txtUseTerms?.paintFlags?.or(Paint.UNDERLINE_TEXT_FLAG) ?: 0
        txtPrivacyPolicy?.paintFlags = txtPrivacyPolicy?.paintFlags?.or(Paint.UNDERLINE_TEXT_FLAG) ?: 0
        lblSignUp?.paintFlags = lblSignUp?.paintFlags?.or(Paint.UNDERLINE_TEXT_FLAG) ?: 0

        // Returns RESULT_CANCELED to the caller and closes the screen.
        imgBack?.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // Boolean resources decide which social icons stay visible; only imgGoogle gets a click
        // listener in this class.
        if (!this.resources.getBoolean(R.bool.neoFlipLoginFacebook))
            imgFacebook?.visibility = View.GONE

        if (!this.resources.getBoolean(R.bool.neoFlipLoginGoogle))
            imgGoogle?.visibility = View.GONE

        if (!this.resources.getBoolean(R.bool.neoFlipLoginLinkedin))
            imgLinkedIn?.visibility = View.GONE

        // With an empty client id string, the click only logs and nothing is shown to the user.
        imgGoogle?.setOnClickListener {
            val googleClientId = resources.getString(R.string.googleClientId)
            if (googleClientId.isNotEmpty()) {
                val googleIdOption: GetSignInWithGoogleOption =
                    GetSignInWithGoogleOption.Builder(googleClientId)
                        .build()
                val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()

                // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so
                // finalizeGoogle is called off the main thread; this is why it wraps all UI work
                // in runOnUiThread.
                GlobalScope.launch {
                    try {
                        val result = CredentialManager.create(this@NeoFlipRegisterActivity)
                            .getCredential(this@NeoFlipRegisterActivity, request)
                        finalizeGoogle(result)
                    } catch (e: GetCredentialException) {
                        Log.e("NeoFLipLoginActivity", "Google credential request failed", e)
                    }
                }
            } else {
                Log.e("NeoFLipMainActivity", "CHAVE DO GOOGLE NÃO CONFIGURADA")
            }
        }

        // Each check runs even after an earlier one fails, so every error label is updated in one
        // tap; pass records whether all of them succeeded.
        btnRegister?.setOnClickListener{
            // These four reads use !!, so the layout must contain all four fields or the click
            // throws.
            val name = txtName!!.text.toString().trim()
            val email = txtEmail!!.text.toString().trim()
            // Passwords are trimmed before comparing and sending, so " abc " and "abc" count as
            // equal and "abc" is what gets registered.
            val password = txtPassword!!.text.toString().trim()
            val confirmPassword = txtConfirmPassword!!.text.toString().trim()
            var pass = true
            if (name.isNotEmpty()){
                txtErrorName?.visibility = View.INVISIBLE
            } else {
                pass = false
                txtErrorName?.visibility = View.VISIBLE
                txtErrorName?.text = getString(R.string.neoflip_field_rquired)
            }
            // isValidEmail rejects both empty text and malformed addresses, and both show the same
            // required-field message.
            if (!isValidEmail(email)){
                pass = false
                txtErrorEmail?.visibility = View.VISIBLE
                txtErrorEmail?.text = getString(R.string.neoflip_field_rquired)
            } else {
                txtErrorEmail?.visibility = View.INVISIBLE
            }
            if (password.isNotEmpty()){
                txtErrorPassword?.visibility = View.INVISIBLE
            } else {
                pass = false
                txtErrorPassword?.visibility = View.VISIBLE
                txtErrorPassword?.text = getString(R.string.neoflip_field_rquired)
            }
            if (confirmPassword.isNotEmpty()){
                txtErrorConfirmPassword?.visibility = View.INVISIBLE
            } else {
                pass = false
                txtErrorConfirmPassword?.visibility = View.VISIBLE
                txtErrorConfirmPassword?.text = getString(R.string.neoflip_field_rquired)
            }
            // The mismatch check runs only when all four fields are non-empty, so an empty
            // confirmation shows the required message rather than the mismatch message.
            if (pass){
                if (confirmPassword != password){
                    pass = false
                    txtErrorConfirmPassword?.visibility = View.VISIBLE
                    txtErrorConfirmPassword?.text = getString(R.string.neoflip_confirm_password_check_error)
                }
            }
            // The terms check runs only after the field checks pass, and only if the layout has
            // the checkbox; without it, registration goes ahead.
            if (pass){
                if (chkBoxAgreeTerms != null){
                    if (!chkBoxAgreeTerms!!.isChecked){
                        pass = false
                        Toast.makeText(this, getString(R.string.neoflip_should_agree_terms), Toast.LENGTH_LONG).show()
                    }
                }
            }
            if (pass){
                // The factory creates a fresh SecurityViewModel on each click rather than taking
                // one from the activity's ViewModelStore.
                val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                val model = factory.create(SecurityViewModel::class.java)

                // The first publish's cd is the code sent with the registration, so it must be
                // non-null when the list is non-empty.
                val publishes: ArrayList<Publish> = (application as MavenFlipApp).datasourceWrite.allPublish

                // With no publishes, nothing is shown to the user; the message only goes to
                // standard output.
                if (publishes.size > 0){
                    val login: LiveData<Boolean> = model.registerUser(publishes[0].cd!!, name, email, password)
                    // Registration is chained in two steps: true from registerUser starts a login
                    // with the same email and password, and false shows the post-error toast.
                    login.observe(this) { value ->
                        if (value) {
                            val login: LiveData<User?> = model.login(email, password)
                            login.observe(this@NeoFlipRegisterActivity) { value ->
                                if (value != null){
                                    // The engine argument is passed as an empty string, and the
                                    // token comes from the User returned by login.
                                    loginSuccess(name, email, password, "", value.token)
                                    val alertDialog = AlertDialog.Builder(this@NeoFlipRegisterActivity).create()
                                    alertDialog.setMessage("Cadastro realizado com sucesso.")
                                    // The dialog's only button dismisses it and then finishes this
                                    // activity.
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Voltar"){ alert, _ ->
                                        alert.dismiss()
                                        finish()
                                    }
                                    alertDialog.show()
                                } else{
                                    Toast.makeText(this@NeoFlipRegisterActivity, "Não foi possível fazer o login automático", Toast.LENGTH_LONG ).show()
                                }
                            }
                        } else {
                            Toast.makeText(this@NeoFlipRegisterActivity, getString(R.string.neoflip_post_error), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    println("Erro Catastrofico")
                }
            }
        }
    }

    /**
     * Saves the email and password through StorageUtils, then calls the base Login with the name,
     * password, email and a LoginUser built from the email, token and name.
     */
    private fun loginSuccess(name: String, email: String, password: String, engine: String, token: String) {
        StorageUtils.saveUser(this, email, password)
        Login(true, name, password, email, LoginUser(true, email, token,  email, name, "", true, true), false)
    }

    /**
     * Runs on whatever thread calls it, which is a background thread when called from the Google
     * click coroutine. Only a CustomCredential whose type is the Google ID token type is used; any
     * other credential is logged and ignored.
     */
    fun finalizeGoogle(result: GetCredentialResponse) {
        // Handle the successfully returned credential.
        val credential = result.credential

        when (credential) {

            // GoogleIdToken credential
            is CustomCredential -> {
                Log.d("finalizeGoogle", "CustomCredential")
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        // createFrom throws GoogleIdTokenParsingException when the data cannot be
                        // read as a Google ID token; the catch below shows the service-error toast
                        // on the UI thread.
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        runOnUiThread {
                            // A missing display name or missing bundle entry becomes an empty
                            // string, which then clears the matching field in fillSocial.
                            val name = googleIdTokenCredential.displayName ?: ""
                            val email = googleIdTokenCredential.data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID") ?: ""

                            // Only pre-fills the form; no account is created here, so the user
                            // still has to enter and confirm a password and press register.
                            fillSocial(name = name, email = email)
                            Log.d("finalizeGoogle", googleIdTokenCredential.id)
                        }

                    } catch (e: GoogleIdTokenParsingException) {
                        runOnUiThread {
                            Toast.makeText(
                                this@NeoFlipRegisterActivity,
                                getString(R.string.neoflip2_error_service),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    // Catch any unrecognized credential type here.
                    Log.e("NeoFLipLoginActivity", "Unexpected type of credential")
                }
            }
            else -> {
                // Catch any unrecognized credential type here.
                Log.e("NeoFLipLoginActivity", "Unexpected type of credential")
            }
        }
    }

    /**
     * Overwrites whatever the user already typed in the name and email fields.
     */
    private fun fillSocial(name: String, email: String) {
        txtName?.setText(name)
        txtEmail?.setText(email)
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses the login activity only if it is already on top; this
     * activity is not finished, so it stays in the back stack.
     */
    private fun backToLogin() {
        val intent = Intent(this, NeoFlipLoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    private fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    /**
     * Picks background, text and stroke colours from the current mode and applies them to the four
     * inputs, the error labels, the links, the button, the card and the checkbox. In dark mode the
     * input stroke is transparent, so only the fill shows.
     */
    private fun setDarkMode() {
        val darkMode = DarkModeUtil.isDarkMode(this)
        val colorBack = if (darkMode) Color.parseColor("#5c5c5c") else Color.WHITE
        val colorFore = if (darkMode) Color.WHITE else Color.BLACK
        val colorStroke = if (darkMode) Color.TRANSPARENT else Color.parseColor("#dcdcdc")

        txtEmail?.let { setBack(it, colorBack, colorStroke, 8f); it.setTextColor(colorFore) }
        txtName?.let { setBack(it, colorBack, colorStroke, 8f); it.setTextColor(colorFore) }
        txtConfirmPassword?.let { setBack(it, colorBack, colorStroke, 8f); it.setTextColor(colorFore) }
        txtPassword?.let { setBack(it, colorBack, colorStroke, 8f); it.setTextColor(colorFore) }

        val alertError = Color.parseColor("#E34234")
        txtErrorEmail?.setTextColor(alertError)
        txtErrorPassword?.setTextColor(alertError)
        txtErrorConfirmPassword?.setTextColor(alertError)
        txtErrorName?.setTextColor(alertError)

        val link = Color.parseColor("#3732e8")
        txtPrivacyPolicy?.setTextColor(link)
        txtUseTerms?.setTextColor(link)

        // The same colour is used for fill and stroke, so the 1-pixel border blends into the
        // button.
        btnRegister?.let {
            val highlightColor = ContextCompat.getColor(this, R.color.neoFlipHighlight)
            setBack(it, highlightColor, highlightColor, 8f)
            it.setTextColor(Color.WHITE)
        }

        // The card uses a 16f corner radius against 8f for the inputs and button.
        layoutData?.let {
            val cardColor = if (darkMode) Color.parseColor("#353535") else Color.WHITE
            setBack(it, cardColor, cardColor, 16f)
        }

        // The empty state array matches every state and acts as the fallback. Both entries use
        // colorFore, so the tint stays the same whether the box is checked or not.
        chkBoxAgreeTerms?.let { checkBox ->
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(colorFore, colorFore)
            checkBox.buttonTintList = ColorStateList(states, colors)
        }
    }

    /**
     * Replaces the view's whole background with a new GradientDrawable. Both the corner radius and
     * the stroke width of 1 are in pixels, not dp, so they look smaller on denser screens.
     */
    private fun setBack(obj: View, colorBack: Int, colorStroke: Int, corner: Float) {
        val gradient = GradientDrawable().apply {
            setColor(colorBack)
            cornerRadius = corner
            setStroke(1, colorStroke)
        }
        obj.background = gradient
    }
}
