/*
 * The helpers read the device's identity and screen class from the platform on every call and
 * cache nothing.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

/**
 * The device's id, name and size class.
 */
public class DeviceUtil {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. With maker "Acme", model "Acme X1" stays "Acme X1", while
        // model "X1" becomes "Acme X1".
        if (model.startsWith(manufacturer))
            return model;
        return manufacturer + " " + model;
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        // The mask leaves only the size bits, so both the large and extra-large values pass the
        // comparison.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
