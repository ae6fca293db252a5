/*
 * Collects string parameters with addParam and then sends them asynchronously through service 0
 * from MavenFlipApp, either to register the install or to authorize push. getInstance returns a
 * new object each time, so parameters are never shared between requests and must be added before
 * submit. On success the returned key and token are saved into the app's config, and errors are
 * shown as toasts.
 */
package com.maven.noticias.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import br.com.csergipe.R;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.model.AppPushData;
import com.maven.noticias.services.TDService;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class PushRegistrationUtil {

    private String ROOT_URL;
    private String APIKEY;

    private HashMap<String, String> params = new HashMap<>();

    private PushRegistrationUtil(String rootUrl, String apiKey) {
        this.ROOT_URL = rootUrl;
        this.APIKEY = apiKey;
    }

    public static PushRegistrationUtil getInstance(String rootUrl, String apiKey) {
        return new PushRegistrationUtil(rootUrl, apiKey);
    }

    public PushRegistrationUtil addParam(String key, String value) {

        // Null values are skipped, so params.get returns null and Retrofit leaves that query
        // parameter out; a repeated key overwrites the earlier value.
        if(value != null){
           params.put(key, value);
        }
        return this;
    }

    public boolean submitAuthorize(final Context context){
        // ROOT_URL only gates the call: a null or empty value returns false with no request.
        if(ROOT_URL == null || ROOT_URL.isEmpty()){
            return false;
        }

        TDService tdService = MavenFlipApp.getService(0, context);
        tdService.authorizeApp(APIKEY, params.get("chave"), params.get("token"), params.get("status"), params.get("user")).enqueue(new Callback<AppPushData>() {
            @Override
            public void onResponse(Response<AppPushData> response, Retrofit retrofit) {
                // Retrofit gives a null body for a non-2xx reply, so the HTTP status message is
                // shown instead.
                if(response.body() != null){
                    // A non-empty message in the body is treated as a server error and shown
                    // instead of saving anything.
                    if(response.body().getMessage() != null && !response.body().getMessage().isEmpty()){
                        Toast.makeText(context, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    }else{

                        String chave = response.body().getChave();
                        Log.d("maven", "instalacao confirmada com" + chave);

                        if(chave != null){
                            // The cast requires the context to be the MavenFlipApp application
                            // object; an Activity context would throw ClassCastException here.
                            MavenFlipApp mavenFlipApp = (MavenFlipApp) context;
                            // The token and device are saved only the first time, so later
                            // authorizations never overwrite them.
                            if (mavenFlipApp.getDatasourcereadonly().getConfig("TOKEN_ID") == null) {
                                mavenFlipApp.getDatasourcereadonly().setConfig("TOKEN_ID", params.get("token"));
                                mavenFlipApp.getDatasourcereadonly().setConfig("DEVICE_ID", params.get("user"));
                            }
                        }
                    }
                }else{
                    Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("maven", "Erro ao autorizar app", t);
                Toast.makeText(context, R.string.erro_categorias, Toast.LENGTH_SHORT).show();
            }
        });

        // true means only that the request was queued, not that it succeeded.
        return true;
    }

    public boolean submitInstall(final Context context) {

        if(ROOT_URL == null || ROOT_URL.isEmpty()){
            return false;
        }

        TDService tdService = MavenFlipApp.getService(0, context);
        tdService.installApp(APIKEY, params.get("user"), params.get("device"), params.get("tipo"), params.get("versao"), params.get("chave")).enqueue(new Callback<AppPushData>() {
            @Override
            public void onResponse(Response<AppPushData> response, Retrofit retrofit) {
                if(response.body() != null){
                    if(response.body().getMessage() != null && !response.body().getMessage().isEmpty()){
                        Toast.makeText(context, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    }else{
                        String chave = response.body().getChave();
                        Log.d("maven", "instalacao feita em " + chave);

                        // Unlike submitAuthorize, an empty chave is also ignored here.
                        if(chave != null && !chave.isEmpty()){
                            MavenFlipApp mavenFlipApp = (MavenFlipApp) context;
                            // An existing id is kept, but registerInstallMavenId runs whether or
                            // not the new key was stored.
                            if(mavenFlipApp.mavenIDNEWS == null || mavenFlipApp.mavenIDNEWS.isEmpty()){
                                mavenFlipApp.mavenIDNEWS = chave; //Valor MAVEN_ID_NEWS salvo no objeto de MavenFlipApp
                                mavenFlipApp.getDatasourcereadonly().setConfig("MAVEN_ID_NEWS", chave);
                            }

                            mavenFlipApp.registerInstallMavenId();
                        }
                    }
                }else{
                    Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("maven", "Erro ao instalar app", t);
                Toast.makeText(context, R.string.erro_categorias, Toast.LENGTH_SHORT).show();
            }
        });

        return true;
    }
}
