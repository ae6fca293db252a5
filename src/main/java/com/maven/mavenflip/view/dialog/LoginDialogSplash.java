/*
 * Shows the login dialog with email and password, Facebook, Google and Twitter sign-in, password
 * recovery and a privacy policy link. onCreateDialog sets up the session helper, the datasource,
 * the analytics tracker and the Google API client, then inflates the layout. findViews routes taps
 * to onClick, which starts the chosen flow. The social flows collect name, email and avatar from
 * the provider and post them to the backend social login endpoint. They then store the returned
 * user in the datasource, the application's login record and the session. Provider activities
 * report back through onActivityResult, and dismissing the dialog finishes the host activity
 * unless isOutsideSplash is set.
 */
package com.maven.mavenflip.view.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputLayout;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.SessionManager;
import com.maven.mavenflip.util.TextViewMaven;
import com.maven.mavenflip.view.activity.PosSplashActivity;
import com.maven.noticias.model.Labels;
import com.maven.noticias.util.AnalyticsApplication;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Response;
import retrofit.Retrofit;

public class LoginDialogSplash extends DialogFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    public static boolean signedUser;
    public AnalyticsApplication analyticsApplication;
    public SessionManager session;
    /**
     * Static, so it is shared by every instance of this dialog; it is assigned in onCreateDialog
     * and later read by the Facebook and Twitter success callbacks.
     */
    public static Tracker tracker;
    /**
     * Starts the Google sign-in activity and identifies its result in onActivityResult;
     * resolveSignInError also uses it.
     */
    private static final int RC_GOOGLE_PLUS_SIGN_IN    = 100;
    private static ConnectionResult mConnectionResult;
    private static boolean mIntentInProgress;
    /**
     * Static and rebuilt on each onCreateDialog, so googlePlusLogin always uses the client from
     * the most recently created dialog.
     */
    private static GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions gso;
    private CallbackManager callbackManager;
    /**
     * One-shot prefill for the login field: findViews copies it into the field and then sets it
     * back to null.
     */
    private String currentUser = null;
    private SignInButton mBtnGoogle;
    private LoginButton mBtnFacebook;
    private Profile mFacebookUser;
    private ProfileTracker mProfileTracker;
    private TwitterLoginButton mBtnTwitter;
    private AppCompatEditText mEditLogin, mEditPassword;
    private Button mLogin;
    private TextViewMaven mCadastrar, mTxtForget, mTxtPolicy, mTxtForgetPassword, mTxtForgetUserName;
    private Callback twittercb;
    /**
     * Shared by the password, recovery and social flows; each creates a fresh dialog here, and its
     * callbacks dismiss whatever instance the field holds when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the fragment arguments; while false, onDismiss finishes the host activity.
     */
    private boolean isOutsideSplash = false;
    private String username, userId, forgetUrl, privacyPolicyUrl, urlForgetUsername;
    private ImageView mFundo;
    /**
     * Writable repository taken from the application; getGA reads labels from it and the social
     * flows insert users into it.
     */
    private Repository datasource;
    private View divider, divider2, mLLForgets;
    private EditText textUser;
    private EditText textPassword;
    private MavenFlipApp App;
    private TextInputLayout tilEmail, tilPassword;
    /**
     * Plain buttons the user actually taps; the provider SDK buttons are driven programmatically
     * through performClick.
     */
    private Button facebookFakeButton, googleFakeButton, twitterFakeButton;
    private Context context;

    //Fragments devem ter um construtor vazio
    public LoginDialogSplash() {
        // getActivity() returns null before the fragment is attached, so context stays null here
        // and onCreateDialog fills it in later.
        context = getActivity();
    }

    /**
     * Lint flags non-empty fragment constructors because the system recreates fragments through
     * the empty one; values passed here are not restored after recreation, and onCreateDialog then
     * falls back to the activity.
     */
    @SuppressLint("ValidFragment")
    public LoginDialogSplash(Context context) {
        this.context = context;
        // The cast assumes the application object is a MavenFlipApp; any other class throws
        // ClassCastException here.
        App = (MavenFlipApp) context.getApplicationContext();
    }

    @SuppressLint("ValidFragment")
    public LoginDialogSplash(Context context, String currentUser) {
        this.context = context;
        App = (MavenFlipApp) context.getApplicationContext();
        // Passed on to findViews, which prefills the login field with it.
        this.currentUser = currentUser;
    }

    /**
     * Exposes the email login button to callers.
     */
    public Button getmLogin() {
        return mLogin;
    }

    /**
     * Stores the flag in the argument Bundle, which survives fragment recreation, unlike
     * constructor parameters; context stays null until onCreateDialog.
     */
    public static LoginDialogSplash newInstance(boolean isOutsideSplash) {
        Bundle args = new Bundle();
        args.putBoolean("isOutsideSplash", isOutsideSplash);
        LoginDialogSplash fragment = new LoginDialogSplash();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("LOGINDIALOG", " ONCREATEDIALOG: ");
        session = new SessionManager(getActivity().getApplication().getApplicationContext());
        session.checkLogin();
        // This must run before getGA below, because getGA reads its labels from datasource.
        datasource = ((MavenFlipApp) getActivity().getApplicationContext()).getDatasourceWrite();

        // Instances built through the context constructors carry no arguments, so isOutsideSplash
        // stays false for them.
        if (getArguments() != null) {
            isOutsideSplash = getArguments().getBoolean("isOutsideSplash");
        }
        //set analytics
        analyticsApplication = new AnalyticsApplication();
        // getGA returns the sentinel "fail" when no analytics label is set; for example, a
        // GoogleAnalyticsApp label with a value produces a tracker for that value, while no label
        // falls back to the default tracker.
        if (!getGA().equalsIgnoreCase("fail")) {
            tracker = analyticsApplication.getAppTracker(getGA());
        } else {
            tracker = analyticsApplication.getDefaultTracker();
        }
        // A screen view is sent under this name and the name is then cleared, so later hits on the
        // shared static tracker are not attributed to this screen.
        tracker.setScreenName("LoginDialogSplash");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.setScreenName("");
        //end set analytics
        if(context == null){
            // Reached when the fragment came from newInstance or the empty constructor; the
            // attached activity becomes both the context and the source of the application object.
            context = getActivity();
            App = (MavenFlipApp) context.getApplicationContext();
        }

        // Without a context no view can be inflated, and the method returns null instead of a
        // dialog.
        if (context != null) {
            // A null root is used because the AlertDialog supplies the parent for this view.
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_login_splash, null);
            // Must run first, because the visibility changes below use the fields that findViews
            // assigns.
            findViews(view);

            // Asks Google for the account id, email and basic profile, which arrive in the
            // GoogleSignInResult handed to session.loginGoogle.
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .requestEmail()
                    .requestProfile()
                    .build();

            // Built with the application context and this fragment as the failure listener; the
            // sign-in API uses the options above.
            mGoogleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            int displayMode = getResources().getConfiguration().orientation;
            boolean isLand = displayMode == Configuration.ORIENTATION_LANDSCAPE;
            forgetUrl = ((MavenFlipApp) getActivity().getApplication()).getDatasourceReadonly().getConfig("forgetUrl");
            // An empty forgetUrl config hides the recovery link and both dividers; the null checks
            // let layouts without those dividers pass.
            if (forgetUrl.isEmpty()) {
                mTxtForgetPassword.setVisibility(View.GONE);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }
            }

            privacyPolicyUrl = context.getResources().getString(R.string.privacy_policy_url);
            // An empty policy string hides the policy link, and divider2 with it.
            if (privacyPolicyUrl.isEmpty()) {
                mTxtPolicy.setVisibility(View.GONE);
                if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }
            }

            // Only runs on API 16 and above, and picks the portrait or landscape background from
            // the application; a null drawable leaves the layout's own image in place.
            if (Build.VERSION.SDK_INT > 15) {
                ImageView ll = ((ImageView) view.findViewById(R.id.fundo));
                if (!isLand) {
                    if (App.background != null) {
                        ll.setImageDrawable(App.background);
                    }
                } else {
                    if (App.backgroundLand != null) {
                        ll.setImageDrawable(App.backgroundLand);
                    }
                }
            }

            // These look up the same views that findViews stored in mEditLogin and mEditPassword.
            textUser = ((EditText) view.findViewById(R.id.editLogin));
            textPassword = ((EditText) view.findViewById(R.id.editPassword));
            MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
            // When the application disallows registration, the register link and its divider are
            // hidden.
            if (!app.allowRegister) {
                mCadastrar.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
            // Records a HITPAYWALL event each time the dialog is created.
            KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.HITPAYWALL, app).registerEvent();
            return new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .create();
        } else {
            return null;
        }
    }

    /**
     * Stores every view reference that onClick and onCreateDialog compare against or change, and
     * registers this fragment as their click listener.
     */
    private void findViews(View view) {
        divider = view.findViewById(R.id.divider);
        divider2 = view.findViewById(R.id.divider2);
        mFundo = (ImageView) view.findViewById(R.id.fundo);
        mEditLogin = ((AppCompatEditText) view.findViewById(R.id.editLogin));
        mEditPassword = ((AppCompatEditText) view.findViewById(R.id.editPassword));
        mLogin = ((Button) view.findViewById(R.id.login));
        mTxtForget = ((TextViewMaven) view.findViewById(R.id.txtForget));
        mLLForgets = view.findViewById(R.id.LLForgets);
        mTxtForgetPassword = (TextViewMaven) view.findViewById(R.id.txtForgetPassword);
        mTxtForgetUserName = (TextViewMaven) view.findViewById(R.id.txtForgetUserName);
        mTxtPolicy = (TextViewMaven) view.findViewById(R.id.txtPolicy);
        mCadastrar = ((TextViewMaven) view.findViewById(R.id.register));
        mBtnGoogle = (SignInButton) view.findViewById(R.id.google_login_button);
        mBtnFacebook = (LoginButton) view.findViewById(R.id.facebook_login_button);
        mBtnTwitter = (TwitterLoginButton) view.findViewById(R.id.twitter_login_button);
        facebookFakeButton = ((Button) view.findViewById(R.id.bt_lgn_fb));
        googleFakeButton = ((Button) view.findViewById(R.id.bt_lgn_gg));
        twitterFakeButton = ((Button) view.findViewById(R.id.bt_lgn_tw));
        // The fake buttons, the recovery and policy links, the login and register controls and the
        // Google button get this listener; the Facebook and Twitter SDK buttons do not, since they
        // are only clicked from code.
        facebookFakeButton.setOnClickListener(this);
        googleFakeButton.setOnClickListener(this);
        twitterFakeButton.setOnClickListener(this);
        mTxtForgetPassword.setOnClickListener(this);
        mTxtPolicy.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mCadastrar.setOnClickListener(this);
        mBtnGoogle.setOnClickListener(this);
        tilEmail = (TextInputLayout) view.findViewById(R.id.tilEmail);
        tilPassword = (TextInputLayout) view.findViewById(R.id.tilPassword);

        // The prefill is used once; clearing currentUser keeps a later findViews call from writing
        // it again.
        if(currentUser != null){
            mEditLogin.setText(currentUser);
            currentUser = null;
        }

        // When the socialLogin resource is false, the three fake social buttons are hidden;
        // INVISIBLE keeps the space they take in the layout.
        if(!context.getResources().getBoolean(R.bool.socialLogin)){
            facebookFakeButton.setVisibility(View.INVISIBLE);
            googleFakeButton.setVisibility(View.INVISIBLE);
            twitterFakeButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Picks the action by comparing the tapped view against the stored references.
     */
    @Override
    public void onClick(View v) {
        if (v == mLogin) {
            // Removing the listener blocks repeated taps while the login runs; only the
            // validation-failure branch puts it back.
            mLogin.setOnClickListener(null);

            // Both fields must be non-blank after trimming, so "  " counts as empty; the login is
            // sent trimmed ("  joe " becomes "joe") but the password is sent exactly as typed.
            if (mEditLogin.getText().toString().trim().length() != 0 && mEditPassword.getText().toString().trim().length() != 0) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(R.string.processing);
                progressDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                // The session helper gets the trimmed login, the raw password, the visible
                // progress dialog and this fragment.
                session.autenticateUser(mEditLogin.getText().toString().trim(), mEditPassword.getText().toString(), progressDialog,
                        this);
                // Dismissing fires onDismiss, which finishes the host activity unless
                // isOutsideSplash is true.
                this.dismiss();
            } else {
                Toast.makeText(context, "É necessário informar seus dados para proseguir com o login", Toast.LENGTH_LONG).show();
                mLogin.setOnClickListener(LoginDialogSplash.this);
            }
        } else if (v == mCadastrar) {
            // Registration has no action in this dialog
        } else if (v == mTxtForgetPassword) {
            // The untrimmed login text becomes the request body for password recovery.
            if (mEditLogin.getText().toString().trim().length() > 0) {
                forgetPassword(MavenFlipApp.API_KEY, mEditLogin.getText().toString());

            } else {
                Toast.makeText(context, R.string.rec_senha_field, Toast.LENGTH_LONG).show();
            }
        } else if (v == facebookFakeButton) {
            autenticaUserFacebook();
        } else if (v == googleFakeButton) {
            googlePlusLogin();
        } else if (v == twitterFakeButton) {
            autenticaUserTwitter();
        } else if (v == mTxtPolicy) {
            // Opens the web view activity with the configured policy address in the "url" extra.
            Intent i = new Intent(context, com.maven.noticias.WebViewActivity.class);
            i.putExtra("url", privacyPolicyUrl);
            context.startActivity(i);
        }
    }

    /**
     * The sign-in intent comes from the static client, and its result returns to onActivityResult
     * under request code RC_GOOGLE_PLUS_SIGN_IN.
     */
    public void googlePlusLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_GOOGLE_PLUS_SIGN_IN);
    }


    /**
     * Method to resolve any signin errors
     */
    private void resolveSignInError() {
        // Acts only when the connection result carries a resolution; if that resolution intent
        // cannot be sent, it clears the in-progress flag and reconnects the client.
        if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(getActivity(), RC_GOOGLE_PLUS_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Required by ConnectionCallbacks; no work is done on connect.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Required by OnConnectionFailedListener; a failed connection is ignored here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Posts the raw login text as a form-urlencoded body through service 0 with the API key,
     * showing a blocking progress dialog until a callback dismisses it.
     */
    public void forgetPassword(String api_key, String jsonbody) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.processing);
        progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        Log.d("LOGIN_DIALOG", "FORGET PASSWORD ");
        Call<User> call = MavenFlipApp.getService(0, context).authForgotPassword(api_key, "application/x-www-form-urlencoded", jsonbody);
        Log.d("LOGIN_DIALOG", "CALL: " + call.toString());
        call.enqueue(new retrofit.Callback<User>() {


            @Override
            public void onResponse(final retrofit.Response<User> response, Retrofit retrofit) {
                // A missing body, as on an error status or an unparseable reply, is reported as a
                // send error.
                if (response.body() == null) {
                    progressDialog.dismiss();
                    Toast.makeText(context, R.string.email_sent_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                String status = response.body().getStatus();

                // A status of "1" is treated as an error, and any other value, for example "0", as
                // a sent recovery email.
                if (status.equalsIgnoreCase("1")) {
                    Toast.makeText(context, R.string.email_sent_error, Toast.LENGTH_SHORT).show();


                } else {
                    Toast.makeText(context, R.string.email_sent, Toast.LENGTH_SHORT).show();

                }
                progressDialog.dismiss();
                Log.d("LOGIN_DIALOG", "response: " + response.body() + " statusCode: " + response.body().getStatus());
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialog.dismiss();
                Log.d("LOGIN_DIALOG", "onFailure");
            }

        });

    }

    /**
     * Routes each activity result to the Facebook callback manager, the Twitter button or the
     * Google sign-in handling.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

        // Only the Facebook login request code is forwarded; callbackManager is the one created by
        // the latest autenticaUserFacebook call.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, responseCode, intent);
        }

        // The Twitter button receives every result unfiltered.
        mBtnTwitter.onActivityResult(requestCode, responseCode, intent);

        if (requestCode == RC_GOOGLE_PLUS_SIGN_IN) {
            // Only a successful Google result reaches the session helper; failures are dropped
            // without any message.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            if (result.isSuccess()) {
                session.loginGoogle(result);
            }
        }
    }

    /**
     * Parsed body of the backend social login reply; both social flows copy each of its fields
     * into a User.
     */
    public class MavenSocialResponse {

        public String name;
        public String email;
        public String token;
        public String type;
        public String avatar;
        public String status;


        public MavenSocialResponse(String name, String email, String token, String type, String avatar, String status) {
            this.name = name;
            this.email = email;
            this.token = token;
            this.type = type;
            this.avatar = avatar;
            this.status = status;
        }


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }

    /**
     * Starts the Facebook SDK login, then reads the profile through the Graph API, posts it to the
     * backend, and on success stores the user and closes the dialog.
     */
    public void autenticaUserFacebook() {
        final User fbuser = new User();
        mBtnFacebook.performClick();
        // Asks only for the email permission; setFragment makes the SDK deliver its result to this
        // fragment's onActivityResult.
        mBtnFacebook.setReadPermissions(Arrays.asList("email"));
        mBtnFacebook.setFragment(this);
        // A new callback manager is created on every tap, replacing the one onActivityResult
        // forwards to.
        callbackManager = CallbackManager.Factory.create();

        mBtnFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(R.string.processing);
                progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                //Using Graph API
                AccessToken.refreshCurrentAccessTokenAsync();

                // When the profile is not loaded yet, a tracker waits for the first change, stops
                // itself and records the avatar at 250x250; otherwise the avatar is taken at once.
                if (Profile.getCurrentProfile() == null) {
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            mProfileTracker.stopTracking();
                            mFacebookUser = currentProfile;
                            fbuser.setAvatar(mFacebookUser.getProfilePictureUri(250, 250).toString());
                        }
                    };
                } else {
                    mFacebookUser = Profile.getCurrentProfile();
                    fbuser.setAvatar(mFacebookUser.getProfilePictureUri(250, 250).toString());
                }

                // Requests the user's own record; the requested fields are set further down before
                // the call runs asynchronously.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // The id, email and name are copied only when all three keys are
                                // present, and each stays null otherwise.
                                if (object.has("email") && object.has("name") && object.has("id")) {
                                    try {

                                        fbuser.setId(object.getInt("id"));
                                        fbuser.setEmail(object.getString("email"));
                                        fbuser.setName(object.getString("name"));

                                        Log.d("LOGIN_FACEBOOK", "fbuser: " + fbuser.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Without an email the flow stops with an error toast, and nothing
                                // is sent to the backend.
                                if (fbuser.getEmail() == null) {
                                    progressDialog.dismiss();
                                    Toast.makeText(context, "Erro ao conectar com facebook", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Sends the Graph name and email, the fixed type "Facebook" and
                                // the avatar, which is null if the profile tracker has not fired
                                // yet.
                                Call<MavenSocialResponse> call = MavenFlipApp.getService(0, context).authSocialLogin(MavenFlipApp.API_KEY,
                                        fbuser.getName(), fbuser.getEmail(), "Facebook", fbuser.getAvatar());
                                Log.d("LOGIN_FACEBOOK", "CALL: " + call.toString());
                                call.enqueue(new retrofit.Callback<MavenSocialResponse>() {


                                    @Override
                                    public void onResponse(final retrofit.Response<MavenSocialResponse> response, Retrofit retrofit) {

                                        // A missing reply body ends the flow with the Facebook
                                        // error toast.
                                        if (response.body() == null) {
                                            progressDialog.dismiss();
                                            Toast.makeText(context, "Erro ao conectar com facebook", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        User user = new User();
                                        user.setName(response.body().getName());
                                        user.setEmail(response.body().getEmail());
                                        user.setToken(response.body().getToken());
                                        user.setType(response.body().getType());
                                        user.setAvatar(response.body().getAvatar());
                                        user.setStatus(response.body().getStatus());


                                        //Cria Usuario
                                        datasource.createUser(user);

                                        // The application's login record is built from the token,
                                        // email and name the backend returned.
                                        LoginUser appSession = new LoginUser(true, "", user.getToken(), user.getEmail(),
                                                user.getName(), "");

                                        ((MavenFlipApp) context.getApplicationContext()).saveLoginUser(appSession);
                                        // The session is created after the user row and the login
                                        // record are saved.
                                        session.createLoginSession(user);

                                        ((com.maven.noticias.NewsActivity) getActivity()).setLogAction();

                                        //tracker Maven
                                      tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("Login")
                                                .setAction("Facebook")
                                                .setLabel("User: " + user.getName())
                                                .build());

                                        // The progress dialog closes first; the dismiss that
                                        // follows triggers onDismiss.
                                        progressDialog.dismiss();
                                        //Encerra o dialog de login
                                        dismiss();
                                        ((com.maven.noticias.NewsActivity) getActivity()).setUserBar();
                                    }


                                    @Override
                                    public void onFailure(Throwable t) {
                                        Log.d("LOGIN_FACEBOOK", "onMavenFailure: " + t.toString());
                                        progressDialog.dismiss();
                                        Toast.makeText(context, "Erro ao conectar com facebook", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                Bundle parameters = new Bundle();
                // last_name is requested, but only id, name and email are read above.
                parameters.putString("fields", "id, name, last_name, email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Cancelling the Facebook login leaves the dialog open with no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                // SDK errors only show a toast; no progress dialog exists yet at this point.
                Log.d("LOGIN_FACEBOOK", "login error! " + e.toString());
                Toast.makeText(getActivity(), "Erro ao conectar com facebook", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The callback is attached only while the button has none, so later taps reuse the first one;
     * performClick then starts the Twitter authorization.
     */
    public void autenticaUserTwitter(){

        Log.d("TWITTER_LOGIN", "autenticausertwitter");
        if(mBtnTwitter.getCallback() == null) {
            mBtnTwitter.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    Log.d("TWITTER_LOGIN", "autenticausertwitter onsuccess");
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(R.string.processing);
                    progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    // The session returned by authorization is used to build the API client that
                    // verifies the account.
                    TwitterSession twitterSession = result.data;


                    final User twitteruser = new User();
                    TwitterCore.getInstance().getApiClient(twitterSession)
                            .getAccountService().verifyCredentials(true, true)
                            .enqueue(new Callback<com.twitter.sdk.android.core.models.User>() {
                                @Override
                                public void success(Result<com.twitter.sdk.android.core.models.User> userResult) {
                                    // Each field is copied only when present, so a missing email
                                    // or avatar is still sent as null.
                                    if (userResult.data.name != null) {
                                        twitteruser.setName(userResult.data.name);
                                    }
                                    if (userResult.data.email != null) {
                                        twitteruser.setEmail(userResult.data.email);
                                    }
                                    if (userResult.data.profileImageUrl != null) {
                                        twitteruser.setAvatar(userResult.data.profileImageUrl);
                                    }

                                    //Send to API
                                    Call<MavenSocialResponse> call = MavenFlipApp.getService(0, context).authSocialLogin(MavenFlipApp.API_KEY,
                                            twitteruser.getName(), twitteruser.getEmail(),"Twitter", twitteruser.getAvatar());

                                    // The backend gets the Twitter name, email and avatar with the
                                    // fixed type "Twitter".
                                    call.enqueue(new retrofit.Callback<MavenSocialResponse>() {


                                        @Override
                                        public void onResponse(final retrofit.Response<MavenSocialResponse> response, Retrofit retrofit) {

                                            // A missing reply body ends the flow with the Twitter
                                            // error toast.
                                            if (response.body() == null) {
                                                progressDialog.dismiss();
                                                Toast.makeText(context, "Erro ao conectar com twitter", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            User user = new User();
                                            user.setName(response.body().getName());
                                            user.setEmail(response.body().getEmail());
                                            user.setToken(response.body().getToken());
                                            user.setType(response.body().getType());
                                            user.setAvatar(response.body().getAvatar());
                                            user.setStatus(response.body().getStatus());


                                            //Cria Usuario
                                            datasource.createUser(user);

                                            // Same persistence as the Facebook flow: the user row,
                                            // then the login record, then the session.
                                            LoginUser appSession = new LoginUser(true, "", user.getToken(), user.getEmail(),
                                                    user.getName(), "");

                                            ((MavenFlipApp) context.getApplicationContext()).saveLoginUser(appSession);
                                            session.createLoginSession(user);

                                            //tracker Maven
                                            tracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("Login")
                                                    .setAction("Twitter")
                                                    .setLabel("User: "+user.getName())
                                                    .build());

                                            // Instead of updating the host activity, this flow
                                            // opens PosSplashActivity and passes the user in the
                                            // "Usuario" extra.
                                            Intent i = new Intent(context, PosSplashActivity.class);
                                            i.putExtra("Usuario", user);
                                            context.startActivity(i);
                                            progressDialog.dismiss();

                                        }


                                        @Override
                                        public void onFailure(Throwable t) {
                                            Log.d("TWITTER_LOGIN", "onMavenFailure: " + t.toString());
                                            progressDialog.dismiss();
                                            Toast.makeText(context, "Erro ao conectar com twitter", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }

                                @Override
                                public void failure(TwitterException e) {
                                    // If account verification fails, the progress dialog opened by
                                    // the success callback is closed.
                                    Log.d("TWITTER_LOGIN", "ONFAIL: " + e.toString());
                                    progressDialog.dismiss();
                                    Toast.makeText(context, "Erro ao conectar com twitter", Toast.LENGTH_LONG).show();
                                }
                            });

                }

                @Override
                public void failure(TwitterException exception) {
                    // Authorization failures are only logged, since no progress dialog was opened
                    // yet.
                    Log.d("TWITTER_LOGIN", "ONFAIL exception: " + exception.toString());
                }
            });
        }
        mBtnTwitter.performClick();
    }
    //Retorna o código do google analytics do app
    public String getGA() {
        Labels auxLabel;
        // Scans every label; names match without regard to case and the last match wins, so two
        // GoogleAnalyticsApp labels yield the later value.
        String GA = "";
        List<Labels> labels = datasource.getAllLabels();
        for (Labels label : labels) {
            auxLabel = label;
            if (auxLabel.getName().equalsIgnoreCase("GoogleAnalyticsApp")) {
                GA = auxLabel.getValue();
            }
        }
        // An empty value is treated like a missing label and returns "fail", the sentinel that
        // onCreateDialog checks for.
        if (!GA.equalsIgnoreCase("")) {
            return GA;
        }
        return "fail";
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unless the dialog was opened with isOutsideSplash, closing it also finishes the host
        // activity; getActivity may be null once the fragment is detached.
        if (!isOutsideSplash) {
            if(getActivity() != null) {
                getActivity().finish();
            }
        }

        super.onDismiss(dialog);
    }
    /**
     * Uses reflection to overwrite two private color fields of TextInputLayout, each with a
     * single-entry ColorStateList that applies one color in every state.
     */
    public static void setInputTextLayoutColor(TextInputLayout textInputLayout, @ColorInt int normal, @ColorInt int focus) {
        // If a field is missing or cannot be set, the exception is printed and the method returns;
        // mDefaultTextColor may already have changed when the second lookup fails.
        try {
            Field mDefaultTextColor = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
            mDefaultTextColor.setAccessible(true);
            mDefaultTextColor.set(textInputLayout, new ColorStateList(new int[][]{{0}}, new int[]{normal}));
            Field mFocusedTextColor = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
            mFocusedTextColor.setAccessible(true);
            mFocusedTextColor.set(textInputLayout, new ColorStateList(new int[][]{{0}}, new int[]{focus}));

        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
