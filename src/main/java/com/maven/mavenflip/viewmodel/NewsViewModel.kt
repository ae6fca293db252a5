/*
 * Backs the news screens with one-shot network loads and a local snapshot of the news list. Each
 * fetch method makes a fresh MutableLiveData, enqueues a Retrofit call with a callback from this
 * package that posts into it, and returns it at once as LiveData, so the result arrives later.
 * setCache and getCache keep a reduced copy of a news list as JSON in the file news-list in the
 * cache directory. setListTop and getListTop keep a saved list position under the key listnewstop,
 * and clearCache resets both together.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.noticias.model.DrawerItem
import com.maven.noticias.model.News
import com.maven.noticias.model.NewsThumb
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class NewsViewModel(application: Application): AndroidViewModel(application) {
    /**
     * Deletes the snapshot and resets the stored top to 0 in the same call, so a later getCache
     * returns an empty list and getListTop returns 0.
     */
    fun clearCache() {
        val context: Context = getApplication<Application>().applicationContext
        val cacheFile = File(context.cacheDir, "news-list")
        cacheFile.delete()

        // Every method here uses the same preferences file name and key, so they all read and
        // write one shared value.
        val settings = getApplication<Application>().getSharedPreferences("news_preferences", 0)
        val edits = settings.edit()
        edits.putInt("listnewstop", 0)
        edits.apply()
    }

    /**
     * apply writes in the background, but getListTop right after still sees the new value through
     * the shared preferences object in memory.
     */
    fun setListTop(top: Int) {
        val settings = getApplication<Application>().getSharedPreferences("news_preferences", 0)
        val edits = settings.edit()
        edits.putInt("listnewstop", top)
        edits.apply()
    }


    /**
     * Returns 0 when no top was ever stored or after clearCache.
     */
    fun getListTop(): Int {
        val settings = getApplication<Application>().getSharedPreferences("news_preferences", 0)
        return settings.getInt("listnewstop", 0)
    }

    /**
     * Stores only title, id, thumb path, summary and url; every other News field is lost and comes
     * back at its default from getCache.
     */
    @OptIn(ExperimentalSerializationApi::class, ExperimentalSerializationApi::class)
    fun setCache(list: List<News>) {
        val context: Context = getApplication<Application>().applicationContext
        val cacheFile = File(context.cacheDir, "news-list")

        // Each News is copied into the neoflipHarpers News type, and that list is what gets
        // serialized.
        val cacheList = mutableListOf<com.maven.mavenflip.model.neoflipHarpers.News>()
        for (news in list) {
            val neoFlipNews = com.maven.mavenflip.model.neoflipHarpers.News()
            neoFlipNews.title = news.title
            // The Long id is narrowed to Int here and widened back in getCache, so id 42 is stored
            // as 42 and comes back as 42L.
            neoFlipNews.id = news.id.toInt()
            neoFlipNews.imgCover = news.thumb.pathThumb
            neoFlipNews.text = news.summary
            neoFlipNews.url = news.url
            cacheList.add(neoFlipNews)
        }


        // writeText replaces the whole file, so each call overwrites the previous snapshot.
        cacheFile.writeText(Json.encodeToString(cacheList))
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun getCache(): List<News> {
        val context: Context = getApplication<Application>().applicationContext
        val cacheFile = File(context.cacheDir, "news-list")

        // A missing file gives an empty list, but a file whose JSON does not decode makes
        // decodeFromString throw out of getCache.
        val listCache = if (cacheFile.exists()) Json.decodeFromString<List<com.maven.mavenflip.model.neoflipHarpers.News>>(cacheFile.readText()) else emptyList()

        var list = mutableListOf<News>()
        for (news in listCache) {
            val neoFlipNews = News()
            neoFlipNews.title = news.title
            neoFlipNews.id = news.id.toLong()
            // Each restored item gets its own new NewsThumb, which then holds only the cached
            // path.
            neoFlipNews.thumb = NewsThumb()
            neoFlipNews.thumb.pathThumb = news.imgCover
            neoFlipNews.summary = news.text
            neoFlipNews.url = news.url
            list.add(neoFlipNews)
        }

        return list
    }

    fun getNews(url: String): LiveData<News?> {
        // A new LiveData is made on every call, so each call starts its own request and nothing is
        // shared between calls.
        var singleNews = MutableLiveData<News?>()

        val service = MavenFlipApp.getService(0, getApplication())
        // The given url is appended straight after maven-api/v1, so "/news/12" becomes ROOT_URL +
        // "maven-api/v1/news/12"; without a leading slash the path segments run together.
        val rootUrl = MavenFlipApp.ROOT_URL + "maven-api/v1"
        val www = rootUrl + url
        val result = service.article(MavenFlipApp.API_KEY, www)

        result.enqueue(NewsCallback(singleNews))
        return singleNews
    }

    /**
     * Uses menuId 0.
     */
    fun getListNews(page: Int): LiveData<List<News>?> {return getListNews(0, page)}

    /**
     * Each call returns a separate LiveData that receives only one value, for that page.
     */
    fun getListNews(menuId: Int, page: Int): LiveData<List<News>?> {
        var listNews = MutableLiveData<List<News>?>()
        val service = MavenFlipApp.getService(0, getApplication())
        val result = service.articles(MavenFlipApp.API_KEY, menuId, page)
        result.enqueue(ListNewsCallback(listNews))
        return listNews
    }

    /**
     * The second argument to menuItems is always false here.
     */
    fun getMenu(): LiveData<List<DrawerItem>?> {
        var listDrawerItem = MutableLiveData<List<DrawerItem>?>()
        val call = MavenFlipApp.getService(0, getApplication()).menuItems(MavenFlipApp.API_KEY, false)
        call.enqueue(MenuCallback(listDrawerItem))

        return listDrawerItem
    }

    /**
     * The search text is passed to the service as given, and results come back through
     * SearchCallback.
     */
    fun search(text: String): LiveData<List<News>?> {
        var searchNews = MutableLiveData<List<News>?>()
        val service = MavenFlipApp.getService(0, getApplication())
        val result = service.searchResults(MavenFlipApp.API_KEY, text)
        result.enqueue(SearchCallback(searchNews))

        return searchNews
    }
}
