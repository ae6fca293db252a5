/*
 * Retrofit callback that takes a LibraryEventEdition body and posts its listIssue to the LiveData.
 * A missing body or a failed call posts an empty list, so a failure looks like a page with no
 * issues.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflipND.LibraryEventEdition
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class LibraryEventEditionCallback(private val result: MutableLiveData<List<LibraryEventEditionItem>?>) : Callback<LibraryEventEdition> {
    override fun onResponse(response: Response<LibraryEventEdition>?, retrofit: Retrofit?) {
        val page = response?.body()
        if (page != null) {
            // Only the listIssue field of the body reaches observers; the rest of the body is
            // dropped.
            result.postValue(page.listIssue)
        } else {
            result.postValue(ArrayList())
        }
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(ArrayList())
    }
}
