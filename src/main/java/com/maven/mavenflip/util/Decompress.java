package com.maven.mavenflip.util;

/**
 * Unpacks the zip file into the location folder (which ends with a separator).
 */
public class Decompress {
    private final String zipFile;
    private final String location;

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() {
        new ZipUtil().unzipLocal(zipFile, location);
    }
}
