/*
 * Keeps one process-wide manager with a single listener slot. registerListener checks Google Play
 * services, listens for the local "registration_completed" broadcast and starts
 * RegistrationService. The receiver then passes the token stored in default shared preferences to
 * the listener.
 */
package co.mobiwise.fastgcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Keeps the app's one GCM listener: registers the device through RegistrationService and hands
 * the listener its token and the messages that GCMListenerService receives.
 */
public class GCMManager {
    private static GCMManager instance;
    private final Context context;
    private GCMListener listener;

    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Reads the token when the broadcast arrives, so it gets whatever is stored under
            // "token" at that moment, or null if nothing is.
            if (listener != null)
                listener.onDeviceRegisted(PreferenceManager.getDefaultSharedPreferences(context).getString("token", null));
        }
    };

    private GCMManager(Context context) {
        this.context = context;
    }

    public static synchronized GCMManager getInstance(Context context) {
        if (instance == null)
            instance = new GCMManager(context.getApplicationContext());
        return instance;
    }

    public void registerListener(GCMListener listener) {
        this.listener = listener;
        // Without Play services the listener is told at once, and neither the receiver nor the
        // service is started.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            listener.onPlayServiceError();
            return;
        }
        // Registered before the service is started, so the receiver is already in place when the
        // completion broadcast arrives.
        LocalBroadcastManager.getInstance(context).registerReceiver(registrationReceiver, new IntentFilter("registration_completed"));
        context.startService(new Intent(context, RegistrationService.class));
    }

    public void unRegisterListener() {
        listener = null;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(registrationReceiver);
    }

    public void onMessage(String from, Bundle data) {
        // With no listener set, the message is dropped.
        if (listener != null)
            listener.onMessage(from, data);
    }
}
