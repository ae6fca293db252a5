/*
 * Retrofit callback that posts the book items of a LibraryBook page to the LiveData it was given.
 * A missing body and a failed call both post null, so observers cannot tell the two apart.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflipND.LibraryBook
import com.maven.mavenflip.model.neoflipND.LibraryBookItem
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class BooksCallback(private val result: MutableLiveData<List<LibraryBookItem>?>) : Callback<LibraryBook> {
    override fun onResponse(response: Response<LibraryBook>?, retrofit: Retrofit?) {
        val page = response?.body()
        if (page != null) {
            result.postValue(page.listBookItem)
        } else {
            result.postValue(null)
        }
    }

    override fun onFailure(t: Throwable?) {
        // postValue may be called from any thread; observers only see the latest value once it
        // reaches the main thread.
        result.postValue(null)
    }
}
