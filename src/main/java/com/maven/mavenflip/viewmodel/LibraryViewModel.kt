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

    /** The library's paths on the content server (R.string.rootUrl). */
    private fun url(path: String): String = getApplication<Application>().getString(R.string.rootUrl) + "neoflip/biblioteca/" + path

    @Suppress("UNCHECKED_CAST")
    fun getLibraryCover(cd: String): LiveData<List<LibraryEventEditionItem>> {
        val data = MutableLiveData<List<LibraryEventEditionItem>?>()
        MavenFlipApp.getService(1, getApplication()).getLibraryCover(url("capas"), cd)
            .enqueue(LibraryCoverCallback(data))
        return data as LiveData<List<LibraryEventEditionItem>>
    }

    @Suppress("UNCHECKED_CAST")
    fun getLibraryEvent(cd: String): LiveData<List<LibraryEventItem>> {
        val data = MutableLiveData<List<LibraryEventItem>?>()
        MavenFlipApp.getService(1, getApplication()).getLibraryEvent(url("eventos"), cd)
            .enqueue(LibraryEventCallback(data))
        return data as LiveData<List<LibraryEventItem>>
    }

    @Suppress("UNCHECKED_CAST")
    fun getLibraryEventEdition(cd: String, eventId: Int): LiveData<List<LibraryEventEditionItem>> {
        val data = MutableLiveData<List<LibraryEventEditionItem>?>()
        MavenFlipApp.getService(1, getApplication()).getLibraryEventEdition(url("evento"), cd, eventId)
            .enqueue(LibraryEventEditionCallback(data))
        return data as LiveData<List<LibraryEventEditionItem>>
    }

    fun getBooks(cd: String): LiveData<List<LibraryBookItem>?> {
        val data = MutableLiveData<List<LibraryBookItem>?>()
        MavenFlipApp.getService(1, getApplication()).getBooks(url("livros"), cd)
            .enqueue(BooksCallback(data))
        return data
    }

    /**
     * The pages whose text holds the terms (the advanced search's all words, phrase, any words and
     * none words; an empty term is no filter), in the book and between the dates given, of
     * publisher ep or publication cd, or inside edition ed; page by page, by date ("asc" or
     * "desc"). byEdition "S" keeps one page per edition.
     */
    fun getLibraryFreeSearch(
        ep: String?, cd: String?, term1: String?, term2: String?, term3: String?, term4: String?,
        page: Int, order: String?, book: String?, date1: Date?, date2: Date?, ed: String?, byEdition: String? = null
    ): LiveData<LibrarySearch?> {
        val data = MutableLiveData<LibrarySearch?>()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        MavenFlipApp.getService(1, getApplication()).getLibraryFreeSearch(
            url("busca"), ep, cd, term1, term2, term3, term4, page, order, book,
            date1?.let { format.format(it) }, date2?.let { format.format(it) }, ed, byEdition
        ).enqueue(LibraryFreeSearchCallback(data))
        return data
    }
}
