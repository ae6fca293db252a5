package com.maven.mavenflip.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.util.Mask;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.mavenflip.viewmodel.SecurityViewModel;

/**
 * Log-in by CPF (or CNPJ) number alone (R.bool.loginByCPF), through the same login as the CPF
 * screen of the ND layout.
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
		String typed = mEditCpf.getText().toString();
		// only a whole CPF (14 masked characters) or CNPJ (18) is sent
		if (typed.length() != 14 && typed.length() != 18) {
			mEditCpf.setError(getString(R.string.cpf_invalid));
			return;
		}
		final String cpf = Mask.unmask(typed);
		final MavenFlipBaseActivity activity = (MavenFlipBaseActivity) getActivity();
		SecurityViewModel viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication())
				.create(SecurityViewModel.class);
		mLogin.setEnabled(false);
		viewModel.login(cpf, "", null).observe(this, user -> {
			mLogin.setEnabled(true);
			activity.Login(user != null, cpf, "", "", new LoginUser(), false);
			if (user != null) {
				dismissAllowingStateLoss();
			}
		});
	}
}
