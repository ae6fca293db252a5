/*
 * Plays a video either by handing a YouTube link to the YouTube standalone player or by playing a
 * URL or local file itself. In the second case a MediaPlayer draws on a SurfaceView:
 * surfaceCreated attaches the display and calls prepareAsync, and onPrepared binds the
 * VideoControllerView, starts playback, sizes the view to the video's aspect ratio and takes a
 * wake lock. The activity is the controller's MediaPlayerControl and forwards each control to the
 * player. Lifecycle callbacks pause and save the position, resume from it, accumulate watched time
 * and release the player and lock; completion closes the screen.
 */
package com.maven.mavenflip.view.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.maven.mavenflip.R;
import com.maven.mavenflip.util.VideoControllerView;

import java.util.Timer;

public class VideoActivity extends MavenFlipBaseActivity implements MediaPlayer.OnCompletionListener,
        VideoControllerView.MediaPlayerControl, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
    private MediaPlayer player = new MediaPlayer();
    private VideoControllerView controller;
    private SurfaceView surfaceViewFrame;
    private SurfaceHolder holder;
    private int id_video;
    private String cd;
    private String ed;
    private String video_id;
    private String path;
    private int whenPaused;
    private String href;
    private boolean online;
    private boolean error;
    private boolean first = true;
    private Integer stopPosition;

    private Timer updateTimer;

    private boolean hasActiveHolder;

    private static final String TAG = "VideoPlayer";
    private static PowerManager.WakeLock wakeLock;

    long tStart;
    long tElapsed;
    long tEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is visible, independently of the partial wake
        // lock taken in onPrepared.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        id_video = extras.getInt("id_video");
        cd = extras.getString("cd");
        ed = extras.getString("ed");
        // An "online" extra equal to 1 means the source is the href URL; any other value,
        // including a missing key, means the local file.
        int on = extras.getInt("online");
        online = (on == 1);
        href = extras.getString("href");
        video_id = extras.getString("video_id");
        // When online, href must be non-null, or contains() throws; only hrefs containing ".youtu"
        // go to the YouTube player.
        if (online && href.contains(".youtu")) {
            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
            if (result.equals(YouTubeInitializationResult.SUCCESS)) {
                Log.d("maven", "Video player = " + video_id);
                // Wider than tall counts as landscape, which opens the video full screen; portrait
                // opens it in lightbox mode. Both start at 0 ms with autoplay on.
                if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight()) {

                    startActivity(YouTubeStandalonePlayer.createVideoIntent(this, getResources().getString(R.string.google_play_API_key), video_id, 0, true, false));
                } else {
                    startActivity(YouTubeStandalonePlayer.createVideoIntent(this, getResources().getString(R.string.google_play_API_key), video_id, 0, true, true));
                }
            } else {
                Toast.makeText(this, "\u00c9 necess\u00e1ria a \u00faltima vers\u00e3o do YouTube para continuar", Toast.LENGTH_LONG).show();
                try {
                    // Opens the Play Store app page for YouTube and falls back to the web store
                    // URL when no activity handles the market scheme.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.youtube")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
                }
            }
            // Reached in both YouTube outcomes, so this activity never stays open for a YouTube
            // link.
            finish();
        } else {
            setContentView(R.layout.activity_video);
            path = getApplicationContext().getFilesDir() + "/" + cd + "/" + ed + "/v/" + id_video;

            surfaceViewFrame = (SurfaceView) findViewById(R.id.surfaceViewFrame);
            holder = surfaceViewFrame.getHolder();
            holder.addCallback(this);

            // Discards the player created at field initialisation and builds a new one before the
            // data source is set.
            player.release();
            player = new MediaPlayer();
            controller = new VideoControllerView(this);
            // Tapping the surface toggles the playback controls.
            surfaceViewFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == surfaceViewFrame.getId()) {
                        if (controller.isShowing()) {
                            controller.hide();
                        } else {
                            controller.show();
                        }
                    }
                }
            });

            try {
                if (online)
                    player.setDataSource(href);
                else
                    player.setDataSource(path);
            } catch (Exception e) {
                // If the data source fails, the error is logged and flagged, and prepareAsync later
                // fails inside surfaceCreated's catch.
                error = true;
                Log.e("erro ", String.valueOf(e.getMessage()), e);
            }

            player.setOnPreparedListener(this);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


    }

    /**
     * Preparation waits for the surface so the display is attached before playback starts in
     * onPrepared. If setDataSource failed earlier, prepareAsync throws here and the exception is
     * only printed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            player.setDisplay(surfaceHolder);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasActiveHolder = false;
        player.setDisplay(null);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        controller.setMediaPlayer(this);
        controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        player.start();
        resizeVideoViewport();
        wakeLock();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeVideoViewport();
    }

    /**
     * Fits the video inside the screen at its own aspect ratio. Example: a 1920x1080 video (about
     * 1.78) on a 1080x1920 portrait screen (0.5625) takes the first branch, giving 1080 wide by
     * about 607 high. A 4:3 video (1.33) on a 1920x1080 screen takes the second branch, giving
     * 1440 by 1080. It also restarts playback if it has stopped.
     */
    private void resizeVideoViewport() {
        float videoProportion = (float) player.getVideoWidth() / (float) player.getVideoHeight();


        int newWidth = getWindowManager().getDefaultDisplay().getWidth();
        int newHeight = getWindowManager().getDefaultDisplay().getHeight();

        float screenProportion = (float) newWidth / (float) newHeight;

        ViewGroup.LayoutParams lp = surfaceViewFrame.getLayoutParams();

        if (videoProportion > screenProportion) {
            lp.width = newWidth;
            lp.height = (int) ((float) newWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) newHeight);
            lp.height = newHeight;
        }
        surfaceViewFrame.setLayoutParams(lp);

        if (!player.isPlaying()) {
            player.start();
        }

        surfaceViewFrame.setClickable(true);
    }

    /**
     * Any touch that reaches the activity shows the controls, and returning false leaves the event
     * unconsumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        controller.show();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback ending stops the player, cancels the timer when one is set and closes the
        // screen.
        mediaPlayer.stop();
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        finish();
    }

    @Override
    public boolean canPause() {
        return true;

    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    public void startCounting() {
        tStart = 0;
        tStart = System.currentTimeMillis();
        tEnd = 0;
    }

    /**
     * Adds the time since the last startCounting to tElapsed; for example, tStart 1000 and a stop
     * at 4000 add 3000 ms.
     */
    public void stopCounting() {
        tEnd = System.currentTimeMillis();
        tElapsed += tEnd - tStart;
    }

    @Override
    protected void onStart() {
        super.onStart();
        surfaceViewFrame.requestFocus();
        if (error) return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (error) return;

        // The first resume comes right after onCreate and only clears first. Later resumes seek to
        // the saved position and restart, when one was stored.
        if (!this.first && stopPosition != null) {
            player.seekTo(stopPosition);
            player.start();
        } else {
            first = false;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player.isPlaying()) {
            player.pause();
            stopCounting();
            // stopPosition is set only when the player was playing at pause time. If it was not, a
            // later onResume uses any earlier stored position, or none.
            stopPosition = player.getCurrentPosition();
        }
    }

    @Override
    protected void onStop() {
        if (error) {
            super.onStop();
            return;
        }
        // surfaceViewFrame is null when the YouTube branch ran, so there is no playback time to
        // count.
        if (surfaceViewFrame == null) {
            super.onStop();
            return;
        }
        stopCounting();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also runs in the YouTube branch, releasing the player that field initialisation created.
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        releaseLock();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Skips saving entirely when there is no local playback surface.
        if (surfaceViewFrame == null) {
            return;
        }
        // Pausing and storing the position here lets a later onResume seek back to it.
        player.pause();
        stopPosition = player.getCurrentPosition();
        outState.putInt("stopPosition", stopPosition);
        surfaceViewFrame.setSaveEnabled(true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        // Returns false instead of throwing when the player is in a state where isPlaying is not
        // allowed, such as after release.
        try {
            return player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void toggleFullScreen() {

    }

    /**
     * Takes a partial wake lock so the CPU keeps running during playback; any failure to get it is
     * ignored. The lock lives in a static field, so releaseLock frees whichever lock was stored
     * last.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void wakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "no sleep");
            wakeLock.acquire();
        } catch (Exception e) {
        }
    }

    private void releaseLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }
    }
}
