package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia

/**
 * The video (YouTube) and podcast (Spotify) lists of a publication, from the list's URL.
 */
class NeoFlipMediaViewModel(application: Application) : AndroidViewModel(application) {

    fun getMediaList(cd: String, url: String): LiveData<List<NeoFlipMedia>?> {
        val data = MutableLiveData<List<NeoFlipMedia>?>()
        MavenFlipApp.getService(1, getApplication()).getMediaList(url, cd).enqueue(MediaListCallback(data))
        return data
    }
}
