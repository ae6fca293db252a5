/*
 * Retrofit callback that posts a whole LibrarySearch body, unchanged, to its LiveData. A missing
 * body and a failed call both post null.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflipND.LibrarySearch
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class LibraryFreeSearchCallback(private val result: MutableLiveData<LibrarySearch?>) : Callback<LibrarySearch> {

    override fun onResponse(response: Response<LibrarySearch>?, retrofit: Retrofit?) {
        val record = response?.body()
        if (record != null) {
            // The record is posted whole, so observers read every field of the search result
            // themselves.
            result.postValue(record)
        } else {
            result.postValue(null)
        }
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
