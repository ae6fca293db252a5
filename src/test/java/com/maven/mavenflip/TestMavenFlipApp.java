package com.maven.mavenflip;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Robolectric starts this in place of the manifest's MavenFlipApp (its "Test" + name rule). Android
 * creates the manifest's content providers (e.g. Picasso's) before Application.onCreate; Robolectric
 * creates them only on first use through a resolver, so they are set up here first.
 */
public class TestMavenFlipApp extends MavenFlipApp {

    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null)
                for (ProviderInfo p : providers)
                    Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // A device has an ANDROID_ID, under which the app registers its install; Robolectric's has none.
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                Long.toHexString(System.nanoTime()));
        // A new process starts with an empty event bus; the static one still holds earlier tests' screens.
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
        // A device runs one application per process; Robolectric makes one per test, but the Facebook
        // SDK keeps the first in a static field, and screens inflate through FacebookSdk.getApplicationContext().
        try {
            java.lang.reflect.Field context = com.facebook.FacebookSdk.class.getDeclaredField("applicationContext");
            context.setAccessible(true);
            context.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
