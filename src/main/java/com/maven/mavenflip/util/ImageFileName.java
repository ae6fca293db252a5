package com.maven.mavenflip.util;

/**
 * Page and cover images are published in sizes told apart by the end of the file name
 * ("capa_thumb.jpg", "capa_normal.jpg", "capa_big.jpg"); this picks the url of one size.
 */
public class ImageFileName {
    private static final String[] SIZES = {"_thumb", "_normal", "_big"};

    public static String getFileNameMavenFlip(String url) {
        return url == null ? "" : url.trim().replace(" ", "%20");
    }

    /**
     * size is "THUMB", "NORMAL" or "BIG"; a name without a size mark is returned as it is.
     */
    public static String getFileNameMavenFlip(String url, String size) {
        String name = getFileNameMavenFlip(url);
        int start = name.lastIndexOf('/') + 1;
        for (String mark : SIZES) {
            int at = name.lastIndexOf(mark);
            if (at >= start) {
                return name.substring(0, at) + "_" + size.toLowerCase() + name.substring(at + mark.length());
            }
        }
        return name;
    }
}
