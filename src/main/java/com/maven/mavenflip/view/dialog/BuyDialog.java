/*
 * Dialog that offers ways to get an issue: log in, buy, or subscribe, plus links to recover a
 * forgotten username or password. The three-argument constructor takes the host context, the issue
 * and the publication, and records the publication in App.actualPublish. onCreateDialog inflates
 * the layout and reads the recovery URLs from repository config and the subscribe URL from
 * resources. It hides controls whose URL is empty and picks the background by orientation and the
 * line color by theme. onClick routes each button. After a login, a failure reopens a new dialog
 * and a success is reported to the host activity.
 */
package com.maven.mavenflip.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.WebStoreActivity;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.EditTextMaven;
import com.maven.mavenflip.util.LoginUtil;
import com.maven.mavenflip.util.TextViewMaven;
import com.maven.mavenflip.view.activity.GenericWebActivity;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

public class BuyDialog extends DialogFragment implements View.OnClickListener {
	private Context context;
	/**
	 * Static, so every instance shares the last issue and publication given to the three-argument
	 * constructor; the no-argument constructor leaves them as they were.
	 */
	private static Issue issue;
	private static Publish publish;
	private ImageView mFundo;

	private Button mBtnBuy;
	private Button mBtnAssine;
	private View mLineView;

	private View mLLForgets;
	private EditTextMaven mEditLogin; 
	private EditTextMaven mEditPassword;
	private Button mLogin;

	private TextViewMaven mTxtForget;
	private TextViewMaven mTxtForgetPassword;
	private TextViewMaven mTxtForgetUserName;

	/**
	 * Set by the three-argument constructor, or in onCreateDialog when the context was still
	 * unset.
	 */
	private MavenFlipApp App; 

	private void findViews(View view){
		mFundo = (ImageView) view.findViewById(R.id.fundo);
		mEditLogin = (EditTextMaven) view.findViewById(R.id.editLogin);
		mEditPassword = (EditTextMaven) view.findViewById(R.id.editPassword);
		mLogin = (Button) view.findViewById(R.id.login);
		mLineView = (View) view.findViewById(R.id.lineView);
		mTxtForget = (TextViewMaven) view.findViewById(R.id.txtForget);
		mLLForgets = (View)view.findViewById(R.id.LLForgets);

		mTxtForgetPassword = (TextViewMaven) view.findViewById(R.id.txtForgetPassword);
		mTxtForgetUserName = (TextViewMaven) view.findViewById(R.id.txtForgetUserName);

		mBtnBuy = (Button) view.findViewById(R.id.btn_buy);
		mBtnAssine = (Button) view.findViewById(R.id.btn_assineby);


		mTxtForgetPassword.setOnClickListener(this);
		mTxtForgetUserName.setOnClickListener(this);

		mLogin.setOnClickListener(this);

		mBtnBuy.setOnClickListener(this);

		mBtnAssine.setOnClickListener(this);

	}
	@Override
	public void onClick(View v) {
		// The dialog closes at once; loginASync keeps its own context and uses the static issue
		// and publication to report or reopen.
		if(v == mLogin  ){
			(new loginASync(context,mEditLogin.getText().toString(), mEditPassword.getText().toString())).execute();
			dismiss();
		} else if (v == mBtnBuy ){
			// A non-empty store product URL sends the user to the web store; otherwise the
			// purchase goes through the host activity using the issue's database id.
			if(publish.getLojaProdutoUrl() != null && !publish.getLojaProdutoUrl().isEmpty()){
				startActivity(new Intent(getActivity(), WebStoreActivity.class));
			} else {
				// A host that is not a MavenFlipBaseActivity gets no purchase action, only the
				// dismiss below.
				if( context instanceof MavenFlipBaseActivity){
					((MavenFlipBaseActivity) context).openIssueBuy(issue.getDbId());
				}
			}
			dismiss();
		} else if ( v == mTxtForgetUserName){
			Intent i = new Intent(context,GenericWebActivity.class);
			i.putExtra("url", urlForgetUsername);
			context.startActivity(i);
		} else if( v == mTxtForgetPassword){
			Intent i = new Intent(context,GenericWebActivity.class);
			i.putExtra("url", forgetUrl);
			context.startActivity(i);
		} else if ( v== mBtnAssine){
			Intent i = new Intent(context,GenericWebActivity.class);
			i.putExtra("url", assineUrl );
			context.startActivity(i);
		}
	}

	public BuyDialog() {
		// Before the fragment is attached, getActivity returns null, so context stays null here
		// and onCreateDialog fills it in.
		this.context = getActivity();
	}

	@SuppressLint("ValidFragment")
	public BuyDialog(Context context, Issue issue, Publish publish) {
		this.context = context;
		App =  (MavenFlipApp) context.getApplicationContext();
		this.issue = issue;
		this.publish = publish;
		// Stores the publication in the application object so it can be reached outside this
		// dialog.
		App.actualPublish = publish;
	}

	private String urlForgetUsername;
	private String forgetUrl;
	private String assineUrl;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Covers instances made by the no-argument constructor, such as one the system recreates,
		// by taking the host activity as context.
		if( this.context == null ) {
			this.context = getActivity();
			App =  (MavenFlipApp) context.getApplicationContext();
		}


		if (this.context != null) {
			LayoutInflater i = LayoutInflater.from(this.context);
			final View view = i.inflate(R.layout.fragment_buy, null);
			findViews(view);
	
			urlForgetUsername = ((MavenFlipApp) getActivity()
					.getApplication()).getDatasourceReadonly().getConfig(
					"urlForgetUsername");
			forgetUrl = ((MavenFlipApp) getActivity().getApplication())
					.getDatasourceReadonly().getConfig("forgetUrl");
			// Both recovery URLs empty hides the whole row; if only one is empty, just its link
			// becomes INVISIBLE, so the other keeps its place.
			if (urlForgetUsername.isEmpty() && forgetUrl.isEmpty()) {
				mLLForgets.setVisibility(View.GONE);
			} else {
				if (urlForgetUsername.isEmpty()) {
					mTxtForgetUserName.setVisibility(View.INVISIBLE);
				} else if (forgetUrl.isEmpty()) {
					mTxtForgetPassword.setVisibility(View.INVISIBLE);
				}
			}
	
			assineUrl = getResources().getString(R.string.urlWebserviceAssine);
			// No subscribe URL in resources means the subscribe button is removed from the layout.
			if( assineUrl == null || assineUrl.isEmpty() ){
				mBtnAssine.setVisibility(View.GONE);
			}
	
	
			// Only landscape counts as wide, so portrait, square or undefined orientations all use
			// the portrait background.
			int orientation = getResources().getConfiguration().orientation;
			Configuration config = getResources().getConfiguration();
	
			boolean isWideScreen = (orientation == Configuration.ORIENTATION_LANDSCAPE);
			// Backgrounds are set only on API 16 and above; older versions keep the layout's own
			// image.
			if (Build.VERSION.SDK_INT > 15) {
				if (isWideScreen) {
					if (App.backgroundLand != null)
						((ImageView) view.findViewById(R.id.fundo))
								.setImageDrawable(App.backgroundLand);
				} else {
					if (App.background != null)
						((ImageView) view.findViewById(R.id.fundo))
								.setImageDrawable(App.background);
				}
			}
	
			// The separator line takes the theme color only when a theme is loaded and defines
			// one; otherwise the layout color stays.
			if (App != null && App.mavenTheme != null
					&& App.mavenTheme.hasColorLineColor()) {
	
				mLineView.setBackgroundColor(App.mavenTheme.getColorLineColor());
			}
	
			return new AlertDialog.Builder(getActivity()).setView(view).create();
		} else {
			// Without any context there is no view to inflate, so no dialog is returned.
			return null;
		}
	}

	/**
	 * Logs in off the UI thread through LoginUtil behind a blocking progress dialog, then acts on
	 * the result back on the UI thread.
	 */
	private class loginASync extends AsyncTask<String, Void, Boolean> {
		LoginUtil util;
		ProgressDialog progressDialog;
		Context context;

		public loginASync(Context ctx, String user, String password) {
			context = ctx;
			// LoginUtil gets the user and password before execute, which is called with no
			// parameters, so the background step needs no arguments.
			util = new LoginUtil(ctx, App);
			util.setPassword(password);
			util.setUser(user);
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(this.context);
			progressDialog.setTitle(R.string.processing);
			progressDialog.setMessage(BuyDialog.this.getResources().getString(R.string.pleaseWait));
			// Not cancelable and indeterminate, the progress dialog blocks input until
			// onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// arg0 is empty because execute() gets no parameters; false and the empty array go
			// straight to LoginUtil.login.
			return util.login(false, arg0);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog != null )
				progressDialog.dismiss();

			// A failed login reopens the dialog on the hosting activity.
			if( !result){
				DialogFragment b = new BuyDialog( context, issue, publish );
				b.show(((Activity) context).getFragmentManager(), "loginbuy");
			} else {
				// IssueDetailActivity is tested first so that, after the login call, it also
				// refreshes through update(); other MavenFlipBaseActivity hosts only get the
				// login.
				if( context instanceof IssueDetailActivity){
					((MavenFlipBaseActivity) context).Login(result, util.getUser(), util.getPassword(), util.getEmail(), util.getUserLogin(), false );
					((IssueDetailActivity) context).update();
				} else if(context instanceof MavenFlipBaseActivity ){
					((MavenFlipBaseActivity) context).Login(result, util.getUser(), util.getPassword(), util.getEmail(), util.getUserLogin(), false );
				}
			}
		}
	}

}
