// Stand-in for EasyRatingDialog: counts the starts and, once there are enough of them over enough days,
// asks once whether to rate the app in the store.
package com.github.fernandodev.easyratingdialog.library;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class EasyRatingDialog {

    private static final int STARTS_BEFORE_ASKING = 5;
    private static final long DAYS_BEFORE_ASKING = 3;

    private final Context context;
    private final SharedPreferences prefs;

    public EasyRatingDialog(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("easy_rating_dialog", Context.MODE_PRIVATE);
    }

    public void onStart() {
        prefs.edit()
                .putInt("starts", prefs.getInt("starts", 0) + 1)
                .putLong("first_start", prefs.getLong("first_start", System.currentTimeMillis()))
                .apply();
    }

    public void showIfNeeded() {
        long days = (System.currentTimeMillis() - prefs.getLong("first_start", System.currentTimeMillis())) / 86400000L;
        if (prefs.getBoolean("asked", false) || prefs.getInt("starts", 0) < STARTS_BEFORE_ASKING || days < DAYS_BEFORE_ASKING) {
            return;
        }
        prefs.edit().putBoolean("asked", true).apply();
        new AlertDialog.Builder(context)
                .setMessage("Enjoying the app? Rate it in the store.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateNow();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Opens the app's page in the store app, or on the store's web site when there is no store app. */
    public void rateNow() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
