/*
 * Retrofit callback that posts a list of edition items straight from the response body to its
 * LiveData. A missing body or a failed call posts an empty list instead of null.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class LibraryCoverCallback(private val result: MutableLiveData<List<LibraryEventEditionItem>?>) : Callback<List<LibraryEventEditionItem>?> {
    override fun onResponse(response: Response<List<LibraryEventEditionItem>?>?, retrofit: Retrofit?) {
        val page = response?.body()
        // The element type is erased at runtime, so this check only rejects null; any non-null
        // body is posted as it is.
        if (page is List<LibraryEventEditionItem>) {
            result.postValue(page)
        } else {
            // Posting an empty list here keeps the LiveData value non-null on every path of this
            // callback.
            result.postValue(ArrayList())
        }
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(ArrayList())
    }
}
