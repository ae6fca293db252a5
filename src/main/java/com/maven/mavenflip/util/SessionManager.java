/*
 * Keeps the app's login session in a private SharedPreferences file and runs the sign-in flows
 * that fill it. The constructor opens the preferences, the app's write repository, an analytics
 * helper and a connecting Google API client. autenticateUser and loginGoogle call the remote
 * service asynchronously. On success they store the returned user in the repository, in the app's
 * LoginUser and in the preferences through createLoginSession, then send an analytics event and a
 * metadata record. isLoggedIn and getUserDetails read the session back, and logoutUser wipes the
 * file and signs out of the social SDKs. setUserService and getUserService keep a second record
 * whose id owns metadata posts.
 */
package com.maven.mavenflip.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.mavenflip.view.activity.PosSplashActivity;
import com.maven.mavenflip.view.dialog.LoginDialogSplash;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.Metadata;
import com.maven.noticias.util.AnalyticsApplication;
import com.twitter.sdk.android.Twitter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Every instance opens the same named preferences file, so values committed through one instance
 * are visible to reads through another in the same process.
 */
public class SessionManager {
    public static final String DATE_DELETED = "date_deleted";
    Context context;

    /**
     * 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;

    public Tracker tracker;
    public GoogleSignInOptions mGoogleSignInOptions;
    public GoogleApiClient mGoogleApiClient;
    public GoogleSignInResult googleResult;
    public Repository datasource;
    public AnalyticsApplication analyticsApplication;

    // Shared Preferences
    SharedPreferences pref;
    /**
     * One editor is kept for the instance's lifetime. Each writer method puts its values and then
     * calls commit, which writes synchronously before returning.
     */
    SharedPreferences.Editor editor;

    // Sharedpref file name
    private static final String PREF_NAME = "loginprefs";

    /**
     * Read by isLoggedIn. It is set to true only by createLoginSession and is removed by the clear
     * in logoutUser.
     */
    private static final String IS_LOGIN = "IsLoggedIn";

    // All Shared Preferences Keys
    // User name (make variable public to access from outside)
    public static final String KEY_NAME = "name";
    public static final String KEY_ID = "id";
    public static final String KEY_GOOGLE_RESULT = "google_result";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LAST_LOGIN = "lastLogin";
    public static final String KEY_TYPE = "type";
    public static final String KEY_STATUS = "status";

    /**
     * These keys and DATE_DELETED hold the service user record written by setUserService. They
     * share the file with the login keys, so logoutUser's clear removes them too.
     */
    public static final String HAVE_USER_ID = "have_user_id";
    public static final String ID_SERVICE = "user_id";
    public static final String DEVICE_KEY = "device_key";
    public static final String CID = "cid";
    public static final String REG_DATE = "reg_date";
    public static final String UPD_DATE = "upd_date";
    public static final String LAST_IP = "last_ip";


    // Constructor

    public SessionManager(Context context){
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

        // Casting the application context means this class only works when the application class
        // is MavenFlipApp. This repository is used for createUser and for the label lookup in
        // getGA.
        datasource = ((MavenFlipApp) context.getApplicationContext()).getDatasourceWrite();
        analyticsApplication = new AnalyticsApplication();

        // Requesting id, email and profile makes the account handed to loginGoogle carry the
        // display name, email and photo URL that it forwards to the service.
        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, mGoogleSignInOptions)
                .build();
        // connect() starts the connection without waiting for it. logoutUser therefore checks
        // isConnected before signing out of Google.
        mGoogleApiClient.connect();
    }

    /**
     * Create login session
     * */
    public void createLoginSession(User user){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        // getUserDetails reads the id back with default 0, the same value autenticateUser treats
        // as "no user found".
        editor.putInt(KEY_ID, user.getId());
        // Storing name in pref
        editor.putString(KEY_NAME, user.getName());
        // Storing email in pref

        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_TOKEN, user.getToken());
        editor.putString(KEY_LAST_LOGIN, user.getLastLogin());
        editor.putString(KEY_TYPE, user.getType());
        editor.putString(KEY_AVATAR, user.getAvatar());
        editor.putString(KEY_STATUS, user.getStatus());

        // commit changes
        editor.commit();
    }

    /**
     * Keep the Google sign-in result in memory
     * */
    public void saveGoogleResult(GoogleSignInResult result){
        // Kept only in this field. It is not written to preferences, so it is gone once this
        // instance is discarded.
        googleResult = result;
    }

    /**
     * Opens the news screen when the user is logged in
     * */
    public void checkLogin(){
        // Check login status
        Log.d("SESSIONMANAGER", "checkLogin: isOn? " +isLoggedIn());
        // When logged out nothing happens, and the caller stays on its current screen.
        if(this.isLoggedIn()){

            Intent intent = new Intent(context, NewsActivity.class);
            // NEW_TASK lets a non-activity context start the screen. CLEAR_TOP drops any
            // activities sitting above an existing NewsActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting News Activity
            context.startActivity(intent);
        }

    }


    /**
     * Returns the same value as isLoggedIn.
     */
    public boolean checkLoginBoolean(){
        // Check login status

        if(!this.isLoggedIn()) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Get stored session data
     * */
    public User getUserDetails(){
        // With no stored session the result has id 0 and null for every string field.
        User user = new User();
        user.setId(pref.getInt(KEY_ID, 0));
        user.setName(pref.getString(KEY_NAME, null));
        user.setEmail(pref.getString(KEY_EMAIL, null));
        user.setToken(pref.getString(KEY_TOKEN, null));
        user.setLastLogin(pref.getString(KEY_LAST_LOGIN, null));
        user.setType(pref.getString(KEY_TYPE,null ));
        user.setAvatar(pref.getString(KEY_AVATAR, null));
        user.setStatus(pref.getString(KEY_STATUS, null));



        // return user
        return user;
    }

    /**
     * Sends email and password as a form-encoded request and handles the reply in the Retrofit
     * callback. An empty body or an id of 0 counts as a failed login. In that case the dialog
     * closes, the login button gets loginDialogSplash back as its listener, and the app's login
     * state is cleared. loginDialogSplash is dereferenced on both failure paths.
     */
    public void autenticateUser(final String email, final String password, final ProgressDialog progressDialog, final LoginDialogSplash loginDialogSplash) {
        Log.d("LOGIN_DIALOG", "LOGIN (autenticate user) " + email);

        final User user = new User();

        MavenFlipApp.getService(0, context).auth(
                MavenFlipApp.API_KEY,
                "application/x-www-form-urlencoded",
                email,
                password
        ).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response, Retrofit retrofit) {

                int statusCode = response.code();
                Log.d("LOGIN_DIALOG", "response: " + response.body() + " statusCode: " + statusCode);

                // Used for the login flag, the LoginUser and the read-only datasource config
                // writes below.
                final MavenFlipApp mapp = (MavenFlipApp)context.getApplicationContext();

                if (response.body() == null || response.body().getId() == 0) {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    Toast.makeText(context, "Usuário não encontrado", Toast.LENGTH_SHORT).show();

                    // Re-attaches the dialog as the login button's click listener so the user can
                    // try again.
                    loginDialogSplash.getmLogin().setOnClickListener(loginDialogSplash);
                    mapp.isLogin = false;
                    mapp.clearLoginUser();
                    return;
                }else{

                    // Uses the tracker for the id from getGA, or the default tracker when getGA
                    // returns "fail". tracker is a field, so the send further down uses whatever
                    // this login assigned.
                    if (!getGA().equalsIgnoreCase("fail")){
                        tracker = analyticsApplication.getAppTracker(getGA());
                    }else {
                        tracker = analyticsApplication.getDefaultTracker();
                    }

                    // Copies the response fields into the user declared outside the callback.
                    user.setId(response.body().getId());
                    user.setName(response.body().getName());
                    user.setEmail(response.body().getEmail());
                    user.setToken(response.body().getToken());
                    user.setLastLogin(response.body().getLastLogin());
                    user.setType(response.body().getType());
                    user.setAvatar(response.body().getAvatar());
                    user.setStatus(response.body().getStatus());


                    // Persistence runs in a fixed order: repository, app LoginUser, datasource
                    // config, the "label" flag, and finally the session preferences.
                    datasource.createUser(user);

                    //Cria Login App
                    LoginUser loginUser = new LoginUser(true,"",user.getToken(),user.getEmail(),user.getName(),"");
                    MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
                    // The LoginUser saved on the app takes its token, email and name from the user
                    // just stored.
                    app.saveLoginUser(loginUser);

                    mapp.isLogin = true;

                    // The read-only datasource receives LOGIN, USER (the email as typed), EMAIL,
                    // TIPO, PASSWORD and LAST_LOGIN entries.
                    mapp.getDatasourcereadonly().setConfig("LOGIN", "TRUE");
                    mapp.getDatasourcereadonly().setConfig("USER", email);

                    // EMAIL prefers the server's email and falls back to the LoginUser's. It is
                    // left untouched when both are null or empty.
                    if (user.getEmail()!= null && !user.getEmail().isEmpty()){
                        mapp.getDatasourcereadonly().setConfig("EMAIL", user.getEmail());
                    }else if (loginUser.getEmail() != null && !loginUser.getEmail().isEmpty()){
                        mapp.getDatasourcereadonly().setConfig("EMAIL", loginUser.getEmail());
                    }

                    if (loginUser.getTipo() != null && !loginUser.getTipo().isEmpty()){
                        mapp.getDatasourcereadonly().setConfig("TIPO", loginUser.getTipo());
                    }

                    mapp.getDatasourcereadonly().setConfig("PASSWORD", password);
                    // LAST_LOGIN is milliseconds since the epoch, written as a decimal string.
                    mapp.getDatasourcereadonly().setConfig("LAST_LOGIN", String.valueOf(new Date().getTime()));
                    // Sets "logado" to 1 in the separate "label" preferences file. logoutUser only
                    // clears the session file, so this flag is not reset there.
                    context.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putInt("logado", 1).commit();

                    createLoginSession(user);

                    // Updates the user bar on the news activity the app holds.
                    mapp.getNewsActivity().setUserBar();

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Login")
                            .setAction("Normal")
                            .setLabel("User: " + user.getName())
                            .build());

                    // Posts a "username" metadata entry. metadata sends it only when a service
                    // user id is stored.
                    metadata("username", user.getName());

                    progressDialog.dismiss();

                    // What gets refreshed depends on the context type. An issue screen updates, a
                    // MavenFlipBaseActivity restarts, and the application itself reloads issues,
                    // rechecks download permission and updates the current issue screen.
                    if(context instanceof IssueDetailActivity){
                        ((IssueDetailActivity) context).update();
                    }


                    if(context instanceof MavenFlipBaseActivity){
                        ((MavenFlipBaseActivity) context).restartActivity();
                    }

                    if (context instanceof  MavenFlipApp){
                        ((MavenFlipApp) context).refreshIssues();
                        ((MavenFlipApp) context).DownloadPermission(context);

                        if (((MavenFlipApp) context).getCurrentActivity() instanceof IssueDetailActivity){
                            ((IssueDetailActivity) ((MavenFlipApp) context).getCurrentActivity()).update();

                            // Refresh the issue screen again after a short delay
                            progressDialog.show();
                            // The Handler is created on the thread running this callback, so the
                            // delayed task runs on that thread's looper.
                            final Handler handler = new Handler();
                            // After 5000 ms the dialog closes. The issue screen updates again only
                            // if it is still the current activity at that moment.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    if (((MavenFlipApp) context).getCurrentActivity() instanceof IssueDetailActivity) {
                                        ((IssueDetailActivity) ((MavenFlipApp) context).getCurrentActivity()).update();
                                    }
                                }
                            }, 5000);
                        }
                    }
                }



            }

            @Override
            public void onFailure(Throwable t) {
                // On a network or conversion failure the user sees a toast and can retry. The
                // app's login state is left as it was.
                Log.d("LOGIN_DIALOG", "onFailure  T: " + t.toString());

                Toast.makeText(context, "não foi possível autenticar sua conta, verifique sua conexão com a internet", Toast.LENGTH_SHORT).show();

                if (progressDialog != null)
                    progressDialog.dismiss();
                loginDialogSplash.getmLogin().setOnClickListener(loginDialogSplash);

            }
        });


    }

    /**
     * Takes the result of the Google sign-in flow. On success it sends the display name, the
     * email, the login type "Google" and the photo URL (an empty string when there is none) to the
     * social login endpoint. A failed result is only logged.
     */
    public void loginGoogle(GoogleSignInResult result){



        // The tracker is chosen before the result is checked, so it is set even when sign-in
        // failed.
        if (!getGA().equalsIgnoreCase("fail")){
            tracker = analyticsApplication.getAppTracker(getGA());
        }else {
            tracker = analyticsApplication.getDefaultTracker();
        }

        if(result.isSuccess()) {
            mGoogleApiClient.connect();
            Log.d("GOGLEPLUSLOGIN", "isSuccess:"+result.isSuccess());
            GoogleSignInAccount acct = result.getSignInAccount();



            String userName = acct.getDisplayName();
            Uri userLink = acct.getPhotoUrl();
            String userEmail = acct.getEmail();
            final String loginType = "Google";

            Log.d("GOGLEPLUSLOGIN", "acct name: "+acct.getDisplayName());
            Log.d("GOGLEPLUSLOGIN", "acct email: "+acct.getEmail());
            Log.d("GOGLEPLUSLOGIN", "acct photo: "+acct.getPhotoUrl());


            MavenFlipApp.getService(0, context).authSocialLogin(
                    MavenFlipApp.API_KEY, userName, userEmail, loginType, userLink != null ? userLink.toString() : ""
            ).enqueue(new Callback<LoginDialogSplash.MavenSocialResponse>() {

                @Override
                public void onResponse(Response<LoginDialogSplash.MavenSocialResponse> response, Retrofit retrofit) {
                    // A null body is only logged. No session is saved and the user gets no
                    // feedback.
                    if (response.body() == null) {
                        Log.d("GOGLEPLUSLOGIN", "response code: " + response.code());
                        return;
                    }
                    Log.d("GOGLEPLUSLOGIN", "response ts:"+response.body().toString());
                    Log.d("GOGLEPLUSLOGIN", "response ts:"+response.body().getStatus());
                    Log.d("GOGLEPLUSLOGIN", "response ts:"+response.body().getToken());
                    Log.d("GOGLEPLUSLOGIN", "response ts:"+response.body().getEmail());
                    Log.d("GOGLEPLUSLOGIN", "response ts:"+response.body().getName());
                    Log.d("GOGLEPLUSLOGIN", "response ts:"+response.body().getType());



                    // Only name, email, token, type, avatar and status come from the response. The
                    // id and last login keep whatever a new User holds, and createLoginSession
                    // stores those values as they are.
                    User user = new User();
                    user.setName(response.body().getName());
                    user.setEmail(response.body().getEmail());
                    user.setToken(response.body().getToken());
                    user.setType(response.body().getType());
                    user.setAvatar(response.body().getAvatar());
                    user.setStatus(response.body().getStatus());

                    datasource.createUser(user);

                    //Cria Login App
                    LoginUser loginUser = new LoginUser(true,"",user.getToken(),user.getEmail(),user.getName(),"");
                    MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
                    app.saveLoginUser(loginUser);

                    //Salva login no shared preferences
                    createLoginSession(user);

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Login")
                            .setAction("Google")
                            .setLabel("User: " + user.getName())
                            .build());

                    // NEW_TASK is needed because the start goes through the application context
                    // rather than an activity. Passing the User as the "Usuario" extra requires it
                    // to be Serializable or Parcelable.
                    Intent chooserIntent = new Intent(context, PosSplashActivity.class);
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    chooserIntent.putExtra("Usuario",user);


                    metadata("username", user.getName());


                    context.getApplicationContext().startActivity(chooserIntent);



                }

                @Override
                public void onFailure(Throwable t) {
                    // Failures are only logged. No session or UI state changes.
                    Log.d("GOGLEPLUSLOGIN", "onMavenFailure: "+t.toString());
                }
            });

        } else {
            Log.d("GOGLEPLUSLOGIN", "isFail:"+result.isSuccess());
        }
    }

    /**
     * Picks the analytics id. The value of the last label named GoogleAnalyticsApp
     * (case-insensitive) wins, because the loop never breaks. For example, two such labels valued
     * "A" then "B" give "B". If no label supplies a value, the R.string.GA resource is used. If
     * that is empty too, the method returns the literal "fail", which callers compare against to
     * choose the default tracker.
     */
    public String getGA(){
        String GA = "";

        String defaultGA = context.getString(R.string.GA);

        for (Labels l : datasource.getAllLabels()){
            if (l.getName().equalsIgnoreCase("GoogleAnalyticsApp")){
                GA = l.getValue();
            }
        }

        // An empty label value counts as absent, so it falls through to the resource.
        if (!GA.equalsIgnoreCase("")){
            return GA;

        }else if (GA.equalsIgnoreCase("") && !defaultGA.equalsIgnoreCase("")){
            return defaultGA;

        }else{
            return "fail";
        }

    }

    /**
     * Clears every key in this preferences file, including the service user record, and clears the
     * app's LoginUser. It then logs out of the Facebook login manager, of Twitter when a session
     * is active, and of Google when the client is connected. Exceptions from the Google sign-out
     * are printed and not rethrown. The "label" flag and the datasource config entries are not
     * touched.
     */
    public void logoutUser(AppCompatActivity activity){

        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
        MavenFlipApp app = (MavenFlipApp) activity.getApplicationContext();
        app.clearLoginUser();

        if(LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }

        if (Twitter.getSessionManager().getActiveSession() != null) {
            Twitter.getSessionManager().clearActiveSession();
            Twitter.logOut();
        }

        if (mGoogleApiClient != null){
            if (mGoogleApiClient.isConnected()){
                try {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }

    // Check for login
    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean haveUserIdService(){
        return pref.getBoolean(HAVE_USER_ID, false);
    }



    /**
     * Also sets HAVE_USER_ID, which haveUserIdService reads, to true.
     */
    public void setUserService(com.maven.noticias.model.User user){

        editor.putBoolean(HAVE_USER_ID, true);
        editor.putString(ID_SERVICE, user.getId());
        editor.putString(DEVICE_KEY, user.getDeviceKey());
        editor.putString(CID, user.getCid());
        editor.putString(REG_DATE, user.getRegDate());
        editor.putString(UPD_DATE, user.getUpdDate());
        editor.putString(LAST_IP, user.getLastIp());
        editor.putString(DATE_DELETED, user.getDateDeleted());

        // commit changes
        editor.commit();

    }
    /**
     * Missing keys default to "". An unset record therefore has id "", which metadata treats as
     * "no user".
     */
    public com.maven.noticias.model.User getUserService(){
        com.maven.noticias.model.User user = new com.maven.noticias.model.User();
        user.setId(pref.getString(ID_SERVICE, ""));
        user.setDeviceKey(pref.getString(DEVICE_KEY, ""));
        user.setCid(pref.getString(CID, ""));
        user.setRegDate(pref.getString(REG_DATE, ""));
        user.setUpdDate(pref.getString(UPD_DATE, ""));
        user.setLastIp(pref.getString(LAST_IP, ""));
        user.setDateDeleted(pref.getString(DATE_DELETED, ""));

        // return user
        return user;
    }

    /**
     * Does nothing unless a service user id is stored. Otherwise it posts a Metadata of user id,
     * key, value and current time to service 1, using the authorization string resource. The call
     * is asynchronous, and failures only print the stack trace.
     */
    public void metadata(final String key, final String metavalue){

        if (!getUserService().getId().equalsIgnoreCase("")){
            String userid = getUserService().getId();
            String datetime = this.getCurrentTime();
            Metadata metadata = new Metadata(userid, key, metavalue, datetime);


            MavenFlipApp.getService(1, MavenFlipApp.getAppContext()).metaData(
                    MavenFlipApp.getAppContext().getString(R.string.authorization),
                    metadata
            ).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Response<Object> response, Retrofit retrofit) {

                    if (response.body() != null){
                        response.body();
                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                }
            });

        }

    }

    /**
     * Gives second precision in the device's local time zone with no offset appended. The quoted
     * 'T' is a literal separator.
     */
    public String getCurrentTime(){
        return DateFormat.format("yyyy-MM-dd'T'HH:mm:ss", new Date()).toString();
    }




}
