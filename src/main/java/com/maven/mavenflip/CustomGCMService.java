/*
 * GCM listener service that logs each incoming message's sender and data, then passes it on to the
 * library's default handling.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.util.Log;

import co.mobiwise.fastgcm.GCMListenerService;

public class CustomGCMService extends GCMListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("maven gcm c2d","received "+from+"/"+data);
        super.onMessageReceived(from, data);
    }

}
