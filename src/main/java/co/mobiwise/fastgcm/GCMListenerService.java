/*
 * Receives GCM push messages, logs sender and payload, and hands both to the GCMManager singleton
 * obtained from the application context.
 */
package co.mobiwise.fastgcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("maven c2d", "onMessageReceived - " + from + "-" + data);
        GCMManager.getInstance(getApplicationContext()).onMessage(from, data);
    }
}
