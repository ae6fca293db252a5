package com.maven.mavenflip.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;

/**
 * The auto-download alarm: marks the editions to keep as auto, drops the auto ones beyond that
 * number, downloads the missing ones, and sets the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AutoDownloadAlarm", "alarm");
        MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
        app.adjustAutoIssuesAfterChange();
        app.scheduleAutoDownloadAlarm();
    }
}
