package com.maven.noticias.services;

import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.model.User;
import com.maven.noticias.model.AppPushData;
import com.maven.noticias.model.Content;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.Metadata;
import com.maven.noticias.model.News;
import com.maven.noticias.model.PredictionResponse;
import com.maven.noticias.model.Radio;
import com.maven.noticias.model.RegisterDevice;
import com.maven.noticias.model.RegisterDeviceResponse;
import com.maven.noticias.model.RegisterLocation;

import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface TDService {
    final static String MENU_ID = "MENUID";
    final static String KEY = "KEY";

    @GET("articles?pageSize=30")
    Call<Content> articles(@Header(KEY) String key, @Query("page") int pageNumber, @Header("debug") Boolean debugMode);

    @GET("articles/{id}")
    Call<News> article(@Header(KEY) String key, @Path("id") int id);

    @GET("articles")
    Call<Content> newArticles(@Header(KEY) String key, @Query("timestamp") long timestamp, @Query("menuId") int menuId, @Header("debug") Boolean debugMode);

    @GET("articles?pageSize=30")
    Call<Content> articlesReg(@Header(KEY) String key, @Query("page") int pageNumber, @Query("lat") String lat, @Query("lng") String lng, @Header("debug") Boolean debugMode);

    @GET("articles?pageSize=30")
    Call<Content> taggedArticles(@Header(KEY) String key, @Query("page") int pageNumber, @Query("menuId") int tagId, @Header("debug") Boolean debugMode);

    @GET("articles/search?basicFields=true")
    Call<PredictionResponse> predictionResults(@Header(KEY) String key, @Query("keywords") String searchTerm);

    @GET("articles/search")
    Call<Content> searchResults(@Header(KEY) String key, @Query("keywords") String searchTerm);

    //authorization controller
    @POST("auth")
    Call<User> auth(@Header("KEY") String key, @Header("Content-Type") String json, @Query("username") String username, @Query("password") String password);

    @POST("auth/forgotPassword")
    Call<User> authForgotPassword(@Header(KEY) String key, @Header("Content-Type") String json, @Query("email") String mail);

    @POST("auth/token")
    Call<User> authToken(@Header(KEY) String key, @Header("Content-Type") String json, @Query("token") String token);

    //social login
    @POST("auth/socialLogin")
    Call<LoginDialogSplash.MavenSocialResponse> authSocialLogin(@Header(KEY) String key, @Query("name") String name, @Query("email") String email, @Query("device") String device, @Query("avatar") String imageUri);

    //upload Avatar
    @FormUrlEncoded
    @POST("users/avatar")
    Call<Object> uploadImage(@Header("key") String key, @Field("token") String token, @Field("avatar") String base64Image, @Field("fileName") String avatarName);

    //radios
    @GET("radio")
    Call<ArrayList<Radio>> getRadios(@Header("key") String key);

    //labels
    @GET("labels")
    Call<ArrayList<Labels>> labels(@Header(KEY) String key);

    //Push stuff
    @GET("app")
    Call<AppPushData> installApp(@Header(KEY) String key, @Query("user") String user, @Query("device") String device, @Query("tipo") String tipo, @Query("versao") String versao, @Query("chave") String chave);

    @GET("app/{chave}")
    Call<AppPushData> authorizeApp(@Header(KEY) String key, @Path("chave") String chave, @Query("token") String token, @Query("status") String status, @Query("user") String userId);

    //meta data
    @POST("/user-metadata")
    Call<Object> metaData(@Header("Authorization") String token, @Body Metadata metaData);

    @POST("/device/registerDevice")
    Call<RegisterDeviceResponse> registerDevice(@Header("Authorization") String key, @Body RegisterDevice registerDevice);

    @POST("/device/registerDevice")
    Call<Object> registerLocation(@Header("Authorization") String key, @Body RegisterLocation registerLocation);

    //menu appDrawer
    @GET("menu")
    Call<List<DrawerItem>> menuItems(@Header(KEY) String key, @Header("debug") Boolean debugMode);
}
