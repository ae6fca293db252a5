/*
 * A OneSignal extender that decides for each incoming push whether it is shown, based on the app
 * config's receive-notifications flag.
 */
package com.maven.mavenflip.util;

import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class NotificationExtender extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        try {
            MavenFlipApp application = (MavenFlipApp) getApplicationContext();
            // Returning true keeps OneSignal from displaying the notification
            return !application.getConfig().isReceiveNotifications();
        } catch (Exception e) {
            // Any failure, including the cast to MavenFlipApp, is logged and falls through to
            // false, so the notification is shown.
            Log.e("maven push", "erro onesignal " + e.getMessage(), e);
        }

        return false;
    }
}
