/*
 * Groups a list each of pics, sounds and videos. Unlike Page, the lists start null, so a getter
 * returns null until its setter runs.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;

public class Media {

    private ArrayList<Pic> pics;
    private ArrayList<Sound> sounds;
    private ArrayList<Video> videos;

    public ArrayList<Pic> getPics() {
        return pics;
    }

    public void setPics(ArrayList<Pic> pics) {
        this.pics = pics;
    }

    public ArrayList<Sound> getSounds() {
        return sounds;
    }

    public void setSounds(ArrayList<Sound> sounds) {
        this.sounds = sounds;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

}
