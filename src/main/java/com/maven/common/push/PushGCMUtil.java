/*
 * Static helpers that connect GCM callbacks to the app. registerListener stores the application
 * object on its first call and makes the context the GCM listener. onDeviceRegisted compares a new
 * registration id with the REG_ID config. Only when the id differs does it store the id and send
 * it to the backend. tratarOpenPush consumes a URL the app kept from a push: it passes the URL
 * once to the callback and then clears it. onDeviceRegisted uses App with no check, so
 * registerListener must have run first.
 */
package com.maven.common.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.mobiwise.fastgcm.GCMListener;
import co.mobiwise.fastgcm.GCMManager;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

public class PushGCMUtil {
    /**
     * Application object stored by the first registerListener call and shared by every static
     * method here.
     */
    private static MavenFlipApp App;

    /**
     * Each call makes the context the listener, so one registered again after unregisterListener
     * gets the callbacks. The context must implement GCMListener or the cast throws.
     */
    public static void registerListener(Context context) {
        if( App == null) {
            App = (MavenFlipApp) context.getApplicationContext();
        }
        GCMManager.getInstance(context).registerListener((GCMListener) context);
    }

    public static void unregisterListener(Context context) {
        GCMManager.getInstance(context).unRegisterListener();
    }

    public static void onDeviceRegisted(String regId) {
        if( regId != null ) {
            Log.d("maven gcm","onDeviceRegisted");
            Repository datasource = App.getDatasourceWrite();
            String currentRegId = datasource.getConfig("REG_ID");
            // An id equal to the stored one is not sent again; a null stored id counts as new, so
            // it is saved and sent.
            if( currentRegId != null && currentRegId.equals(regId)){
                //ja foi sincronizado...nao faz nada
            } else {
                datasource.setConfig("REG_ID",regId);
                Log.d("maven gcm","Novo registro REG_ID "+regId);
                App.sendRegistrationIdToBackend(regId);
            }
        } else {
            Log.d("maven gcm","on device registered");
        }

    }

    public static void onMessage(String from, Bundle data) {
        Log.d("maven gcm","OnMesssage "+from+"-"+data);
    }

    public static void onPlayServiceError() {
        Log.d("maven gcm","onPlayServiceError ");
    }
    /**
     * trativa as push que tiverem url
     */
    public static void tratarOpenPush(PushGCMOpenAction callBack){
        if(App != null && App.openUrlFromPush != null && !App.openUrlFromPush.isEmpty()){
            Log.d("maven","tratarOpenPush - "+App.openUrlFromPush);
            Log.d("maven","tratarOpenPush - "+App.openUrlFromPush);
            callBack.openUrl(App.openUrlFromPush);

            // Cleared after one use, so the next call goes to otherwise() instead of opening the
            // same URL again.
            App.openUrlFromPush = "";
        } else {
            callBack.otherwise();
        }
    }

}
