// Stand-in for the ytplayer library's PlaybackQuality: the quality the embedded player asks for.
package com.jaedongchicken.ytplayer.model;

public enum PlaybackQuality {
    small
}
