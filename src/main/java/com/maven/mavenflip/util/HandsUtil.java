package com.maven.mavenflip.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

/**
 * The device's location service (asked with request code 9001) and the push token's
 * registration with the backend.
 */
public class HandsUtil {
    public static final int REQUEST_LOCATION = 9001;

    /** Starts the GPS of an app that uses it, asking for the permission first if needed. */
    public static void startGPSService(Activity activity) {
        MavenFlipApp app = (MavenFlipApp) activity.getApplicationContext();
        if (!app.hasGps())
            return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            app.startGPSsmart();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    public static void onRequestPermissionResult(Activity activity, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ((MavenFlipApp) activity.getApplicationContext()).startGPSsmart();
    }

    /**
     * Keeps a new push token as REG_ID and sends it to the backend; a token already sent for this
     * device is not sent again.
     */
    public static void registerRemote(Context context, String token) {
        if (token == null)
            return;
        MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
        Repository datasource = app.getDatasourceWrite();
        if (token.equals(datasource.getConfig("REG_ID")) && !datasource.getConfig("DEVICE_ID").isEmpty())
            return;
        datasource.setConfig("REG_ID", token);
        app.sendRegistrationIdToBackend(token);
    }
}
