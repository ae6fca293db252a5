package com.maven.mavenflip.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.util.LoginUtil;
import com.maven.mavenflip.util.Mask;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

/**
 * Log-in by CPF (or CNPJ) number alone (R.bool.loginByCPF), through the login web service.
 */
public class LoginDialogCPF extends DialogFragment implements View.OnClickListener {

	private EditText mEditCpf;
	private Button mLogin;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_login_cpf, null);
		mEditCpf = (EditText) view.findViewById(R.id.editCpf);
		mLogin = (Button) view.findViewById(R.id.login);

		// the mask turns to the CNPJ pattern once the text outgrows a CPF
		mEditCpf.addTextChangedListener(Mask.insert("###.###.###-##", "##.###.###/####-##", mEditCpf));
		mLogin.setOnClickListener(this);

		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onClick(View v) {
		String cpf = mEditCpf.getText().toString();
		// only a whole CPF (14 masked characters) or CNPJ (18) is sent
		if (cpf.length() != 14 && cpf.length() != 18) {
			mEditCpf.setError(getString(R.string.cpf_invalid));
			return;
		}
		new loginASync((MavenFlipBaseActivity) getActivity(), Mask.unmask(cpf)).execute();
	}

	private class loginASync extends AsyncTask<String, Void, Boolean> {

		ProgressDialog progressDialog;
		MavenFlipBaseActivity activity;
		LoginUtil util;

		public loginASync(MavenFlipBaseActivity activity, String cpf) {
			this.activity = activity;
			util = new LoginUtil(activity, (MavenFlipApp) activity.getApplicationContext());
			util.setUser(cpf);
			util.setPassword("");
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.processing);
			progressDialog.setMessage(activity.getResources().getString(R.string.pleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return util.login(false, params);
		}

		@Override
		protected void onPostExecute(Boolean hasLogin) {
			progressDialog.dismiss();
			activity.Login(hasLogin, util.getUser(), util.getPassword(), util.getEmail(), util.getUserLogin(), false);
			if (hasLogin) {
				dismissAllowingStateLoss();
			}
		}
	}
}
