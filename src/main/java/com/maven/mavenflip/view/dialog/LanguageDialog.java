/*
 * Shows a titled list of language names. Picking one reads the locale code at the same index of a
 * parallel array, sets it as the app's default locale, and, when the host is a
 * MavenFlipBaseActivity, asks it to save the language.
 */
package com.maven.mavenflip.view.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

import java.util.Locale;

public class LanguageDialog extends DialogFragment {

	private EditText textUser, textPassword;

	private Context context;

	public LanguageDialog() {

	}

	/**
	 * A context given here is kept. When it is null, for example after the no-argument
	 * constructor, onCreateDialog falls back to the hosting activity.
	 */
	@SuppressLint("ValidFragment")
	public LanguageDialog(Context context) {
		this.context = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (context == null) {
			context = getActivity();
		}

		builder.setTitle(R.string.language_title).setItems(R.array.language_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// locale_array must line up index by index with language_array, because which
				// indexes both arrays.
				String[] locales = getResources().getStringArray(R.array.locale_array);
				String language = locales[which];
				// A code such as "pt-BR" splits into language "pt" and country "BR". A code
				// without a dash builds a locale from the language alone.
				String[] se = language.split("-");

				if (se.length > 1) {
					language = se[0];
					String country = se[1];
					((MavenFlipApp) context.getApplicationContext()).setDefaultLocale(context, new Locale(language, country));
				} else {
					((MavenFlipApp) context.getApplicationContext()).setDefaultLocale(context, new Locale(locales[which]));

				}

				// For codes with a dash, only the part before the dash is saved, so the country is
				// not passed to saveLanguage.
				if (context instanceof MavenFlipBaseActivity) {
					((MavenFlipBaseActivity) context).saveLanguage(language);

				}

			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}

}
