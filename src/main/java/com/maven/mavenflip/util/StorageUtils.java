package com.maven.mavenflip.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.maven.mavenflip.MavenFlipApp;

/**
 * Free internal storage, and the user's stored credentials.
 */
public class StorageUtils {

    /**
     * Bytes free on the internal storage, where editions are downloaded.
     */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * Keeps the logged user as the login screens of the classic reader do (config USER and PASSWORD).
     */
    public static void saveUser(Context context, String user, String password) {
        MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
        app.getDatasourceWrite().setConfig("USER", user);
        app.getDatasourceWrite().setConfig("PASSWORD", password);
    }
}
