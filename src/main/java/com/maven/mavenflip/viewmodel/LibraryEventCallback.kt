/*
 * Retrofit callback that takes a LibraryEvent body and posts its listEvent to the LiveData. A
 * missing body or a failed call posts an empty list, not null.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflipND.LibraryEvent
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class LibraryEventCallback(private val result: MutableLiveData<List<LibraryEventItem>?>) : Callback<LibraryEvent> {
    override fun onResponse(response: Response<LibraryEvent>?, retrofit: Retrofit?) {
        val page = response?.body()
        if (page != null) {
            // A null listEvent inside a non-null body still passes through here as null.
            result.postValue(page.listEvent)
        } else {
            result.postValue(ArrayList())
        }
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(ArrayList())
    }
}
