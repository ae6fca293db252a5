/*
 * Receives Firebase Cloud Messaging callbacks: incoming intents are dropped unless the app config
 * allows notifications, and each received message becomes a system notification whose tap opens
 * SplashActivity with the message data. New tokens go to HandsUtil. sendBackEnd separately
 * compares a token with the REG_ID and DEVICE_ID values kept in the repository, forwarding it to
 * the app's backend sender and storing it only when it counts as new.
 */
package com.maven.mavenflip.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.SplashActivity;
import com.maven.mavenflip.db.Repository;

import java.util.Objects;

public class FirebaseService extends FirebaseMessagingService {

    @Override
    public void handleIntent(Intent intent) {
        // When receiving notifications is switched off in the app config, the intent never reaches
        // the base class, so no message callback runs for it.
        MavenFlipApp app = (MavenFlipApp)getApplicationContext();
        if (app.config.isReceiveNotifications())
            super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The tap starts the app as the launcher does (in the news variant the splash leads to
        // NewsActivity), with the message's data (cd, ed, link) as extras for SplashActivity.
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP removes any activities above an existing SplashActivity instance in the task
        // instead of stacking another one on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Log.d("onMessageReceived", "RECEBEU -------");
        if (remoteMessage.getData().size() > 0)
        {
            // The "link" key is also stored on the app object, for the screen that handles the push.
            for (String key: remoteMessage.getData().keySet()) {
                // Every data key is copied as a string extra, so the extras mirror the data
                // payload.
                intent.putExtra(key, remoteMessage.getData().get(key));
                if (Objects.equals(key, "link")) {
                    MavenFlipApp app = (MavenFlipApp) getApplicationContext();
                    app.openUrlFromPush = (String) remoteMessage.getData().get(key);
                    Log.d("onMessageReceived", "LINK=" + (String) remoteMessage.getData().get(key));
                }
            }
        }


        // Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one PendingIntent and
        // overwrites its extras with the newest message's data; Android 12 and later require a
        // mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A missing notification part or title gives an empty title, while the body may stay null.
        String title = notification != null && notification.getTitle() != null ? notification.getTitle() : "";
        String messageBody = notification != null ? notification.getBody() : null;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8+ drops a notification whose channel does not exist
        notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.app_name),
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 0 makes each new message replace the notification already shown instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(@NonNull String s) {
        // Runs when the messaging SDK issues a new token; the token goes to
        // HandsUtil.registerRemote along with the application context.
        HandsUtil.registerRemote(getApplicationContext(), s);
    }


    public void sendBackEnd(String token) {

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            String REG_ID;

            if (token != null) {
                REG_ID = token;
                MavenFlipApp appFlip = (MavenFlipApp) getApplicationContext();

                Repository ds = appFlip.getDatasourceReadonly();

                String REG_ID_BD = ds.getConfig("REG_ID");
                String DEVICE_ID_BD = ds.getConfig("DEVICE_ID");

                // The early return needs both a stored non-empty DEVICE_ID and a stored REG_ID
                // equal to the token: with DEVICE_ID "d1" and REG_ID "t1", token "t1" is skipped
                // while "t2" is sent; with no DEVICE_ID even "t1" is sent again.
                if (DEVICE_ID_BD != null && !DEVICE_ID_BD.isEmpty()) {
                    // se existe registro do device id no BD
                    if (REG_ID_BD != null && REG_ID_BD.equals(token)) {
                        // Ja existe o token enviado para webservice não faz nada
                        Log.d("maven gcm", "TOKEN ja existia " + token + " - " + DEVICE_ID_BD);
                        return;
                    }
                }

                Log.d("maven gcm", "Novo registro REG_ID " + REG_ID);
                appFlip.sendRegistrationIdToBackend(REG_ID);

                // Saved only after the send call returns, so an exception from the sender leaves
                // the old REG_ID in place and the next call tries again.
                ds.setConfig("REG_ID", REG_ID);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            Log.d("maven gcm", "ERRO RegistrationService onHandleIntent" + e.getMessage());
        }
    }
}
