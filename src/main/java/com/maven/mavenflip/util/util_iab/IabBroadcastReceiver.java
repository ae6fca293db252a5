/*
 * Forwards each broadcast it receives, whatever its action or extras, to the single listener given
 * at construction.
 */
package com.maven.mavenflip.util.util_iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * Callback for each received broadcast; it gets no intent data.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes the receiver ignore broadcasts.
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
