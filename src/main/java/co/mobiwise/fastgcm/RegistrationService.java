/*
 * Fetches a GCM registration token for the configured sender ID, records it in default shared
 * preferences, and sends it to the backend only when the app's stored configuration shows it is
 * new. The app's writable repository holds REG_ID and DEVICE_ID, which decide whether to send, and
 * REG_ID is updated after sending. Any exception on the way sets has_token to false. Whatever the
 * outcome, a local registration_completed broadcast tells listeners in the app that the attempt
 * has finished.
 */
package co.mobiwise.fastgcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import br.com.csergipe.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

public class RegistrationService extends IntentService {
    private static final String tag = "RegistrationService.class.getSimpleName()";

    public RegistrationService() {
        super(tag);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = null;
        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Log.d("maven gcm", "RegistrationService onHandleIntent");
            InstanceID instanceID = InstanceID.getInstance(this);
            Log.d("maven gcm", "RegistrationService onHandleIntent " + instanceID);
            String s = getString(R.string.gcm_defaultSenderId);
            Log.d("maven gcm", "RegistrationService sender " + s);
            // getToken is a blocking network call, which is allowed here because IntentService
            // runs onHandleIntent on a worker thread; if it throws, control jumps to the catch
            // block.
            String token = instanceID.getToken(s,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.d("maven gcm", "RegistrationService token " + token + " - " + intent);
            // has_token is set true before the null check, so it stays true even when getToken
            // returns null.
            sharedPreferences.edit().putBoolean("has_token", true).apply();
            sharedPreferences.edit().putString("token", token).apply();
            if (token != null){
                // If the application object is not a MavenFlipApp, this cast throws and the catch
                // block sets has_token to false.
                MavenFlipApp application                                = (MavenFlipApp)getApplicationContext();
                Repository defaultRepository = application.getDatasourceWrite();
                String regId                 = defaultRepository.getConfig("REG_ID");

                String token0                = defaultRepository.getConfig("DEVICE_ID");

                // Sends when DEVICE_ID is missing or empty, or REG_ID is missing or differs from
                // the new token; for example, a REG_ID equal to the token with a non-empty
                // DEVICE_ID skips sending.
                if (token0 == null || (token0 != null && token0.isEmpty()) || regId == null || (regId != null && !regId.equals(token))) {
                    Log.d("maven gcm", "Novo registro REG_ID " + token);
                    application.sendRegistrationIdToBackend(token);
                    // REG_ID is written after the send call, so if sendRegistrationIdToBackend
                    // throws, REG_ID keeps its old value and a later run sends again.
                    defaultRepository.setConfig("REG_ID",                             token);
                }
                else
                {
                    Log.d("maven gcm", "TOKEN ja existia " + token + " - " + token0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            Log.d("maven gcm", "ERRO RegistrationService onHandleIntent" + e.getMessage());
            sharedPreferences.edit().putBoolean("has_token", false).apply();
        }

        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registration_completed");
        // This runs after both success and failure, so receivers must read has_token to learn the
        // result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }

}
