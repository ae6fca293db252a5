/*
 * Fetches issue lists, single issues, page text, page data, video library items and subscriber
 * club data over HTTP, and hands each result to the UI as LiveData. Every network method creates a
 * fresh MutableLiveData, enqueues an asynchronous call on the service from
 * MavenFlipApp.getService(1, ...), and returns the LiveData right away, before any response
 * arrives. The callback later posts either the parsed value or null. Null stands for a failed
 * call, a missing or error body, or an empty parse alike, so observers cannot tell these cases
 * apart. The view model keeps no fields of its own, so each call builds and sends its own request.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.model.neoflipND.CardClub
import com.maven.mavenflip.model.neoflipND.CardClubUserData
import com.maven.mavenflip.parser.IssuesXmlParser
import com.maven.mavenflip.parser.PagesXmlParser
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class IssueViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Takes a complete URL from the caller, reads the whole body as text through charStream and
     * posts it unchanged; a missing body or a failed call posts null.
     */
    fun getPageText(url: String): LiveData<String> {

        val data = MutableLiveData<String>()

        MavenFlipApp.getService(1, getApplication()).getGeneric(url).enqueue(object:
            Callback<ResponseBody> {

            override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                val responseBody = response?.body()
                if (responseBody != null) {
                    val issues = responseBody.charStream().readText()
                    // postValue may be called from any thread, and observers receive the value on
                    // the main thread.
                    data.postValue(issues)
                } else {
                    data.postValue(null)
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })

        return data
    }

    /**
     * Parses the body as an XML list of issues; an empty parse is posted as null, so observers get
     * either null or a non-empty list, never an empty one.
     */
    fun getIssuesByUrl(url: String): LiveData<List<Issue>>{

        val data = MutableLiveData<List<Issue>>()

        MavenFlipApp.getService(1, getApplication()).getGeneric(url).enqueue(object:Callback<ResponseBody>{
            override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                val responseBody = response?.body()
                if (responseBody != null){
                    val issues = IssuesXmlParser().parseXml(responseBody?.byteStream())
                    if (issues.size > 0){
                        data.postValue(issues as List<Issue>)
                    } else {
                        data.postValue(null)
                    }
                } else {
                    data.postValue(null)
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })

        return data
    }

    /**
     * Unlike the other methods, this one is synchronous: it reads issues from the app's local
     * read-only datasource on the calling thread and makes no network call.
     */
    fun getIssues(): List<Issue>{
        return (getApplication() as MavenFlipApp).getDatasourceReadonly().getAllIssue()
    }

    fun getIssueFull(cd:String, ed: String): LiveData<Issue>{
        val data = MutableLiveData<Issue>()
        val urlWebservicePublishApi = getApplication<Application>().resources.getString(R.string.urlWebservicePublish)
        // For example, cd "5" and ed "100" give the base URL plus "?cd=5&ed=100"; values are
        // appended as given, with no encoding, so they must already be valid in a query string.
        val urlGetIssue = urlWebservicePublishApi + "?cd=" + cd + "&ed=" + ed
        MavenFlipApp.getService(1, getApplication()).getGeneric(urlGetIssue).enqueue(object:Callback<ResponseBody>{
            override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                val responseBody = response?.body()
                if (responseBody != null) {
                    val issues = IssuesXmlParser().parseXml(responseBody?.byteStream())
                    if (issues.size > 0) {
                        // Only the first parsed issue is kept; any further issues in the response
                        // are dropped.
                        data.postValue(issues.get(0) as Issue)
                    } else {
                        data.postValue(null)
                    }
                } else {
                    data.postValue(null)
                }
            }
            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }

    /**
     * Works like getIssueFull, but cd comes from the R.string.cd resource, so only the publication
     * configured in resources can be requested.
     */
    fun getIssue(ed: String): LiveData<Issue> {
        val data = MutableLiveData<Issue>()
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        val urlWebservicePublishApi = getApplication<Application>().resources.getString(R.string.urlWebservicePublish)
        val urlGetIssue = urlWebservicePublishApi + "?cd=" + cd + "&ed=" + ed
        MavenFlipApp.getService(1, getApplication()).getGeneric(urlGetIssue).enqueue(object: Callback<ResponseBody>{
            override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                val responseBody = response?.body()
                if (responseBody != null) {
                    val issues = IssuesXmlParser().parseXml(responseBody?.byteStream())
                    if (issues.size > 0) {
                        data.postValue(issues.get(0) as Issue)
                    } else {
                        data.postValue(null)
                    }
                } else {
                    data.postValue(null)
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }

        })
        return data
    }

    /**
     * The same endpoint queried with ano instead of ed returns every issue of that year; as in
     * getIssuesByUrl, an empty result is posted as null.
     */
    fun getIssueYear(ano: String): LiveData<List<Issue>> {
        val data = MutableLiveData<List<Issue>>()
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        val urlWebservicePublishApi = getApplication<Application>().resources.getString(R.string.urlWebservicePublish)
        val urlGetIssue = urlWebservicePublishApi + "?cd=" + cd + "&ano=" + ano
        MavenFlipApp.getService(1, getApplication()).getGeneric(urlGetIssue).enqueue(object: Callback<ResponseBody>{
            override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                val responseBody = response?.body()
                if (responseBody != null) {
                    val issues = IssuesXmlParser().parseXml(responseBody?.byteStream())
                    if (issues.size > 0) {
                        data.postValue(issues as List<Issue>)
                    } else {
                        data.postValue(null)
                    }
                } else {
                    data.postValue(null)
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }

        })
        return data
    }

    /**
     * Fetches the page data of one edition as an Issue, optionally telling the service which user
     * is reading.
     */
    fun getPages(cd: String, ed: String): LiveData<Issue>{
        val data = MutableLiveData<Issue>()
        val urlWebservicePublishApi = getApplication<Application>().resources.getString(R.string.urlWebservicePublish)
        var urlGetPages = urlWebservicePublishApi + "?cd=" + cd + "&ed=" + ed

        val sendUserToService = getApplication<Application>().resources.getString(R.string.send_username_to_service)

        // The resource must be exactly "true"; any other text, such as "TRUE" or "1", leaves the
        // username off the URL.
        if ("true".equals(sendUserToService)) {
            val username = (getApplication() as MavenFlipApp).getDatasourceReadonly().getConfig("USER")
            // A stored USER config of "ana" adds "&username=ana"; an empty value adds nothing, so
            // the request then matches the one getIssueFull would send.
            if (username.length > 0) {
                urlGetPages += "&username=" + username
            }
        }

        MavenFlipApp.getService(1, getApplication()).getGeneric(urlGetPages).enqueue(object:Callback<ResponseBody>{
            override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                val responseBody = response?.body()
                if (responseBody != null) {
                    val pages = PagesXmlParser().parseXml(responseBody?.byteStream())
                    // Unlike the issue methods, the parser's result is posted without any
                    // emptiness check, so whatever PagesXmlParser returns reaches observers.
                    data.postValue(pages)
                } else {
                    data.postValue(null)
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }

    /**
     * The service deserializes the list itself; it is called with the endpoint uri, the
     * newLayoutIssueEP resource, the fixed flag "S", the page number as text and the category.
     */
    fun getVideoteca(page: Int, idCategory: Int?, uri: String): LiveData<List<Videoteca>> {
        val data = MutableLiveData<List<Videoteca>>()
        val newLayoutIssueEP = getApplication<Application>().resources.getString(R.string.newLayoutIssueEP)
        // A null category is sent as "0", so callers that want no category filter can pass null.
        val categoryString = if (idCategory == null) "0" else idCategory.toString()
        MavenFlipApp.getService(1, getApplication()).getVideoteca(uri, newLayoutIssueEP, "S", page.toString(), categoryString).enqueue(object : Callback<List<Videoteca>> {
            override fun onResponse(response: Response<List<Videoteca>>?, retrofit: Retrofit?) {
                // An error body marks a non-success response, which posts null. Otherwise the body
                // is posted as it is, and that body may itself be null.
                if (response?.errorBody() != null) {
                    data.postValue(null)
                } else {
                    data.postValue(response!!.body())
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })

        return data
    }

    /**
     * Fetches the category list used with getVideoteca, sending the same layout resource and "S"
     * flag; error and failure handling match getVideoteca.
     */
    fun getVideotecaCategory(uri: String): LiveData<List<VideotecaCategory>> {
        val data = MutableLiveData<List<VideotecaCategory>>()
        val newLayoutIssueEP = getApplication<Application>().resources.getString(R.string.newLayoutIssueEP)
        MavenFlipApp.getService(1, getApplication()).getVideotecaCategory(uri, newLayoutIssueEP, "S").enqueue(object : Callback<List<VideotecaCategory>> {
            override fun onResponse(response: Response<List<VideotecaCategory>>?, retrofit: Retrofit?) {
                if (response?.errorBody() != null) {
                    data.postValue(null)
                } else {
                    data.postValue(response!!.body())
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }

    fun getCardClub(cd:String, cpf:String, title:String?):LiveData<CardClub?>{

        // The neoFlip boolean resource picks which of two subscriber club URLs is used; the rest
        // of the request is the same for both builds.
        val neoFlip = getApplication<Application>().resources.getBoolean(R.bool.neoFlip)

        val url = if (neoFlip) getApplication<Application>().resources.getString(R.string.neoFlipUrlClubeAssinante) else getApplication<Application>().resources.getString(R.string.neoFlipNDUrlClubeAssinante)

        val data = MutableLiveData<CardClub?>()
        // title may be null and is passed on as it is; an error body or a failure yields null,
        // which the nullable LiveData type allows.
        MavenFlipApp.getService(1, getApplication()).getCardClub(cd, title, cpf, url).enqueue(object : Callback<CardClub> {
            override fun onResponse(response: Response<CardClub>?, retrofit: Retrofit?) {
                if (response?.errorBody() != null) {
                    data.postValue(null)
                } else {
                    data.postValue(response!!.body())
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }
    /**
     * Looks up subscriber data for a CPF. The neoFlip flag chooses between two data URLs, and a
     * null cpf is passed to the service unchanged.
     */
    fun getCardClubUserData(cd:String, cpf:String?): LiveData<CardClubUserData?>{

        val neoFlip = getApplication<Application>().resources.getBoolean(R.bool.neoFlip)

        val url = if (neoFlip) getApplication<Application>().resources.getString(R.string.neoFlipUrlCPFDados) else getApplication<Application>().resources.getString(R.string.neoFlipNDUrlCPFDados)

        val data = MutableLiveData<CardClubUserData?>()
        MavenFlipApp.getService(1, getApplication()).getCardClubUserData(cd,url, cpf).enqueue(object : Callback<CardClubUserData> {
            override fun onResponse(response: Response<CardClubUserData>?, retrofit: Retrofit?) {
                if (response?.errorBody() != null) {
                    data.postValue(null)
                } else {
                    data.postValue(response!!.body())
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }

}
