/*
 * Retrofit callback that unwraps the news list from a Content body and posts it, handling
 * responses the same way as ListNewsCallback, for NewsViewModel.search. A missing body and a
 * failed call both post null.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.noticias.model.Content
import com.maven.noticias.model.News
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class SearchCallback(private val listResult: MutableLiveData<List<News>?>) : Callback<Content> {
    override fun onResponse(response: Response<Content>?, retrofit: Retrofit?) {
        val page = response?.body()
        if (page != null) {
            listResult.postValue(page.news)
        } else {
            listResult.postValue(null)
        }
    }

    /**
     * With a non-null Throwable parameter, a failure and an empty result both leave observers with
     * null.
     */
    override fun onFailure(t: Throwable) {
        listResult.postValue(null)
    }
}
