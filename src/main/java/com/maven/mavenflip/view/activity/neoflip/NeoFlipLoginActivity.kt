/*
 * This activity runs the login screen, where a user can sign in with email and password through
 * SecurityViewModel, with a Google ID token from Credential Manager, or with Facebook. onCreate
 * binds the views, applies dark-mode styling, and then calls setup, which wires every click and
 * focus listener and hides options according to resource flags. A successful login ends in the
 * loginSuccess method, which stores the user, calls the base-class Login, and then
 * navigateSuccess. navigateSuccess either returns RESULT_OK to the caller or opens an edition when
 * an "ed" extra was supplied. The view fields are shared by all methods, are filled by setObjects
 * and are cleared in onDestroy.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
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
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.ViewModelProvider

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.util.CountingIdlingResourceSingleton
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.StorageUtils
import com.maven.mavenflip.util.TestUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.viewmodel.SecurityViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every path through the screen uses the nullable view fields below with safe calls, so a callback
 * that runs after onDestroy skips its view work instead of throwing.
 */
class NeoFlipLoginActivity: MavenFlipBaseActivity() {

    /**
     * This is created once per activity instance. It only receives Facebook results because
     * onActivityResult forwards every result to it.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * These stay null until setObjects runs after setContentView, and they are set back to null in
     * onDestroy.
     */
    private var layoutData: ViewGroup? = null
    private var imgFacebook: ImageView? = null
    private var imgGoogle: ImageView? = null
    private var imgLinkedIn: ImageView? = null
    private var txtEmail: EditText? = null
    private var textPassword: EditText? = null
    private var btnLogin: Button? = null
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
    private var viewBack: View? = null
    private var layoutTerms: ViewGroup? = null
    private var layoutMain: ViewGroup? = null
    private var layoutRegister: ViewGroup? = null

    /**
     * This hook can be set from outside and is invoked only on the email/password success path,
     * just before the loginSuccess method of the same name. Kotlin picks the method when arguments
     * are given and this property for loginSuccess?.invoke().
     */
    var loginSuccess: (()->Unit) ?= null

    /**
     * This hook is invoked only when the email/password login returns null.
     */
    var loginError: (()->Unit) ?= null

    /**
     * This must run after setContentView; before that, findViewById finds no views and every field
     * stays null.
     */
    private fun setObjects(){
        layoutData = findViewById(R.id.layoutData)
        imgFacebook = findViewById(R.id.imgFacebook)
        imgGoogle = findViewById(R.id.imgGoogle)
        imgLinkedIn = findViewById(R.id.imgLinkedIn)
        txtEmail = findViewById(R.id.txtEmail)
        textPassword = findViewById(R.id.txtPassword)
        btnLogin = findViewById(R.id.btnLogin)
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
        layoutTerms = findViewById(R.id.layoutTerms)
        layoutMain = findViewById(R.id.layoutMain)
        layoutRegister = findViewById(R.id.layoutRegister)
    }

    /**
     * The references are dropped after super.onDestroy. Any observer or listener that fires later
     * sees nulls and skips its view updates.
     */
    override fun onDestroy() {
        super.onDestroy()
        layoutData = null
        imgFacebook = null
        imgGoogle = null
        imgLinkedIn = null
        txtEmail = null
        textPassword = null
        btnLogin = null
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
        layoutTerms = null
        layoutMain = null
        layoutRegister = null
    }

    /**
     * The order matters: the layout is inflated, views are bound, the dark-mode calls read
     * imgTitle, lblForm and imgBack, and only then does setup attach the listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_login)
        setObjects()
        // The toolbar, the decor view and a list of container and label ids are passed here. The
        // second call then passes lblForm as a text view and imgBack as an image view.
        DarkModeUtil.setDarkMode(
            this@NeoFlipLoginActivity, listOf(),
            imgTitle, null,
            findViewById(R.id.toolbar),
            window.decorView as ViewGroup, null, null,
            listOf(R.id.layoutViaForm, R.id.layoutSocial, R.id.lblUseTerm, R.id.lblPrivacyPolicy))

        DarkModeUtil.setDarkMode(this@NeoFlipLoginActivity, listOf(lblForm), listOf(imgBack))

        // The error labels get a fixed text color here. Their visibility is toggled later by the
        // button and focus validation in setup.
        txtErrorEmail?.setTextColor(Color.parseColor("#E34234"))
        txtErrorPassword?.setTextColor(Color.parseColor("#E34234"))
        setup()
    }

    /**
     * Whenever the screen resumes while the application flag says a user is logged in, it closes
     * itself without setting a result. This is skipped when TestUtil reports a test run, so the
     * screen stays open under tests.
     */
    override fun onResume() {
        super.onResume()
        if ((application as MavenFlipApp).isLogin && !TestUtil.isRunningTest()) {
            finish()
        }
    }

    /**
     * Forwarding to callbackManager is what delivers the Facebook login outcome to the callback
     * registered in the imgFacebook click handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("NeoFLipLoginActivity", "onActivityResult $requestCode")
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This is called from signInWithGoogle inside a GlobalScope coroutine, so it runs off the main
     * thread. Password and public-key credentials are only logged, and nothing else happens for
     * them.
     */
    fun finalizeGoogle(result: GetCredentialResponse) {
        when (val credential = result.credential) {
            is PublicKeyCredential -> {
                Log.d("finalizeGoogle", "PublicKeyCredential")
            }
            is PasswordCredential -> {
                Log.d("finalizeGoogle", "PasswordCredential")
            }
            is CustomCredential -> {
                Log.d("finalizeGoogle", "CustomCredential")

                // Only Google ID token credentials continue. The token's id is passed as the email
                // argument, and a null displayName becomes "". makeSocialLogin is posted to the UI
                // thread because it observes LiveData with this activity as owner.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        val name = googleIdTokenCredential.displayName ?: ""
                        runOnUiThread { makeSocialLogin(name, googleIdTokenCredential.id, "google") }
                        Log.d("finalizeGoogle", googleIdTokenCredential.id)
                    } catch (e: GoogleIdTokenParsingException) {
                        Toast.makeText(this@NeoFlipLoginActivity, "Houve um erro ao fazer o login no Google", Toast.LENGTH_LONG).show()
                        Log.e("NeoFLipLoginActivity", "Received an invalid google id token response", e)
                    }
                } else {
                    // Catch any unrecognized custom credential type here.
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
     * This suspends until the system credential sheet returns. Any GetCredentialException, such as
     * no available account or the user dismissing the sheet, is only logged and shows nothing to
     * the user.
     */
    private suspend fun signInWithGoogle(activity: NeoFlipLoginActivity, request: GetCredentialRequest) {
        try {
            val result = CredentialManager.create(activity).getCredential(activity, request)
            activity.finalizeGoogle(result)
        } catch (e: GetCredentialException) {
            Log.e("NeoFLipLoginActivity", "Google credential request failed", e)
        }
    }

    /**
     * This sends the social identity to the server with an empty password and the engine name. A
     * non-null result calls loginSuccess with an empty password and an empty token, and null shows
     * the generic login error. Each call creates a new SecurityViewModel straight from the
     * factory, so it is not retained across configuration changes.
     */
    private fun makeSocialLogin(name: String, email: String, engine: String) {
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(SecurityViewModel::class.java)
        viewModel.login(email, "", engine).observe(this) {
            if (it != null) {
                loginSuccess(name, email, "", engine, "")
            } else {
                Toast.makeText(this@NeoFlipLoginActivity, getString(R.string.neoflip_error_login), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setup() {
        // Tapping the empty background hides the keyboard and moves focus away, which also runs
        // the focused field's empty check.
        layoutMain?.setOnClickListener {
            closeKeyboard()
        }

        // The Google client id comes from resources. When it is empty, a tap only writes a log
        // entry.
        imgGoogle?.setOnClickListener {
            val id = resources.getString(R.string.googleClientId)
            if (id.isNotEmpty()) {
                val signInWithGoogleOption: GetSignInWithGoogleOption = GetSignInWithGoogleOption.Builder(id).build()
                val request: GetCredentialRequest = GetCredentialRequest.Builder().addCredentialOption(signInWithGoogleOption).build()
                GlobalScope.launch { signInWithGoogle(this@NeoFlipLoginActivity, request) }
            } else {
                Log.e("NeoFLipMainActivity", "CHAVE DO GOOGLE NÃO CONFIGURADA")
            }
        }
        lblSignUp?.apply {
            // The span covers index 0 to length, so the whole label is underlined.
            val content = SpannableString(getString(R.string.neoflip_register))
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            text = content
            setOnClickListener{
                val intent = Intent(this@NeoFlipLoginActivity, NeoFlipRegisterActivity::class.java)
                startActivity(intent)
            }
        }
        // Each tap registers the callback again and then starts the Facebook login with the email
        // and public_profile permissions. The result arrives through onActivityResult and
        // callbackManager.
        imgFacebook?.setOnClickListener {
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    Log.d("NeoFlipLoginActivity", "LOGIN SUCCESS")
                    // After Facebook succeeds, a Graph "me" request for name and email supplies
                    // the values. loginSuccess is then called directly with engine "facebook" and
                    // a null token, without a SecurityViewModel call.
                    val request = GraphRequest.newMeRequest(loginResult.accessToken) { jsonObject, _ ->
                        val email = jsonObject!!.getString("email")
                        val name = jsonObject.getString("name")
                        loginSuccess(name, email, "", "facebook", null)
                    }
                    val permissionParam = Bundle()
                    permissionParam.putString("fields", "name,email")
                    request.parameters = permissionParam
                    request.executeAsync()
                }

                override fun onCancel() {
                    Log.i("NeoFlipLoginActivity", "CANCEL SUCCESS")
                }

                override fun onError(exception: FacebookException) {
                    Toast.makeText(this@NeoFlipLoginActivity, getString(R.string.neoflip_error_login), Toast.LENGTH_LONG).show()
                    Log.e("NeoFlipLoginActivity", "LOGIN ERROR " + exception.message)
                }
            })

            LoginManager.getInstance().logInWithReadPermissions(this, callbackManager, listOf("email", "public_profile"))
        }

        // The dark-mode state is read once, so the colors built below stay fixed until the
        // activity is recreated.
        val darkMode = DarkModeUtil.isDarkMode(this)

        btnLogin?.apply {
            val color = ContextCompat.getColor(this@NeoFlipLoginActivity, R.color.neoFlipBottomBarTintColorSelected)
            setBack(this, color, color, 8.0f)
            setTextColor(Color.WHITE)
            // Both fields are checked on every tap, so both error labels can show at once. Text is
            // trimmed before the check, so "   " counts as empty, but the untrimmed text is what
            // gets sent.
            setOnClickListener {
                if (txtEmail != null && textPassword != null) {
                    var validated = true
                    if (txtEmail?.text.toString().trim().isEmpty()) {
                        txtErrorEmail?.visibility = View.VISIBLE
                        validated = false
                    } else {
                        txtErrorEmail?.visibility = View.INVISIBLE
                    }
                    if (textPassword?.text.toString().trim().isEmpty()) {
                        txtErrorPassword?.visibility = View.VISIBLE
                        validated = false
                    } else {
                        txtErrorPassword?.visibility = View.INVISIBLE
                    }

                    // A progress overlay is shown, and the idling counter is incremented so test
                    // frameworks wait. The counter is decremented on each observer emission,
                    // whatever the outcome.
                    if (validated) {
                        showProgress()
                        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(SecurityViewModel::class.java)
                        CountingIdlingResourceSingleton.increment()
                        viewModel.login(txtEmail?.text.toString(), textPassword?.text.toString()).observe(this@NeoFlipLoginActivity) {
                            if (it != null) {
                                loginSuccess?.invoke()
                                // On success the progress is not hidden, because navigateSuccess
                                // finishes the activity. The password text is read again here and
                                // passed on for storage.
                                loginSuccess(it.name, it.email, textPassword?.text.toString(), "", it.token)
                            } else {
                                hideProgress()
                                closeKeyboard()
                                Toast.makeText(this@NeoFlipLoginActivity, getString(R.string.neoflip_user_password_invalid), Toast.LENGTH_LONG).show()
                                loginError?.invoke()
                            }
                            CountingIdlingResourceSingleton.decrement()
                        }
                    }
                }
            }
        }
        layoutData?.apply {
            val color = if(darkMode) Color.parseColor("#353535") else Color.WHITE
            setBack(this, color, color, 16.0f)
        }
        // These colors style both input fields: a darker fill with no stroke in dark mode, and a
        // white fill with a light stroke otherwise.
        val fillColor: Int = if(darkMode) Color.parseColor("#5c5c5c") else Color.WHITE
        val textColor: Int = if(darkMode) Color.WHITE else Color.BLACK
        val strokeColor = if(darkMode) Color.TRANSPARENT else Color.parseColor("#dcdcdc")
        txtEmail?.apply {
            setBack(this, fillColor, strokeColor, 8.0f)
            setTextColor(textColor)
            // When the field loses focus its error label is updated. Unlike the button check, the
            // text is not trimmed here, so "  " hides the label.
            setOnFocusChangeListener { _, hasFocus ->
                if(!hasFocus) {
                    txtErrorEmail?.visibility = if(this.text.isEmpty()) View.VISIBLE else View.INVISIBLE
                }
            }
        }
        textPassword?.apply {
            setBack(this, fillColor, strokeColor, 8.0f)
            setTextColor(textColor)
            setOnFocusChangeListener { _, hasFocus ->
                if(!hasFocus) {
                    txtErrorPassword?.visibility = if(this.text.isEmpty()) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        // The privacy and terms links appear only when the neoFlip flag is true. loadWeb ignores
        // an empty URL, so a tap then does nothing.
        lblPrivacyPolicy?.apply {
            setOnClickListener {
                loadWeb(getString(R.string.neoFlipPrivacyPolice))
            }
            visibility = if(resources.getBoolean(R.bool.neoFlip)) View.VISIBLE else View.GONE
        }
        lblUseTerm?.apply {
            setOnClickListener {
                loadWeb(getString(R.string.neoFlipUseTerm))
            }
            visibility = if(resources.getBoolean(R.bool.neoFlip)) View.VISIBLE else View.GONE
        }
        // Back returns RESULT_CANCELED, so the caller can tell this apart from the RESULT_OK set
        // by navigateSuccess.
        imgBack?.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        lblForgotPassword?.apply {
            val content = SpannableString(getString(R.string.neoflip_forgot_password))
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            text = content
            setOnClickListener {
                startActivity(Intent(this@NeoFlipLoginActivity, NeoFlipForgotPasswordActivity::class.java))
            }
        }

        // Each social button is removed from the layout when its build flag is false.
        if(!resources.getBoolean(R.bool.neoFlipLoginFacebook)) {
            imgFacebook?.visibility = View.GONE
        }

        if(!resources.getBoolean(R.bool.neoFlipLoginGoogle)) {
            imgGoogle?.visibility = View.GONE
        }

        if(!resources.getBoolean(R.bool.neoFlipLoginLinkedin)) {
            imgLinkedIn?.visibility = View.GONE
        }

        // The whole register row is hidden when no sign-up URL is configured.
        if (resources.getString(R.string.neoFlipUrlCadastro).isNullOrEmpty()) {
            layoutRegister?.visibility = View.GONE
        }
    }

    /**
     * Every login method ends here: the email and password are saved with StorageUtils (password
     * is null for Facebook and empty for Google), a LoginUser carrying the email in two positions
     * plus the token is built, Login is called, and then navigation happens.
     */
    fun loginSuccess(name: String, email: String, password: String?, engine: String, token: String?) {
        StorageUtils.saveUser(this, email, password)

        // Setar a variavel de login
        val user = LoginUser(true, email, token, email, name, "", true, true)
        Login(true, name, password, email, user, false)

        // Navega para a tela que o usuario desejou acessar
        navigateSuccess()
    }

    /**
     * Null or empty URIs are ignored. Otherwise the URI is passed to the web activity under the
     * "uri" extra.
     */
    private fun loadWeb(uri: String?) {
        if(!uri.isNullOrEmpty()) {
            val intent = Intent(this, NeoFlipWebActivity::class.java).apply { putExtra("uri", uri) }
            startActivity(intent)
        }
    }

    /**
     * The stroke width and corner radius are raw pixel values, not dp, so the same number looks
     * smaller on denser screens.
     */
    private fun setBack(obj: View, colorBack: Int, colorStroke: Int, corner: Float) {
        val gradiente = GradientDrawable()
        gradiente.setColor(colorBack)
        gradiente.cornerRadius = corner
        gradiente.setStroke(1, colorStroke)
        obj.background = gradiente
    }

    /**
     * This removes the dimming view that showProgress added to the decor view. If no overlay was
     * added, removeView(null) has no view to remove.
     */
    private fun hideProgress() {
        progressBar?.apply {
            visibility = View.GONE
            val layout = window.decorView as ViewGroup
            layout.removeView(viewBack)
        }
    }

    /**
     * A black view at alpha 0.3 is inserted into the decor view at index 1 and brought to the
     * front, which dims the window while the login request runs. hideProgress removes it through
     * the viewBack reference.
     */
    private fun showProgress() {
        progressBar?.apply {
            visibility = View.VISIBLE
            bringToFront()
            val layout = window.decorView as ViewGroup
            viewBack = View(this@NeoFlipLoginActivity).apply {
                this.setBackgroundColor(Color.BLACK)
            }
            viewBack?.alpha = 0.3f
            layout.addView(viewBack, 1)
            viewBack?.bringToFront()
        }
    }

    /**
     * Without an "ed" extra, the caller just gets RESULT_OK. With one, this screen finishes and
     * opens the edition. A pageId of 0, which is also the default, means no page. For example,
     * ed="12" with pageId 0 gives openEdition(cd, "12", null).
     */
    private fun navigateSuccess() {
        val edition = intent.getStringExtra("ed")
        val category = intent.getStringExtra("cd") ?: ""
        val pageId = intent.getIntExtra("pageId", 0)

        if(edition.isNullOrEmpty()) {
            // Se nao veio com a edicao, ele apenas retorna para a activity chamadora
            setResult(RESULT_OK)
            finish()
        } else {
            // Se veio com a edicao, ele finaliza e vai para a edicao
            finish()
            openEdition(category, edition, if(pageId == 0) null else pageId)
        }
    }

    /**
     * The "pageId" key is written only when a page was given, so the edition activity can tell "no
     * page" from page 0.
     */
    private fun openEdition(cd: String, ed: String, pageId: Int?) {
        val bundle = Bundle().apply {
            putString("ed", ed)
            putString("cd", cd)
            if(pageId != null) {
                putInt("pageId", pageId)
            }
        }
        val intent = Intent(this, NeoFlipHarpersEditionActivity::class.java).apply {
            putExtras(bundle)
        }
        startActivity(intent)
    }

    /**
     * This hides the soft keyboard for whichever view has focus, if any, then asks lblUseTerm for
     * focus so the edit field loses it and its focus listener runs.
     */
    private fun closeKeyboard() {
        currentFocus?.let {
            val imn = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imn.hideSoftInputFromWindow(it.windowToken, 0)
        }
        lblUseTerm?.requestFocus()
    }
}
