package com.maven.mavenflip.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.neoflipND.AppModel;
import com.maven.mavenflip.model.neoflipND.Subject;
import com.squareup.okhttp.ResponseBody;

import org.simpleframework.xml.core.Persister;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * The articles ("matérias") of an edition as text, read from the XML
 * app/Cliente/Revista/Materia. The last list loaded and the row last opened are kept for every
 * instance, so the list comes back where it was when the reader returns from an article.
 */
public class SubjectViewModel extends AndroidViewModel {

    private static List<Subject> cache;
    private static int positionCache;

    public SubjectViewModel(@NonNull Application application) {
        super(application);
    }

    public List<Subject> getCache() {
        return cache;
    }

    public void setCache(List<Subject> cache) {
        SubjectViewModel.cache = cache;
    }

    public int getPositionCache() {
        return positionCache;
    }

    public void setPositionCache(int positionCache) {
        SubjectViewModel.positionCache = positionCache;
    }

    /**
     * Posts the articles of the edition idEdition of the given date, or null when the request or
     * the XML fails.
     */
    public LiveData<List<Subject>> getArticles(Date date, String idEdition) {
        final MutableLiveData<List<Subject>> data = new MutableLiveData<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String url = getApplication().getString(R.string.rootUrl) + "flip/materias?data=" + day.format(date) + "&id=" + idEdition;

        MavenFlipApp.getService(1, getApplication()).getGeneric(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                ResponseBody body = response.body();
                if (body == null) {
                    data.postValue(null);
                    return;
                }
                try {
                    AppModel app = new Persister().read(AppModel.class, body.byteStream(), false);
                    List<Subject> list = null;
                    if (app.getClient() != null && app.getClient().getMagazine() != null) {
                        list = app.getClient().getMagazine().getListSubject();
                    }
                    data.postValue(list);
                } catch (Exception e) {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }
}
