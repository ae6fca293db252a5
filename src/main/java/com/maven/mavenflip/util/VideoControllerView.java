/*
 * Builds, in code, a translucent bottom bar with a play/pause button and a 0 to 1000 seek bar that
 * drives a video through MediaPlayerControl. show makes it visible, starts a half-second progress
 * loop and schedules a hide after TIMEOUT ms; hide stops the loop. A drag on the bar seeks to the
 * same fraction of the duration and holds off the auto-hide until the finger lifts. The controls
 * do nothing until setMediaPlayer is called, and setAnchorView places the bar at the bottom of its
 * anchor.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.maven.mavenflip.R;

/**
 * Play/pause button and position bar laid over the bottom of a video; it hides itself a few
 * seconds after it is shown.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * Operations the bar needs from the video player it controls.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Milliseconds the bar stays up after the last call to show.
     */
    private static final int TIMEOUT = 3000;

    private MediaPlayerControl player;
    private final ImageButton pauseButton;
    private final SeekBar progress;
    /**
     * True between show and hide; the progress loop stops itself once it turns false.
     */
    private boolean showing;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Example: at 30000 ms of a 120000 ms video it sets 250 of 1000. The product is taken as a
     * long so millisecond positions cannot overflow an int; a zero duration leaves the bar
     * unchanged while polling goes on.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player == null || !showing) return;
            int duration = player.getDuration();
            if (duration > 0) progress.setProgress((int) (1000L * player.getCurrentPosition() / duration));
            postDelayed(this, 500);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(Color.argb(160, 0, 0, 0));
        bar.setGravity(Gravity.CENTER_VERTICAL);

        pauseButton = new ImageButton(context);
        pauseButton.setContentDescription(context.getString(R.string.video_play_pause));
        // After toggling, show restarts the hide countdown so the bar stays up after a tap.
        pauseButton.setOnClickListener(v -> {
            if (player == null) return;
            if (player.isPlaying()) {
                if (player.canPause()) player.pause();
            } else {
                player.start();
            }
            updatePausePlay();
            show();
        });
        bar.addView(pauseButton);

        progress = new SeekBar(context);
        // A resolution of 1000 steps, shared by the progress loop and the seek mapping.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only user drags seek; the loop's own setProgress calls arrive with fromUser
                // false. Example: value 500 on a 60000 ms video seeks to 30000.
                if (fromUser && player != null) player.seekTo((int) ((long) player.getDuration() * value / 1000L));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the bar up while the finger is on it.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts the full timeout once dragging ends.
                show();
            }
        });
        bar.addView(progress, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until show is first called.
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    public void setAnchorView(ViewGroup anchor) {
        // Detaches from any earlier parent first, since a view can have only one parent and
        // addView would throw otherwise.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        anchor.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        showing = true;
        setVisibility(VISIBLE);
        updatePausePlay();
        // Removing before posting keeps a single progress loop and a single pending hide, however
        // often show is called.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, TIMEOUT);
    }

    public void hide() {
        showing = false;
        setVisibility(GONE);
        removeCallbacks(progressRunnable);
    }

    private void updatePausePlay() {
        // With no player the icon shows play.
        boolean playing = player != null && player.isPlaying();
        pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
