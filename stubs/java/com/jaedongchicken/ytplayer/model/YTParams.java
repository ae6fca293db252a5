// Stand-in for the ytplayer library's YTParams: the embedded player's options.
package com.jaedongchicken.ytplayer.model;

public class YTParams {

    private int autoplay = 0;
    private int controls = 1;
    private PlaybackQuality playbackQuality;

    public void setAutoplay(int autoplay) {
        this.autoplay = autoplay;
    }

    public void setControls(int controls) {
        this.controls = controls;
    }

    public void setPlaybackQuality(PlaybackQuality playbackQuality) {
        this.playbackQuality = playbackQuality;
    }

    /** The options as the embed page's URL query, e.g. "autoplay=1&controls=0&vq=small". */
    @Override
    public String toString() {
        return "autoplay=" + autoplay + "&controls=" + controls + (playbackQuality != null ? "&vq=" + playbackQuality : "");
    }
}
