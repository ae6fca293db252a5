/*
 * Retrofit callback that posts a NeoFlipMedia list from the response body to its LiveData without
 * changing it. A missing body and a failed call both post null, not an empty list.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class MediaListCallback(private val result: MutableLiveData<List<NeoFlipMedia>?>) : Callback<List<NeoFlipMedia>?> {
    override fun onResponse(response: Response<List<NeoFlipMedia>?>?, retrofit: Retrofit?) {
        val mediaList = response?.body()
        if (mediaList != null) {
            result.postValue(mediaList)
        } else {
            result.postValue(null)
        }
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
