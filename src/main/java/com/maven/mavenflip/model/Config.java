/*
 * Holds one set of reader settings, each a plain field with a getter and setter. Only the
 * constructor gives values other than Java's defaults.
 */
package com.maven.mavenflip.model;

import android.content.Context;

/**
 * There is no no-argument constructor, so any code creating a Config must pass a Context.
 */
public class Config {

    /**
     * No setter here checks its argument, so any int or boolean can be stored.
     */
    private int downloadInteractivity;
    private int keepAvailableValue;
    private boolean autoDownload;
    private boolean downloadThumbs;
    private boolean onlyWifi;
    private boolean receiveNotifications;
    private boolean singlePageLandscape;

    public int getDownloadInteractivity() {
        return downloadInteractivity;
    }

    public void setDownloadInteractivity(int downloadInteractivity) {
        this.downloadInteractivity = downloadInteractivity;
    }

    public int getKeepAvailableValue() {
        return keepAvailableValue;
    }

    public void setKeepAvailableValue(int keepAvailableValue) {
        this.keepAvailableValue = keepAvailableValue;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public boolean isDownloadThumbs() {
        return downloadThumbs;
    }

    public void setDownloadThumbs(boolean downloadThumbs) {
        this.downloadThumbs = downloadThumbs;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }

    public boolean isReceiveNotifications() {
        return receiveNotifications;
    }

    public void setReceiveNotifications(boolean receiveNotifications) {
        this.receiveNotifications = receiveNotifications;
    }

    public boolean isSinglePageLandscape() {
        return singlePageLandscape;
    }

    public void setSinglePageLandscape(boolean singlePageLandscape) {
        this.singlePageLandscape = singlePageLandscape;
    }

    /**
     * Defaults for a first start: pages with interactivity, every edition kept (7), thumbnails
     * and notifications on.
     */
    public Config(Context context) {
        // Only these three fields change; downloadInteractivity stays 0, and autoDownload,
        // onlyWifi and singlePageLandscape stay false.
        keepAvailableValue = 7;
        downloadThumbs = true;
        receiveNotifications = true;
    }

}
