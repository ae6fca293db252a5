/*
 * Provides a login screen that takes either a CPF/CNPJ number or a user name and password, chosen
 * by a string resource, and opens an edition once login succeeds. onCreate binds the views, sets
 * up whichever login form applies and wires the click handlers, in that order. The CPF path sends
 * the digits through SecurityViewModel and waits on its observed result. The user path validates
 * both fields and runs LoginUtil.login in a coroutine, posting the outcome back with
 * runOnUiThread. Both paths show a progress bar over a dimmed, touch-blocking overlay and end in
 * navigateSuccess, which reads the launching intent's "ed" and "pageId" extras.
 */
package com.maven.mavenflip.view.activity.neoflipND

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.LoginUtil
import com.maven.mavenflip.util.Mask
import com.maven.mavenflip.util.StorageUtils
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.viewmodel.SecurityViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class NeoFlipNDLoginCpfActivity : MavenFlipBaseActivity() {

    /**
     * Root layout; tapping it closes the soft keyboard (see setListeners).
     */
    private var layoutMain: ViewGroup? = null
    /**
     * Dimming overlay that showProgress creates and adds to the window decor view, and that
     * hideProgress removes again.
     */
    private var viewBack: View? = null
    private var txtLink: TextView? = null
    private var txtTitle: TextView? = null
    private var txtMessage: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * layLoginCpf and layLoginUser are alternative forms; loadSettings shows exactly one of them.
     */
    private var layLoginCpf: ViewGroup? = null
    private var layLoginUser: ViewGroup? = null
    private var txtCpf: EditText? = null
    private var btnLogin: Button? = null
    private var txtUser: EditText? = null
    private var txtMessageUser: TextView? = null
    private var txtMessagePassword: TextView? = null
    private var txtPassword: EditText? = null;

    /**
     * Must run before loadSettings and setListeners, which read these fields. An id missing from
     * the layout leaves its field null, and the later ?.run blocks then skip that view.
     */
    private fun loadObjects() {
        layoutMain = findViewById(R.id.layoutMain)
        txtLink = findViewById(R.id.txtLink)
        txtTitle = findViewById(R.id.txtTitle)
        txtMessage = findViewById(R.id.txtMessage)
        progressBar = findViewById(R.id.progressBar)
        layLoginCpf = findViewById(R.id.layLoginCpf)
        layLoginUser = findViewById(R.id.layLoginUser)
        txtCpf = findViewById(R.id.txtCpf)
        btnLogin = findViewById(R.id.btnLogin)
        txtUser = findViewById(R.id.txtUser)
        txtMessageUser = findViewById(R.id.txtMessageUser)
        txtMessagePassword = findViewById(R.id.txtMessagePassword)
        txtPassword = findViewById(R.id.txtPassword)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_nd_login_cpf)
        loadObjects()
        loadSettings()
        setListeners()
        // Tablets may rotate freely; phones are locked to portrait.
        requestedOrientation = if (DeviceUtil.isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""
    }

    private fun setListeners() {
        layoutMain?.setOnClickListener { closeKeyboard() }
        txtLink?.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    NeoFlipNDChoosePlanActivity::class.java
                )
            )
        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view has focus, if any, then
     * hands focus to the title so no edit field keeps it.
     */
    fun closeKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        txtTitle?.requestFocus()
    }

    /**
     * Used for user/password login failures. The positive-button handler is empty because the
     * button already dismisses the dialog.
     */
    fun setMessageAlert(message: String){
        AlertDialog.Builder(this)
            .setTitle("Problema no Login")
            .setMessage(message)
            .setPositiveButton(android.R.string.yes) { dialog, which ->
            }
            .show()
    }

    /**
     * Inline error line under the CPF field; the CPF text watcher hides it again on the next edit.
     */
    private fun setMessage(message: String) {
        txtMessage?.run {
            txtMessage!!.text = message
            txtMessage!!.visibility = View.VISIBLE
        }
    }

    private fun hideMessage() {
        txtMessage?.run {
            txtMessage!!.visibility = View.GONE
        }
    }

    /**
     * Undoes showProgress by hiding the bar and removing the overlay from the decor view.
     */
    fun hideProgress() {
        progressBar?.run {
            progressBar!!.visibility = View.GONE
            (window.decorView as ViewGroup).removeView(viewBack)
        }
    }

    private fun showProgress() {
        progressBar?.run {
            progressBar!!.visibility = View.VISIBLE
            progressBar!!.bringToFront()
            with ((window.decorView as ViewGroup)) {
                // Opaque black, made translucent by the 0.3 alpha below.
                val black = Color.parseColor("#FF000000");
                viewBack = View(this@NeoFlipNDLoginCpfActivity).also {
                    it.setBackgroundColor(black)
                    // Being clickable lets the overlay consume taps, so the form underneath can't
                    // be used while a login is pending.
                    it.isClickable = true
                }
                viewBack!!.alpha = 0.3f
                // Inserted into the decor view and then brought to front so it covers the content;
                // the progress bar was brought to front first.
                addView(viewBack, 1)
                viewBack?.bringToFront()
            }

        }
    }

    /**
     * With no "ed" extra, or an empty one, the activity goes back to its caller. Otherwise the
     * progress is hidden and the edition opens.
     */
    fun navigateSuccess() {
        var ed: String? = ""
        var pageId: Int = intent.getIntExtra("pageId", 0)
        if (intent.extras != null && intent.getStringExtra("ed") != null) {
            ed = intent.getStringExtra("ed")
        }
        if(ed == null || ed.length <= 0){
            onBackPressed()
        }else{
            hideProgress()
            // A pageId of 0 (also the default when the extra is missing) means no page, so null is
            // passed and no pageId extra is written.
            openEdition(ed, if(pageId == 0) null else pageId)
        }
    }

    private fun openEdition(ed: String, pageId: Int?) {
        val intent = Intent(this, NeoFlipNDEditionActivity::class.java)
        val mBundle = Bundle()
        mBundle.putString("ed", ed)
        if(pageId != null)
        mBundle.putInt("pageId", pageId)
        intent.putExtras(mBundle)
        startActivity(intent)
    }

    /**
     * The login mode is set by the neoFlipNDLoginTipo string resource; any value other than "CPF"
     * selects the user/password form.
     */
    private fun isCpf(): Boolean {
        val tipo = getString(R.string.neoFlipNDLoginTipo)
        return tipo == "CPF"
    }

    private fun loadSettings(){
        val isCpf = isCpf()
        layLoginCpf?.run {
            layLoginCpf!!.visibility = if (isCpf) View.VISIBLE else View.GONE
        }
        layLoginUser?.run {
            layLoginUser!!.visibility = if (isCpf) View.GONE else View.VISIBLE
        }
        txtCpf?.run {
            // Any edit clears a previous error message.
            txtCpf!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    hideMessage()
                }
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            })
            // Formats input as a CPF (14 characters when masked) or a CNPJ (18 characters when
            // masked), matching the length check in the click handler.
            txtCpf!!.addTextChangedListener(
                Mask.insert(
                    "###.###.###-##",
                    "##.###.###/####-##",
                    txtCpf
                )
            )
        }
        btnLogin?.run{
            //Design
            btnLogin!!.background = ColorDrawable(ContextCompat.getColor(this@NeoFlipNDLoginCpfActivity, R.color.neoFlipNDCorFundoBotaoPadrao))
            btnLogin!!.setTextColor(ContextCompat.getColor(this@NeoFlipNDLoginCpfActivity, R.color.neoFlipNDCorHintBotaoPadrao))
            //Click
            btnLogin!!.setOnClickListener{
                if(isCpf){
                    // Only a fully masked CPF (14) or CNPJ (18) is accepted; any other length
                    // shows the prompt below.
                    if (txtCpf != null && (txtCpf!!.text.toString().length == 14 || txtCpf!!.text.toString().length == 18)) {
                        showProgress()
                        // Strips the mask, e.g. "123.456.789-01" becomes "12345678901", so the
                        // server gets only digits.
                        val cpf = txtCpf!!.text.toString().replace(".", "")
                            .replace("-", "").replace("/", "")
                        // Built straight from the factory rather than through a ViewModelProvider
                        // store, so each click gets a new instance.
                        var viewModel: SecurityViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(
                            SecurityViewModel::class.java)
                        // CPF login sends an empty password.
                        val login = viewModel.login(cpf, "")
                        login.observe(this@NeoFlipNDLoginCpfActivity, Observer {
                            // A non-null result counts as success. Null shows the inline error and
                            // restores the form.
                            if (it != null) {
                                // Stores the masked text as typed, not the stripped digits.
                                StorageUtils.saveUser(this@NeoFlipNDLoginCpfActivity, txtCpf!!.text.toString(), "")
                                Login(true,cpf, "", "", LoginUser(), false)
                                navigateSuccess()
                            } else {
                                setMessage("Login inválido")
                                hideProgress()
                                closeKeyboard()
                            }
                        })
                    } else if (txtCpf != null) setMessage("Preencha corretamente o CPF ou CNPJ")
                }else{
                    val loginUtil = LoginUtil(this@NeoFlipNDLoginCpfActivity, App)
                    // Each field is checked in turn. An empty value shows its own message and
                    // returns before showProgress, so no request is sent.
                    if (txtUser != null) {
                        loginUtil.user = txtUser?.text.toString()
                        if (txtMessageUser != null) {
                            if (loginUtil.user.isEmpty()) {
                                txtMessageUser?.text = "Preencha o usuário"
                                txtMessageUser?.visibility = View.VISIBLE
                                return@setOnClickListener
                            } else txtMessageUser?.visibility = View.GONE
                        }
                    }
                    if (txtPassword != null) {
                        loginUtil.password = txtPassword?.text.toString()
                        if (txtMessagePassword != null) {
                            if (loginUtil.password.isEmpty()) {
                                txtMessagePassword?.text = "Preencha a senha"
                                txtMessagePassword?.visibility = View.VISIBLE
                                return@setOnClickListener
                            } else txtMessagePassword?.visibility = View.GONE
                        }
                    }
                    showProgress()
                    // The login request runs off the main thread; UI updates go back through runOnUiThread
                    GlobalScope.async {
                        // A false return means failure; UI work is posted back to the main thread
                        // in both branches.
                        if (loginUtil.login(false, "")) {
                            runOnUiThread(java.lang.Runnable {
                                Login(true,loginUtil.user, loginUtil.password, "", LoginUser(), false)
                                navigateSuccess()
                            })
                        } else {
                            runOnUiThread(java.lang.Runnable {
                                // Falls back to a generic message when LoginUtil gives none or an
                                // empty one.
                                val message: String = if (loginUtil.message != null && loginUtil.message!!.isNotEmpty())
                                    loginUtil.message!! else "Login inválido"
                                setMessageAlert(message)
                                hideProgress()
                                closeKeyboard()
                            })
                        }
                    }
                }
            }
        }
    }
}
