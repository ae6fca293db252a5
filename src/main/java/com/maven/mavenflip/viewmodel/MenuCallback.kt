/*
 * Retrofit callback that posts the drawer menu items from the body to its LiveData, for
 * NewsViewModel.getMenu. A missing body and a failed call both post null, not an empty menu.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.noticias.model.DrawerItem
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class MenuCallback(private val listResult: MutableLiveData<List<DrawerItem>?>) : Callback<List<DrawerItem>>{
    override fun onResponse(response: Response<List<DrawerItem>>?, retrofit: Retrofit?) {
        val menu = response?.body()
        if (menu != null) {
            listResult.postValue(menu)
        } else {
            listResult.postValue(null)
        }
    }

    override fun onFailure(t: Throwable?) {
        listResult.postValue(null)
    }
}
