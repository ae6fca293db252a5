package co.mobiwise.fastgcm;

import android.os.Bundle;

/**
 * Receives what GCMManager learns from GCM: the device's registration id, the downstream
 * messages, and the lack of Google Play services.
 */
public interface GCMListener {
    void onDeviceRegisted(String aRegistrationId);

    void onMessage(String message, Bundle msgExtras);

    void onPlayServiceError();
}
