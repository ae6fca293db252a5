/*
 * Plays a video file stored under the app's files directory in a VideoView with a standard
 * MediaController. The view is created in code and added to the layout's container, and playback
 * starts as soon as onCreate sets the URI. A separate MediaPlayer field is created and then
 * released in onDestroy.
 */
package com.maven.mavenflip;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

import java.io.File;

public class VideoActivityOld extends MavenFlipBaseActivity {
    private String cd;
    private int id_video;
    private VideoView videoView;
    private String ed;
    private String src;
    private MediaPlayer player;
    SurfaceView surfaceViewFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, or getExtras() returns null and these reads throw.
        id_video = extras.getInt("id_video");
        cd = extras.getString("cd");
        ed = extras.getString("ed");

        surfaceViewFrame = (SurfaceView) findViewById(R.id.surfaceViewFrame);

        player = new MediaPlayer();
        MediaController controller = new MediaController(this);

        videoView = new VideoView(this);
        ((FrameLayout) findViewById(R.id.videoSurfaceContainer)).addView(videoView);
        videoView.setMediaController(controller);

        // Path layout is filesDir/cd/ed/v/id_video; for example, cd "a", ed "7" and id_video 3
        // give filesDir/a/7/v/3.
        String path = getApplicationContext().getFilesDir() + "/" + cd + "/" + ed + "/v/" + id_video;
        File src = new File(path);
        videoView.setVideoURI(Uri.fromFile(src));

        videoView.start();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

}
