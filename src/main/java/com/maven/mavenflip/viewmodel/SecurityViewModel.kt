/*
 * Sends login, token-check, registration and password-recovery requests to web services whose URLs
 * come from string resources, and reports each outcome through LiveData. Every public method
 * creates a new MutableLiveData, enqueues an asynchronous Retrofit call through
 * MavenFlipApp.getService and returns the LiveData at once, before it holds a value. The callbacks
 * fill it later with postValue, which may be called from a background thread, so observers get the
 * result only once the request finishes. Failures, missing bodies and unrecognized answers come
 * back as null or false rather than as exceptions. No state is kept between calls.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.model.NewLoginPost
import com.maven.mavenflip.model.User
import com.squareup.okhttp.ResponseBody
import java.io.Reader
import java.net.URLEncoder
import java.util.Locale
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class SecurityViewModel(application: Application) : AndroidViewModel(application) {


    /**
     * Login no aplicativo
     */
    fun login(userName: String, password: String?, engine: String? = null): LiveData<User?> {
        // Receives a mapped User on success and null on any kind of failure.
        val user = MutableLiveData<User?>()
        val context = getApplication<Application>()

        val url = context.resources.getString(R.string.urlNewLogin)

        // A non-empty urlNewLogin resource selects the JSON POST login. An empty one falls back to
        // the query-string GET built from loginWebservice below.
        if (url.isNotEmpty()) {
            MavenFlipApp.getService(0, context)
                    .newLogin(url, "application/json", NewLoginPost(userName, password))
                    .enqueue(object : Callback<User> {
                        override fun onResponse(response: Response<User>?, retrofit: Retrofit) {

                            val loginUser = response?.body()

                            // A missing body is reported as a failed login (null).
                            if (loginUser != null) {
                                val logged = loginUser.usuario
                                val newUser = User()

                                newUser.id = logged.id
                                newUser.name = logged.nome
                                newUser.email = logged.email

                                //Preferencia ao token do objeto usuário
                                if (logged.token != null && logged.token.isNotEmpty()) newUser.token = logged.token
                                else if (loginUser.token != null && loginUser.token.isNotEmpty()) newUser.token = loginUser.token

                                // An empty tipo falls back to "ASSINANTE". A non-empty tipo is
                                // copied unchanged.
                                newUser.type = if (logged.tipo.isEmpty()) "ASSINANTE" else logged.tipo
                                newUser.avatar = logged.foto

                                user.postValue(newUser)
                            } else {
                                user.postValue(null)
                            }
                        }

                        override fun onFailure(t: Throwable?) {
                            user.postValue(null)
                        }
                    })
        } else {
            // The username is always form-encoded, so "a b" is sent as "a+b". The password is
            // appended only when it is non-null and non-empty. The engine is appended whenever it
            // is non-null, even if it is empty.
            var urlLogin = context.getString(R.string.loginWebservice) + "username=" + URLEncoder.encode(userName, "UTF-8")

            var encodedPassword = ""
            if (!password.isNullOrEmpty()) {
                encodedPassword = URLEncoder.encode(password, "UTF-8")
                urlLogin += "&password=$encodedPassword"
            }
            if (engine != null) urlLogin += "&engine=" + URLEncoder.encode(engine, "UTF-8")

            // The logged URL shows *** in place of the encoded password.
            Log.d("SecurityViewModelLogin", urlLogin.replace("&password=$encodedPassword", "&password=***"))

            MavenFlipApp.getService(1, context)
                    .getGeneric(urlLogin)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(response: Response<ResponseBody>?, t: Retrofit?) {

                            val loginUser = response?.body()

                            if (loginUser != null) {
                                val sLogin = loginUser.string()

                                Log.d("SecurityViewModelLogin", sLogin)

                                // The body text is compared case-insensitively. "false" posts
                                // null, "true" or "TRUE" posts a bare User(), and any other text
                                // is parsed as LoginUser JSON.
                                if (sLogin.lowercase(Locale.ROOT) == "false")
                                    user.postValue(null)
                                else if (sLogin.lowercase(Locale.ROOT) == "true") {
                                    val newUser = if (sLogin.lowercase(Locale.ROOT) == "true") User() else null
                                    user.postValue(newUser)
                                } else {
                                    val gson = Gson()
                                    // Malformed JSON becomes null and counts as a failed login. A
                                    // parsed object counts only when its logged flag is true.
                                    val objLoginUser = try { gson.fromJson(sLogin, LoginUser::class.java) } catch (e: JsonParseException) { null }

                                    if (objLoginUser != null && objLoginUser.logged) {
                                        // Uses the "ASSINANTE" type with the parsed token, email
                                        // and username. The other arguments are empty strings and
                                        // 1.
                                        val loggedUser = User("", "", "", "ASSINANTE", objLoginUser.token, objLoginUser.email, objLoginUser.username, 1)
                                        user.postValue(loggedUser)
                                    } else user.postValue(null)
                                }
                            } else {
                                user.postValue(null)
                            }

                        }

                        override fun onFailure(t: Throwable?) {
                            user.postValue(null)
                        }

                    })
        }

        return user
    }

    fun authLogin(token: String): LiveData<Boolean> {
        val auth = MutableLiveData<Boolean>()
        val context = getApplication<Application>()
        val wsUrl = context.resources.getString(R.string.authToken)

        // authLogin posts true only when the entire body text equals "true" exactly. Unlike login,
        // this comparison is case-sensitive, so "True" gives false. A missing body or a transport
        // failure also gives false.
        MavenFlipApp.getService(1, context).newAuthToken(token, wsUrl).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                val body = response?.body()

                if (body != null) {
                    val reader: Reader = body.charStream()
                    val isLogged = reader.readText()

                    if (isLogged == "true") auth.postValue(true)
                    else auth.postValue(false)
                } else auth.postValue(false)
            }

            override fun onFailure(t: Throwable?) {
                auth.postValue(false)
            }
        })

        return auth
    }

    fun registerUser(cd: String, userName: String, email: String, password: String): LiveData<Boolean> {
        val isRegistered = MutableLiveData<Boolean>()
        val context: Context = getApplication()
        val wsUrl = context.resources.getString(R.string.neoFlipUrlCadastro)
        MavenFlipApp.getService(1, context).registerUser(cd, wsUrl, userName, email, password)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                        // Only the HTTP success status decides the result, and the body is never
                        // read. A null response counts as not registered.
                        isRegistered.postValue(response?.isSuccess == true)
                    }

                    override fun onFailure(t: Throwable?) {
                        isRegistered.postValue(false)
                    }
                })
        return isRegistered
    }

    fun sendRecoveryEmail(cd: String, email: String): LiveData<Boolean> {
        val sent = MutableLiveData<Boolean>()
        val context: Context = getApplication()
        val wsUrl = context.resources.getString(R.string.neoFlipUrlRecuperarSenha)
        // Sends the email and cd with a fixed true flag. As in registerUser, success is judged
        // from the HTTP status alone.
        MavenFlipApp.getService(1, context).recoveryPassword(wsUrl, email, true, cd)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                        sent.postValue(response?.isSuccess == true)
                    }

                    override fun onFailure(t: Throwable?) {
                        sent.postValue(false)
                    }
                })
        return sent
    }

}
