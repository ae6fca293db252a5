// Stand-in for the ytplayer library's YoutubePlayerView: a WebView that loads YouTube's embed page for
// the video and reports when it is ready or fails.
package com.jaedongchicken.ytplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaedongchicken.ytplayer.model.YTParams;

public class YoutubePlayerView extends WebView {

    /**
     * Has no constants in this stub, unlike the library's player states.
     */
    public enum STATE {
    }

    public interface YouTubeListener {
        void onReady();

        void onStateChange(STATE state);

        void onPlaybackQualityChange(String quality);

        void onPlaybackRateChange(String rate);

        void onError(String error);

        void onApiChange(String change);

        void onCurrentSecond(double second);

        void onDuration(double duration);

        void logs(String message);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the player 16:9 at the screen's width. */
    public void setAutoPlayerHeight(Context context) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = context.getResources().getDisplayMetrics().widthPixels * 9 / 16;
            setLayoutParams(params);
        }
    }

    /**
     * Only onReady and onError ever reach the listener here, both from the WebView's page events.
     */
    public void initializeWithUrl(String videoId, YTParams params, final YouTubeListener listener) {
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onReady();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onError(description);
            }
        });
        loadUrl("https://www.youtube.com/embed/" + videoId + "?" + params);
    }

    public void play() {
        loadUrl("javascript:(function(){var v=document.querySelector('video');if(v)v.play();})()");
    }
}
