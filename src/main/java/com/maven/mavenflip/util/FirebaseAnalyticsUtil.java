/*
 * Static helpers around Firebase Analytics: addScreen reports the current screen name for an
 * activity, addEntry logs a custom event whose name and parameters are normalised to underscores,
 * and useFirebaseAnalytics reads a boolean resource flag.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.maven.mavenflip.R;

public class FirebaseAnalyticsUtil {

    public static void addScreen(Activity act, String categoria) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(act);
        firebaseAnalytics.setCurrentScreen(act, categoria, null);
    }

    public static void addEntry(Context act, String categoria, String label, String action){
        try{
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(act);

            Bundle params = new Bundle();
            // Example: label "Top - News" loses the dash to give "Top  News", the double space
            // collapses to "Top News", and the last step yields "Top_News".
            String labelDiretiva = label.replaceAll("-", "").replaceAll("  ", " ").replaceAll(" ", "_");
            String categoriaDiretiva = categoria.replaceAll(" ", "_");
            String actionDiretiva = null;
            if (action != null)
                actionDiretiva = action.replaceAll(" ", "_");

            params.putString("label", labelDiretiva);
            params.putString("action", actionDiretiva);
            firebaseAnalytics.logEvent(categoriaDiretiva, params);
            Log.d("FIREBASE_ANALYTICS", categoriaDiretiva + " - Label " + labelDiretiva);
        }
        catch (Exception e){
            String m = e.getMessage();
            Log.e("FIREBASE_ANALYTICS_ERRO", m);
        }
    }

    public static boolean useFirebaseAnalytics(Context act){
        return act.getResources().getBoolean(R.bool.useFirebaseAnalytics);
    }
}
