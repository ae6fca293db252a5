/*
 * Collects a name, email and password. It posts them as a form to the register URL held in the
 * app's stored config, on a background AsyncTask, while a progress dialog blocks the screen. A
 * reply of "1" or "true" closes this dialog and opens the login dialog with the email filled in.
 * Any other reply, or an empty one after a failure, is shown in an alert.
 */
package com.maven.mavenflip.view.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Creates an account at the client's register service (config "registerUrl"). On success the
 * login opens with the new user filled in; otherwise the service's answer is shown.
 */
public class RegisterDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * This context is used for inflating, toasts, dialogs and resources, and the background task
	 * reaches the application object through it.
	 */
	private Context context;
	private EditText mEditName;
	private EditText mEditEmail;
	private EditText mEditPassword;
	private Button mRegister;

	public RegisterDialog() {
		context = getActivity();
	}

	@SuppressLint("ValidFragment")
	public RegisterDialog(Context context) {
		this.context = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When no context was passed in, the attached activity is used.
		if (context == null) {
			context = getActivity();
		}
		View layout = LayoutInflater.from(context).inflate(R.layout.fragment_register, null);
		mEditName = (EditText) layout.findViewById(R.id.editName);
		mEditEmail = (EditText) layout.findViewById(R.id.editEmail);
		mEditPassword = (EditText) layout.findViewById(R.id.editPassword);
		mRegister = (Button) layout.findViewById(R.id.register);
		mRegister.setOnClickListener(this);

		return new AlertDialog.Builder(context).setView(layout).create();
	}

	@Override
	public void onClick(View v) {
		// Name and email are trimmed but the password is not, so spaces in a password are sent as
		// typed.
		String name = mEditName.getText().toString().trim();
		String email = mEditEmail.getText().toString().trim();
		String password = mEditPassword.getText().toString();

		if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
			Toast.makeText(context, R.string.register_fields, Toast.LENGTH_LONG).show();
			return;
		}
		// The non-cancelable progress dialog shown in onPreExecute covers the screen until the
		// reply arrives.
		new registerASync(name, email, password).execute();
	}

	/**
	 * The AsyncTask parameters are unused, and the inputs travel in these fields instead.
	 */
	private class registerASync extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		String name, email, password;

		public registerASync(String name, String email, String password) {
			this.name = name;
			this.email = email;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.processing);
			progressDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The register URL is read from the stored config on each attempt.
				String link = ((MavenFlipApp) context.getApplicationContext()).getDatasourceReadonly().getConfig("registerUrl");
				// posted as a form, so the password stays out of the address
				String form = "name=" + URLEncoder.encode(name, "UTF-8")
						+ "&email=" + URLEncoder.encode(email, "UTF-8")
						+ "&password=" + URLEncoder.encode(password, "UTF-8")
						+ "&cd=" + context.getResources().getString(R.string.cd)
						+ "&ep=" + context.getResources().getString(R.string.ep);

				// The cd and ep values come from resources and are appended without encoding.
				URLConnection conn = new URL(link).openConnection();
				// Reads time out after 10 seconds and connecting times out after 15.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				// Enabling output makes an HTTP connection send a POST with the form as its body.
				conn.setDoOutput(true);
				OutputStream output = conn.getOutputStream();
				output.write(form.getBytes("UTF-8"));
				output.close();

				StringBuilder sb = new StringBuilder();
				// Lines are read in the platform's default charset and joined with newlines. The
				// trim below removes the last newline, so a reply of "1" compares equal.
				BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				try {
					String line;
					while ((line = input.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					input.close();
				}
				return sb.toString().trim();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, such as a bad URL, a timeout, or an error status thrown by
				// getInputStream, yields "". onPostExecute shows that as the connection error
				// message.
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();

			// the service answers "1"/"true" for a new account, as the login service does
			if (result.equals("1") || result.equalsIgnoreCase("true")) {
				// The manager is null once the dialog has been detached, and then nothing more
				// happens after the progress dialog closes.
				FragmentManager fragmentManager = getFragmentManager();
				if (fragmentManager == null) {
					return;
				}
				dismiss();
				// The new email is handed to the login dialog so the reader only has to type the
				// password.
				new LoginDialogNew(context, email).show(fragmentManager, "login");
			} else {
				new AlertDialog.Builder(context).setTitle(R.string.processing)
						.setMessage(result.isEmpty() ? context.getString(R.string.errorConexao) : result)
						.setPositiveButton(R.string.ok, null).show();
			}
		}
	}
}
