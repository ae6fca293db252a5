package com.maven.mavenflip.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads images from the network.
 */
public class ImageLoader {

    /** The image at the url, or null when it cannot be read. */
    public static Bitmap readBitmapFromNetwork(URL url) {
        try (InputStream input = url.openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Log.e("ImageLoader", "erro ao carregar " + url, e);
            return null;
        }
    }
}
