package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.LibraryBookItem
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.model.neoflipND.LibrarySearch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The library ("acervo") of a publication: latest covers, special-edition events and their
 * editions, the book list and the full-text search. Each call returns at once and posts its answer
 * later; the cover and event lists are never null (a failure posts an empty list).
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    private fun url(id: Int): String = getApplication<Application>().getString(id)

    @Suppress("UNCHECKED_CAST")
    fun getLibraryCover(cd: String): LiveData<List<LibraryEventEditionItem>> {
        val data = MutableLiveData<List<LibraryEventEditionItem>?>()
        MavenFlipApp.getService(1, getApplication()).getLibraryCover(url(R.string.neoFlipUrlLibraryCover), cd)
            .enqueue(LibraryCoverCallback(data))
        return data as LiveData<List<LibraryEventEditionItem>>
    }

    @Suppress("UNCHECKED_CAST")
    fun getLibraryEvent(cd: String): LiveData<List<LibraryEventItem>> {
        val data = MutableLiveData<List<LibraryEventItem>?>()
        MavenFlipApp.getService(1, getApplication()).getLibraryEvent(url(R.string.neoFlipUrlLibraryEvent), cd)
            .enqueue(LibraryEventCallback(data))
        return data as LiveData<List<LibraryEventItem>>
    }

    @Suppress("UNCHECKED_CAST")
    fun getLibraryEventEdition(cd: String, eventId: Int): LiveData<List<LibraryEventEditionItem>> {
        val data = MutableLiveData<List<LibraryEventEditionItem>?>()
        MavenFlipApp.getService(1, getApplication()).getLibraryEventEdition(url(R.string.neoFlipUrlLibraryEventEdition), cd, eventId)
            .enqueue(LibraryEventEditionCallback(data))
        return data as LiveData<List<LibraryEventEditionItem>>
    }

    fun getBooks(cd: String): LiveData<List<LibraryBookItem>?> {
        val data = MutableLiveData<List<LibraryBookItem>?>()
        MavenFlipApp.getService(1, getApplication()).getBooks(url(R.string.neoFlipUrlLibraryBooks), cd)
            .enqueue(BooksCallback(data))
        return data
    }

    /**
     * Pages whose text matches: all of allWords, the exact phrase, any of anyWords and none of
     * noneWords (words apart by spaces; an empty term is no filter), in the book and between the
     * dates given, of publisher ep or publication cd, or inside edition ed. order is "asc" or
     * "desc" by date; distinct "S" keeps one page per edition.
     */
    fun getLibraryFreeSearch(
        ep: String?, cd: String?, allWords: String?, phrase: String?, anyWords: String?, noneWords: String?,
        page: Int, order: String?, book: String?, date1: Date?, date2: Date?, ed: String?, distinct: String? = null
    ): LiveData<LibrarySearch?> {
        val data = MutableLiveData<LibrarySearch?>()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        MavenFlipApp.getService(1, getApplication()).getLibraryFreeSearch(
            url(R.string.neoFlipUrlLibrarySearch), ep, cd, allWords, phrase, anyWords, noneWords, page, order, book,
            date1?.let { format.format(it) }, date2?.let { format.format(it) }, ed, distinct
        ).enqueue(LibraryFreeSearchCallback(data))
        return data
    }
}
