/*
 * Declares the HTTP endpoints of the news, login, push, device, video, card club and library back
 * ends as a Retrofit interface. A Retrofit instance built with a converter and a base URL
 * generates the implementation, and each method returns a Call that the caller runs with execute
 * or enqueue. Paths in annotations resolve against that base URL, while methods taking @Url reach
 * whatever address the caller passes. The news endpoints send an API key in the header named by
 * KEY, and the device and metadata calls send an Authorization header instead.
 */
package com.maven.noticias.services;

import com.maven.mavenflip.model.NewLoginPost;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.model.Videoteca;
import com.maven.mavenflip.model.VideotecaCategory;
import com.maven.mavenflip.model.neoflipND.CardClub;
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia;
import com.maven.mavenflip.model.neoflipND.CardClubUserData;
import com.maven.mavenflip.model.neoflipND.LibraryBook;
import com.maven.mavenflip.model.neoflipND.LibraryEvent;
import com.maven.mavenflip.model.neoflipND.LibraryEventEdition;
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem;
import com.maven.mavenflip.model.neoflipND.LibrarySearch;
import com.maven.mavenflip.view.dialog.LoginDialogSplash;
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

import com.squareup.okhttp.ResponseBody;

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
import retrofit.http.Url;

public interface TDService {
    final static String MENU_ID = "MENUID";
    /**
     * Header name for the API key; HTTP header names are case-insensitive, so the lowercase "key"
     * headers below name the same header.
     */
    final static String KEY = "KEY";

    /**
     * pageSize is fixed in the annotation and Retrofit appends page after it, so page 2 requests
     * articles?pageSize=30&page=2; a null debugMode leaves the debug header out.
     */
    @GET("articles?pageSize=30")
    Call<Content> articles(@Header(KEY) String key, @Query("page") int pageNumber, @Header("debug") Boolean debugMode);

    /**
     * The id fills the {id} segment, so id 42 requests articles/42.
     */
    @GET("articles/{id}")
    Call<News> article(@Header(KEY) String key, @Path("id") int id);

    /**
     * Filters by timestamp and menuId with no pageSize in the path, so unlike the paged calls no
     * page size is sent.
     */
    @GET("articles")
    Call<Content> newArticles(@Header(KEY) String key, @Query("timestamp") long timestamp, @Query("menuId") int menuId, @Header("debug") Boolean debugMode);

    /**
     * Same page of 30 as articles plus coordinates as strings; Retrofit drops a query parameter
     * whose value is null, so null lat and lng give the plain paged request.
     */
    @GET("articles?pageSize=30")
    Call<Content> articlesReg(@Header(KEY) String key, @Query("page") int pageNumber, @Query("lat") String lat, @Query("lng") String lng, @Header("debug") Boolean debugMode);

    /**
     * The tagId argument is sent in the menuId query parameter, the same one newArticles uses.
     */
    @GET("articles?pageSize=30")
    Call<Content> taggedArticles(@Header(KEY) String key, @Query("page") int pageNumber, @Query("menuId") int tagId, @Header("debug") Boolean debugMode);

    /**
     * basicFields=true is fixed here and the reply parses as PredictionResponse, while
     * searchResults sends the same keywords without it and parses a full Content.
     */
    @GET("articles/search?basicFields=true")
    Call<PredictionResponse> predictionResults(@Header(KEY) String key, @Query("keywords") String searchTerm);

    @GET("articles/search")
    Call<Content> searchResults(@Header(KEY) String key, @Query("keywords") String searchTerm);

    //authorization controller
    @POST("auth")
    Call<User> auth(@Header("KEY") String key, @Header("Content-Type") String json, @Query("username") String username, @Query("password") String password);

    /**
     * The email travels as a URL query parameter on this POST, not in a body.
     */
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

    /**
     * chave fills the path segment, so Retrofit rejects a null value; token, status and user are
     * query parameters left out when null.
     */
    @GET("app/{chave}")
    Call<AppPushData> authorizeApp(@Header(KEY) String key, @Path("chave") String chave, @Query("token") String token, @Query("status") String status, @Query("user") String userId);

    //meta data
    @POST("/user-metadata")
    Call<Object> metaData(@Header("Authorization") String token, @Body Metadata metaData);

    /**
     * The leading slash makes Retrofit resolve the path from the host root, dropping any path
     * segments of the base URL; the body is serialized by the converter.
     */
    @POST("/device/registerDevice")
    Call<RegisterDeviceResponse> registerDevice(@Header("Authorization") String key, @Body RegisterDevice registerDevice);

    /**
     * Posts to the same endpoint as registerDevice with a location body and reads the reply as a
     * plain Object.
     */
    @POST("/device/registerDevice")
    Call<Object> registerLocation(@Header("Authorization") String key, @Body RegisterLocation registerLocation);

    //menu appDrawer
    @GET("menu")
    Call<List<DrawerItem>> menuItems(@Header(KEY) String key, @Header("debug") Boolean debugMode);

    /**
     * Overload that filters by menuId and sends no debug header; menuId comes before page here, so
     * swapping the two ints compiles but requests the wrong menu.
     */
    @GET("articles?pageSize=30")
    Call<Content> articles(@Header(KEY) String key, @Query("menuId") int menuId, @Query("page") int pageNumber);

    @GET
    Call<News> article(@Header(KEY) String key, @Url String url);

    // Calls on a full URL (service #1); Retrofit wants @Url before any @Query, so values that
    // come before the URL are sent as form fields.
    @GET
    Call<ResponseBody> getGeneric(@Url String url);

    /**
     * The caller supplies the Content-Type value; the body is serialized by the converter.
     */
    @POST
    Call<User> newLogin(@Url String url, @Header("Content-Type") String contentType, @Body NewLoginPost login);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> newAuthToken(@Field("token") String token, @Url String url);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> registerUser(@Field("cd") String cd, @Url String url, @Field("name") String name, @Field("email") String email, @Field("password") String password);

    /**
     * The boolean app is written as true or false in the form body.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> recoveryPassword(@Url String url, @Field("email") String email, @Field("app") boolean app, @Field("cd") String cd);

    /**
     * page is a String, so the caller formats the number; any null ep, app, page or category is
     * left off the query.
     */
    @GET
    Call<List<Videoteca>> getVideoteca(@Url String url, @Query("ep") String ep, @Query("app") String app, @Query("page") String page, @Query("category") String category);

    @GET
    Call<List<VideotecaCategory>> getVideotecaCategory(@Url String url, @Query("ep") String ep, @Query("app") String app);

    @FormUrlEncoded
    @POST
    Call<CardClub> getCardClub(@Field("cd") String cd, @Field("title") String title, @Field("cpf") String cpf, @Url String url);

    @FormUrlEncoded
    @POST
    Call<CardClubUserData> getCardClubUserData(@Field("cd") String cd, @Url String url, @Field("cpf") String cpf);

    //neoflip library and media (LibraryViewModel, NeoFlipMediaViewModel)
    @GET
    Call<List<LibraryEventEditionItem>> getLibraryCover(@Url String url, @Query("cd") String cd);

    /**
     * Each library call appends cd as a query parameter to the caller's full URL, after any query
     * string the URL already has.
     */
    @GET
    Call<LibraryEvent> getLibraryEvent(@Url String url, @Query("cd") String cd);

    /**
     * eventId is an int, so it is always sent, unlike the String parameters.
     */
    @GET
    Call<LibraryEventEdition> getLibraryEventEdition(@Url String url, @Query("cd") String cd, @Query("id") int eventId);

    @GET
    Call<LibraryBook> getBooks(@Url String url, @Query("cd") String cd);

    /**
     * Unused terms or dates can be passed as null and are then omitted, while the int page is
     * always sent; with only term1 set, term2 to term4 never reach the query.
     */
    @GET
    Call<LibrarySearch> getLibraryFreeSearch(@Url String url, @Query("ep") String ep, @Query("cd") String cd,
                                             @Query("term1") String term1, @Query("term2") String term2,
                                             @Query("term3") String term3, @Query("term4") String term4,
                                             @Query("page") int page, @Query("order") String order, @Query("book") String book,
                                             @Query("date1") String date1, @Query("date2") String date2,
                                             @Query("ed") String ed, @Query("byEdition") String byEdition);

    /**
     * The reply must be a JSON array to parse as a list of NeoFlipMedia.
     */
    @GET
    Call<List<NeoFlipMedia>> getMediaList(@Url String url, @Query("cd") String cd);
}
