/*
 * Handles C2DM broadcasts: registration results are only logged, while a received message becomes
 * a system notification whose tap opens SplashActivity. handleMessage checks the user setting and
 * the required cd extra. It then reads the push extras and, on Lollipop and later, may download an
 * image to show as a big picture. It builds the notification with sound, vibration, lights and, on
 * Android O and later, the app's channel, and attaches the extras to the launch intent. Before
 * posting, it sets two app-wide push markers. A static wake lock shared by all instances is
 * created and acquired in runIntentInService.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyC2dmReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance and created only once.
     */
    private static PowerManager.WakeLock mWakeLock;
    private static final String WAKELOCK_KEY = "C2DM_FAX";
    /**
     * Overwritten on each broadcast; the handlers get the context as a parameter instead.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("maven c2d","onReceive "+intent);
        this.context = context;
        // Only the REGISTRATION and RECEIVE actions set RESULT_OK; any other action is only
        // logged.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
            setResultCode(Activity.RESULT_OK);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            handleMessage(context, intent);
            setResultCode(Activity.RESULT_OK);
        }else{
            Log.d("maven c2d","Recebeu action indevido "+intent.getAction());
        }
    }

    private void handleRegistration(final Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        // An error extra takes priority over "unregistered". Each known error code is logged by
        // name, while an unknown code gets only the generic failure line.
        if (intent.getStringExtra("error") != null) {
            Log.d("c2d maven","maven registration failed");
            String error = intent.getStringExtra("error");
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                Log.d("c2dm maven", "SERVICE_NOT_AVAILABLE");
            } else if ("ACCOUNT_MISSING".equals(error)) {
                Log.d("c2dm maven", "ACCOUNT_MISSING");
            } else if ("AUTHENTICATION_FAILED".equals(error)) {
                Log.d("c2dm maven", "AUTHENTICATION_FAILED");
            } else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
                Log.d("c2dm maven", "TOO_MANY_REGISTRATIONS");
            } else if ("INVALID_SENDER".equals(error)) {
                Log.d("c2dm maven", "INVALID_SENDER");
            } else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
                Log.d("c2dm maven", "PHONE_REGISTRATION_ERROR");
            }
        } else if (intent.getStringExtra("unregistered") != null) {
            Log.d("c2dm maven", "unregistered");
        }
    }

    private void handleMessage(Context context, Intent intent) {
        String message, json_info = null;
        boolean ativado=true;

        try {
        // When the user has turned notifications off, the method returns before reading any extra.
        ativado=((MavenFlipApp)context.getApplicationContext()).getConfig().isReceiveNotifications();
            if (!ativado)
            return;

        // A push without a non-empty cd is dropped with no notification.
        if(intent.getExtras().getString("cd")==null || intent.getExtras().getString("cd").isEmpty())
            return;

        String title = intent.getExtras().getString("title");
        if (title == null || title.isEmpty())
            title = context.getResources().getString(R.string.app_name);

        message = intent.getExtras().getString("message");
        json_info = intent.getExtras().getString("json_info");
        String ed = intent.getExtras().getString("ed");
        String cd = intent.getExtras().getString("cd");
        String media = intent.getExtras().getString("media");
        String url = intent.getExtras().getString("url");

        NotificationCompat.BigPictureStyle bigPictureStyle = null;
        // The big picture is tried only on Lollipop or later, and only when a non-empty media URL
        // came with the push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && media != null && !media.isEmpty()) {
            NotificationCompat.BigPictureStyle bpStyle = new NotificationCompat.BigPictureStyle();
            bpStyle.setSummaryText(message);
            bpStyle.setBigContentTitle(title);
            try {
                // Downloads the image and keeps only its upper half
                AsyncTask<String, Void, Bitmap> taskDownload = new AsyncTask<String, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap bitmap = null;
                        if (params.length > 0) {
                            try {
                                // If decoding returns null, the crop on the next line throws and
                                // the catch returns null.
                                bitmap = BitmapFactory.decodeStream((InputStream) new URL(params[0]).getContent());
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 2);
                            } catch (Exception e) {
                                Log.e("erro", e.getMessage(), e);
                                return null;
                            }
                        }
                        return bitmap;
                    }
                };
                // the receiver runs on the main thread: the picture is waited for 5 s at most
                Bitmap result = taskDownload.execute(media).get(5, TimeUnit.SECONDS);
                if (result != null) {
                    bpStyle.bigPicture(result);
                }
                // The style is kept even when no bitmap came back, as long as nothing threw.
                bigPictureStyle = bpStyle;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        int icon = getNotificationIcon(builder);
        builder.setSmallIcon(icon);
        if (bigPictureStyle != null) {
            // A builder keeps one style, so the big picture style set next is the one used.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setStyle(bigPictureStyle);
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        builder.setSound(RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
        // The pattern waits 1000 ms, then vibrates for 1000 ms.
        builder.setVibrate(new long[]{1000, 1000});
        // The LED shows yellow, on for 3000 ms and off for 3000 ms.
        builder.setLights(Color.YELLOW, 3000, 3000);

        // The millisecond clock truncated to int serves as the PendingIntent request code, so each
        // push gets its own PendingIntent.
        int notificationId = (int) System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = MavenFlipApp.getChannel();
            builder.setChannelId(channel.getId());
            // Registering an existing channel id again does not create a second channel.
            notificationManager.createNotificationChannel(channel);
        }
        final Intent myIntent;
        myIntent = new Intent(context.getApplicationContext(), SplashActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP //if set, and the activity being launched is already running in the current task,
                // then instead of launching a new instance of that activity, all of the other activities on top of it
                // will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent.
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
//if set, the activity will not be launched if it is already
                // running at the top of the history stack.
        );

        Log.d("maven c2d","PUSH TESTE1 - "+url);

            try {
                // cd is attached only when an edition came with the push.
                if(ed!=null && !ed.isEmpty()) {
                    myIntent.putExtra("ed", ed);
                    if(cd!=null)
                    myIntent.putExtra("cd", cd);
                }
            } catch (Exception e) {
                Log.d("maven",e.getMessage(),e);
                e.printStackTrace(System.out);
            }

        if(message!=null && !message.isEmpty()){
            myIntent.putExtra("message", message);
        }
            if(url!=null && !url.isEmpty()) {
                try {
                    myIntent.putExtra("url", url);
                } catch (Exception e) {
                    Log.d("maven","PUSH TESTE3"+ e.getMessage());
                    Log.d("maven",e.getMessage(),e);
                    e.printStackTrace(System.out);
                }
            }
            ((MavenFlipApp)context.getApplicationContext()).openFromPush="yes";
            MavenFlipApp.OPENAPPFROMPUSH=true;
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, and
            // FLAG_IMMUTABLE keeps others from altering them.
            builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), notificationId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            Notification notification = builder.build();


            // A fixed id means each new push replaces the one already shown.
            int idnotification = 23456;

        notificationManager.notify(idnotification, notification);
        } catch (Exception e) {
            Log.e("maven c2d", "erro no push", e);
            e.printStackTrace(System.out);
        }
    }

    /**
     * Both branches return the same icon; on Lollipop and later the accent color is also set to
     * transparent.
     */
    private int getNotificationIcon(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.TRANSPARENT);
            return R.drawable.ic_notification;
        }
        return R.drawable.ic_notification;
    }

    private int getLauncherNotificationIcon(NotificationCompat.Builder builder) {
        return R.drawable.ic_launcher;
    }

    /**
     * Lazily creates one partial wake lock, keeping the CPU on with the screen off, and acquires
     * it on each call without a timeout.
     */
    static void runIntentInService(Context context, Intent intent) {
        if (mWakeLock == null) {
            Log.d("maven c2d","wake lock null");
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        mWakeLock.acquire();
    }

    /**
     * Returns true if any task reported by getRunningTasks has SplashActivity as its base
     * activity; since Android 5.0 that call lists only the caller's own tasks.
     */
    protected boolean isAppRunning(Context context) {
        String activity = SplashActivity.class.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo info : taskInfo) {
            if (activity.equals(info.baseActivity.getClassName()))
                return true;
        }
        return false;
    }
}
