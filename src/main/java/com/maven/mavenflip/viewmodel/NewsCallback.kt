/*
 * Retrofit callback that posts a single News article from the body to its LiveData, for
 * NewsViewModel.getNews. A missing body and a failed call both post null.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.noticias.model.News
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class NewsCallback(private val result: MutableLiveData<News?>) : Callback<News> {
    override fun onResponse(response: Response<News>?, retrofit: Retrofit?) {
        val article = response?.body()
        if (article != null) {
            result.postValue(article)
        } else {
            result.postValue(null)
        }
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
