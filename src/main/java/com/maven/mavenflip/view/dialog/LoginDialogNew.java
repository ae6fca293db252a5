/*
 * Shows a login dialog that offers username and password, Facebook and Google sign-in. Every path
 * ends in a loginASync task, which runs LoginUtil.login off the main thread and then reports the
 * outcome to the hosting MavenFlipBaseActivity. onCreateDialog inflates the layout, wires the
 * views through findViews, builds the Google API client and the Facebook callback, and hides
 * optional controls based on resources and config. On Facebook success, a Profile is resolved
 * first, waiting on a ProfileTracker if none is cached, and the email is then fetched with a Graph
 * request. Google results go to the host activity, so they are handled only if it calls
 * myActivityResult, and both social paths log in with the email and an empty password.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatEditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.material.textfield.TextInputLayout;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.util.EditTextMaven;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.LoginUtil;
import com.maven.mavenflip.util.TextViewMaven;
import com.maven.mavenflip.view.activity.GenericWebActivity;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.noticias.WebViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogNew extends DialogFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code passed by signIn, googlePlusLogin and resolveSignInError; myActivityResult
	 * ignores results carrying any other code.
	 */
	private static final int RC_GOOGLE_PLUS_SIGN_IN = 100;
	private GoogleApiClient mGoogleApiClient;
	private static ConnectionResult mConnectionResult;
	private static boolean mIntentInProgress;

	private ImageView mFundo;
	private Context context;
	private EditTextMaven textUser;
	private EditTextMaven textPassword;
	private LoginButton mBtnFacebook;
	private SignInButton mBtnGoogle;
	private Profile mFacebookUser;
	/**
	 * Username to prefill; findViews copies it into mEditLogin once and then clears it.
	 */
	private String currentUser = null;
	private MavenFlipApp App;
	private AppCompatEditText mEditLogin;
	private AppCompatEditText mEditPassword;
	private Button mLogin;
	private Button mCadastrar;
	private View mLineView;
	private String username;
	private String userId;
	private TextViewMaven mTxtForget;
	private View mLLForgets;
	private TextViewMaven mTxtForgetPassword;
	private TextViewMaven mTxtForgetUserName;
	private View privacyLink;
	/**
	 * forgetUrl and urlForgetUsername are read from config in onCreateDialog; an empty value hides
	 * its link, and onClick opens each in GenericWebActivity.
	 */
	private String forgetUrl;
	private String urlForgetUsername;

	public static boolean signedUser;

	private TextInputLayout tilEmail;
	private TextInputLayout tilPassword;

	private ProfileTracker mProfileTracker;
	private CallbackManager callbackManager;

	private GoogleSignInOptions gso;

	/**
	 * If context is still null when onCreateDialog runs, it is taken from the attached activity
	 * there, and App is set at the same time.
	 */
	public LoginDialogNew() {
		context = getActivity();
	}

	/**
	 * Both Context constructors set App from the application context; the second also stores a
	 * username to prefill.
	 */
	@SuppressLint("ValidFragment")
	public LoginDialogNew(Context context) {
		this.context = context;
		App = (MavenFlipApp) context.getApplicationContext();
	}

	@SuppressLint("ValidFragment")
	public LoginDialogNew(Context context, String user) {
		this.context = context;
		App = (MavenFlipApp) context.getApplicationContext();
		currentUser = user;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Covers the no-argument constructor path, where App would otherwise stay null even though
		// the background code and loginASync read it.
		if (context == null) {
			this.context = getActivity();
			App = (MavenFlipApp) context.getApplicationContext();
		}

		// With no activity attached, the method returns null instead of a dialog.
		if (context != null) {
			View layout = LayoutInflater.from(context).inflate(R.layout.fragment_login_new, null);
			findViews(layout);

			// The email requested here is what handleSignInResult later passes as the login user.
			GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestProfile()
					.requestId()
					.build();

			// Resource flags only hide the social buttons; they are still configured below whether
			// shown or not.
			if (!getActivity().getResources().getBoolean(R.bool.facebookLogin)) mBtnFacebook.setVisibility(View.GONE);
			if (!getActivity().getResources().getBoolean(R.bool.googleLogin)) mBtnGoogle.setVisibility(View.GONE);

			mGoogleApiClient = new GoogleApiClient.Builder(context)
					.addOnConnectionFailedListener(this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, options)
					.build();

			// The email permission matters because getFacebookEmail starts a login only when the
			// Graph response contains an email.
			mBtnFacebook.setReadPermissions(Arrays.asList("email", "public_profile"));
			// Routes the Facebook login activity result to this fragment's onActivityResult, which
			// hands it to callbackManager.
			mBtnFacebook.setFragment(this);
			callbackManager = CallbackManager.Factory.create();
			mBtnFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {

							Log.d("FACEBOOK", "login!");

							AccessToken.refreshCurrentAccessTokenAsync();

							// The profile may not be loaded yet right after login; the tracker's
							// first callback stops it so it fires once, stores the profile and
							// then fetches the email.
							if (Profile.getCurrentProfile() == null) {
								mProfileTracker = new ProfileTracker() {
									@Override
									protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
										mProfileTracker.stopTracking();
										mFacebookUser = currentProfile;
										getFacebookEmail(loginResult);
										Log.d("FACEBOOK", "get new profile !");
									}
								};
							} else {
								mFacebookUser = Profile.getCurrentProfile();
								getFacebookEmail(loginResult);
								Log.d("FACEBOOK", "get profile !");
							}
						}

						@Override
						public void onCancel() {
							// A cancelled login shows the same message as an error.
							Toast.makeText(getActivity(), "Erro ao conectar com facebook", Toast.LENGTH_LONG).show();
						}

						@Override
						public void onError(FacebookException exception) {
							Log.d("FACEBOOK", "login error!");
							Toast.makeText(getActivity(), "Erro ao conectar com facebook", Toast.LENGTH_LONG).show();
						}
					});

			// Orientation picks which app background drawable is applied below.
			int orientation = getResources().getConfiguration().orientation;
			getResources().getConfiguration();
			boolean mIsLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

			// Both config values are used with isEmpty, so they must be non-null here. If both are
			// empty the whole row is hidden; if only one is empty, just that link becomes
			// INVISIBLE, so the other keeps its position.
			urlForgetUsername = ((MavenFlipApp) getActivity().getApplication()).getDatasourceReadonly().getConfig("urlForgetUsername");
			forgetUrl = ((MavenFlipApp) getActivity().getApplication()).getDatasourceReadonly().getConfig("forgetUrl");
			if (urlForgetUsername.isEmpty() && forgetUrl.isEmpty()) {
				mLLForgets.setVisibility(View.GONE);
			} else if (urlForgetUsername.isEmpty()){
				mTxtForgetUserName.setVisibility(View.INVISIBLE);
			} else if (forgetUrl.isEmpty()){
				mTxtForgetPassword.setVisibility(View.INVISIBLE);
			}

			// The background is replaced only on API 16 and later, and only when the app holds a
			// drawable for the current orientation; otherwise the inflated image stays.
			if (Build.VERSION.SDK_INT > 15) {
				if (!mIsLandscape) {
					if (App.background != null) {
						mFundo = (ImageView) layout.findViewById(R.id.fundo);
						mFundo.setImageDrawable(App.background);
					}
				} else {
					if (App.backgroundLand != null) {
						mFundo = (ImageView) layout.findViewById(R.id.fundo);
						mFundo.setImageDrawable(App.backgroundLand);
					}
				}
			}

			tilEmail = (TextInputLayout) layout.findViewById(R.id.tilEmail);
			tilPassword = (TextInputLayout) layout.findViewById(R.id.tilPassword);

			mEditLogin = (AppCompatEditText) layout.findViewById(R.id.editLogin);
			mEditPassword = (AppCompatEditText) layout.findViewById(R.id.editPassword);

			// One colour is used for the normal hint, the focused hint and the typed text of both
			// fields.
			int color = getResources().getColor(R.color.login_edittext_color);

			LoginDialogNew.setInputTextLayoutColor(tilEmail, color, color);
			LoginDialogNew.setInputTextLayoutColor(tilPassword, color, color);

				mEditLogin.setTextColor(color);
				mEditPassword.setTextColor(color);

			MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();

			// When registration is not allowed, both the register button and its separator line
			// are hidden.
			if (!app.allowRegister) {
				mLineView.setVisibility(View.GONE);
				mCadastrar.setVisibility(View.GONE);
			}

			// Records the HITPAYWALL event each time the dialog is created.
			KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.HITPAYWALL,	app).registerEvent();

			// The dialog has no AlertDialog buttons; every action comes from view clicks handled
			// in onClick.
			return new AlertDialog.Builder(getActivity()).setView(layout).create();
		} else {
			return null;
		}
	}

	/**
	 * Requests the user's own Graph object with the listed fields but uses only the email. It
	 * starts a login with the email as user, an empty password and the facebook flag set. A null
	 * object or a response without an email ends silently, with no login and no message.
	 */
	public void getFacebookEmail (LoginResult loginResult){
		GraphRequest request = GraphRequest.newMeRequest(
				loginResult.getAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						if (object != null && object.has("email")) {
							try {
								String email = object.getString("email");
								loginASync Login = new loginASync(context, email, "", true, false);
								Login.execute();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Looks up the views, configures the Google button and registers this class as the click
	 * listener. The Facebook LoginButton is not registered, because it handles its own clicks
	 * through the callback set in onCreateDialog.
	 */
	private void findViews(View layout) {
		mFundo = (ImageView) layout.findViewById(R.id.fundo);
		mEditLogin = (AppCompatEditText) layout.findViewById(R.id.editLogin);
		mEditPassword = (AppCompatEditText) layout.findViewById(R.id.editPassword);
		mLogin = (Button) layout.findViewById(R.id.login);
		mLineView = (View) layout.findViewById(R.id.lineView);
		mTxtForget = (TextViewMaven) layout.findViewById(R.id.txtForget);
		mLLForgets = layout.findViewById(R.id.LLForgets);
		mTxtForgetPassword = (TextViewMaven) layout.findViewById(R.id.txtForgetPassword);
		mTxtForgetUserName = (TextViewMaven) layout.findViewById(R.id.txtForgetUserName);

		mCadastrar = (Button) layout.findViewById(R.id.register);
		mBtnGoogle = (SignInButton) layout.findViewById(R.id.sign_in_button);
		mBtnFacebook = (LoginButton) layout.findViewById(R.id.login_button);
		privacyLink = (View) layout.findViewById(R.id.loginPrivacyPolicyItem);

		// The Google button is given the Plus login scope and zero padding; its click is routed to
		// googlePlusLogin in onClick.
		mBtnGoogle.setSize(SignInButton.SIZE_STANDARD);
		mBtnGoogle.setScopes(new Scope[]{Plus.SCOPE_PLUS_LOGIN});
		mBtnGoogle.setPadding(0,0,0,0);

		mTxtForgetPassword.setOnClickListener(this);
		mTxtForgetUserName.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mCadastrar.setOnClickListener(this);
		mBtnGoogle.setOnClickListener(this);
		privacyLink.setOnClickListener(this);
		
		// The prefill is consumed once, so a later call to findViews on the same instance leaves
		// the field empty.
		if (currentUser != null) {
			mEditLogin.setText(currentUser);
			currentUser = null;
		}
	}

	private void signIn() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_GOOGLE_PLUS_SIGN_IN);
	}

	/**
	 * Hands results to the Facebook callback manager, which dispatches them to the callback
	 * registered in onCreateDialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches by comparing the clicked view with the stored fields; the first four branches
	 * return once matched.
	 */
	@Override
	public void onClick(View v) {

		if (v == mLogin) {
			String user = mEditLogin.getText().toString();
			String pass = mEditPassword.getText().toString();

			// Plain login sends the raw field text with both social flags off.
			loginASync Login = new loginASync(context, user, pass, false, false);
			Login.execute();
			return;
		}

		if (v == mCadastrar) {
			// A non-empty cadastroUrl opens registration in WebViewActivity; a null or empty one
			// falls back to RegisterDialog, shown over this dialog.
			String cadastroUrl = ((MavenFlipApp) context.getApplicationContext()).getDatasourceReadonly().getConfig("cadastroUrl");
			if(cadastroUrl != null && !cadastroUrl.isEmpty()){
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("url", cadastroUrl);
				startActivity(intent);
			}else{
				RegisterDialog register = new RegisterDialog(context);
				register.show(getFragmentManager(), "register");
			}
			return;
		}

		if (v == mTxtForgetUserName) {


			Intent it = new Intent(context, GenericWebActivity.class);
			it.putExtra("url", urlForgetUsername);

			context.startActivity(it);

			return;
		}

		if (v == mTxtForgetPassword) {

			Intent it = new Intent(context, GenericWebActivity.class);
			it.putExtra("url", forgetUrl);

			context.startActivity(it);

			return;
		}

		if (v == mBtnGoogle) {
			googlePlusLogin();
		}
		if (v == privacyLink) {
			Intent it = new Intent(context, GenericWebActivity.class);
			it.putExtra("url", getString(R.string.privacy_policy_url));

			context.startActivity(it);
		}

	}

	/**
	 * Starts sign-in from the host activity, so the result reaches the activity's onActivityResult
	 * rather than this fragment's, and it is processed only if the activity passes it to
	 * myActivityResult.
	 */
	public void googlePlusLogin() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		getActivity().startActivityForResult(signInIntent, RC_GOOGLE_PLUS_SIGN_IN);
	}

	/**
	 * Acts only when the client is connected: it signs out, printing any exception, and then
	 * closes the dialog; otherwise nothing happens and the dialog stays open.
	 */
	public void googlePlusLogout() {

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

			try {
				Auth.GoogleSignInApi.signOut(mGoogleApiClient);
			} catch (Exception e) {
				e.printStackTrace();
			}

			dismiss();
		}
	}

	/**
	 * Acts only when the stored connection result has a resolution; if sending the resolution
	 * intent fails, the flag is cleared and the client reconnects.
	 */
	private void resolveSignInError() {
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

	public void myActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_GOOGLE_PLUS_SIGN_IN) {
			handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
		}
	}

	/**
	 * A failed result does nothing. A successful one logs in with the account email, an empty
	 * password and the google flag set.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			GoogleSignInAccount account = result.getSignInAccount();
			account.getDisplayName();
			account.getId();
			account.getIdToken();
			account.getPhotoUrl();
			String email = account.getEmail();
			loginASync Login = new loginASync(context, email, "", false, true);
			Login.execute();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/* AsyncTask functions */

	private class forgetASync extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		Context context;
		String user;

		/**
		 * Stores the username to send; the URL is built from config inside the task, so execute
		 * needs no parameters.
		 */
		public forgetASync(Context context, String user) {
			this.context = context;
			this.user = user;
		}

		/**
		 * The progress dialog cannot be cancelled and is dismissed in onPostExecute.
		 */
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.processing);
			progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			try {

				// The query is username (URL-encoded as UTF-8), lang from the locale, then cd if
				// the cd resource is non-empty, else ep if that is non-empty. Example: user "a b",
				// language pt, empty cd and ep "x" give forgetUrl?username=a+b&lang=pt&ep=x. A
				// null user is written as the text null.
				String link = ((MavenFlipApp) getActivity().getApplication()).getDatasourceReadonly().getConfig("forgetUrl") + "?";

				Locale locale = getResources().getConfiguration().locale;

				String encodedUser = user == null ? null : URLEncoder.encode(user, "UTF-8");

				if (!getResources().getString(R.string.cd).equals("")) {
					link = link + "username=" + encodedUser + "&lang=" + locale.getLanguage() + "&cd=" + getResources().getString(R.string.cd);
				} else if(!getResources().getString(R.string.ep).equals("")) {
					link = link + "username=" + encodedUser + "&lang=" + locale.getLanguage() + "&ep=" + getResources().getString(R.string.ep);
				} else {
					link = link + "username=" + encodedUser + "&lang=" + locale.getLanguage();
				}

				URL url = new URL(link);
				URLConnection conn = url.openConnection();

				// Times out after 10 seconds reading or 15 seconds connecting; the resulting
				// exception is caught below and turned into an empty result.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.connect();

				InputStream stream = conn.getInputStream();

				String line;
				BufferedReader input = new BufferedReader(new InputStreamReader(stream));
				StringBuilder sb = new StringBuilder();
				try {

					// Each line gets a trailing newline. An IOException partway through keeps the
					// text read so far, and the stream is closed either way.
					while ((line = input.readLine()) != null) {
						sb.append(line + "\n");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				String result = sb.toString();
				System.out.println("RETORNO DA SENHA: " + result);
				return result;
			} catch (Exception ex) {
				try {
					ex.printStackTrace();
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}

				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Shows the raw server response as the message; the OK button only closes the alert.
			new AlertDialog.Builder(context).setTitle(R.string.processing).setMessage(result).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
		}
	}

	/**
	 * Runs one login attempt through a LoginUtil set up in the constructor. The facebook and
	 * google flags select the social path; callers pass the email as user with an empty password
	 * for those.
	 */
	private class loginASync extends AsyncTask<String, Void, Boolean> {

		ProgressDialog progressDialog;
		Context context;
		LoginUtil util;

		public loginASync(Context context, String user, String password, boolean facebook, boolean google) {
			this.context = context;
			// Reads the outer App, so App must already be set when the task is built.
			util =	new LoginUtil(context, App);
			util.setPassword(password);
			util.setUser(user);
			util.setFacebook(facebook);
			util.setGoogle(google);

		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.processing);
			progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Every caller shown calls execute() with no arguments, so params is an empty array
			// here.
			return util.login(false, params);
		}

		@Override
		protected void onPostExecute(Boolean hasLogin) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// On success, the provider flag of the social path used is set and the other is
			// cleared, while a plain login leaves both as they were. A failed Facebook attempt
			// logs out of the Facebook SDK.
			if (hasLogin) {
				if (util.isFacebook()) {
					App.facebookLogin = true;
					App.googleLogin = false;
				} else if (util.isGoogle()) {
					App.googleLogin = true;
					App.facebookLogin = false;
				}
			} else {
				if (util.isFacebook()) {
					LoginManager.getInstance().logOut();
				}
			}

			// An IssueDetailActivity host gets Login and then update; any other
			// MavenFlipBaseActivity gets Login only; any other context is not told the outcome.
			if(context instanceof IssueDetailActivity) {
				((MavenFlipBaseActivity)context).Login(hasLogin, util.getUser(), util.getPassword(), util.getEmail(), util.getUserLogin(), false);
				((IssueDetailActivity)context).update();
			} else if(context instanceof MavenFlipBaseActivity) {
				((MavenFlipBaseActivity)context).Login(hasLogin, util.getUser(), util.getPassword(), util.getEmail(), util.getUserLogin(), false);
			}
			// The dialog closes whether or not login succeeded.
			dismiss();
		}
	}

	/* END AsyncTask functions */

	// Sets the hint colours through the private colour fields of TextInputLayout.
	public static void setInputTextLayoutColor(TextInputLayout textInputLayout, @ColorInt int color, @ColorInt int focusedColor)
	{
		try
		{
			{
				// Writes the private colour fields by reflection, each with a single-colour
				// ColorStateList. If a field lookup fails, the exception is printed and the
				// colours keep their defaults; a failure on the first field also skips the second.
				Field mDefaultTextColor = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
				mDefaultTextColor.setAccessible(true);
				mDefaultTextColor.set(textInputLayout, new ColorStateList(new int[][] {{0}}, new int[] {color}));
			}
			{
				Field mDefaultTextColor = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
				mDefaultTextColor.setAccessible(true);
				mDefaultTextColor.set(textInputLayout, new ColorStateList(new int[][] {{0}}, new int[] {focusedColor}));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
