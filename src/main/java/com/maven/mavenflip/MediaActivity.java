/*
 * Shows the sounds, pictures and videos of one issue, identified by the int extra "id", in three
 * horizontal lists. The issue, its publication and its media are read from the read-only
 * repository, and the container of each empty list is hidden. A sound is played inside this
 * activity from a file under the app's files directory. A picture opens GalleryActivity and a
 * video opens VideoActivity, each with a bundle of ids plus the publication's cd and the issue's
 * ed. One MediaPlayer is shared by the sound clicks and the lifecycle methods: onCreate creates
 * it, onPause pauses it, onDestroy releases it and finish stops it.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.MediaPicAdapter;
import com.maven.mavenflip.adapter.MediaSoundAdapter;
import com.maven.mavenflip.adapter.MediaVideoAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Media;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaActivity extends MavenFlipBaseActivity {

    private ListView listView;
    private HorizontalListView gridVideos;
    private HorizontalListView gridSounds;
    private HorizontalListView gridPics;
    /**
     * Null once onDestroy has run, which is why finish checks it before use.
     */
    public MediaPlayer mp;
    private int id_issue;
    private Media media;
    private Issue issue;
    private Publish publish;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        // viewBackground is not declared in this class; it is pointed here at the root layout.
        viewBackground = findViewById(R.id.linearLayout);

        // The launching intent must carry extras: getExtras() is dereferenced directly, and a
        // missing "id" key yields 0.
        id_issue = this.getIntent().getExtras().getInt("id");

        Repository repo = App.getDatasourcereadonly();
        // The issue is loaded first because the publication lookup needs its idPublish.
        issue = repo.getIssue(id_issue);
        publish = repo.getPublish(issue.getIdPublish());
        media = repo.getMedias(id_issue);

        gridVideos = (HorizontalListView) findViewById(R.id.gridVideos);
        gridSounds = (HorizontalListView) findViewById(R.id.gridSounds);
        gridPics = (HorizontalListView) findViewById(R.id.gridPics);


        // The repository's list must really be an ArrayList, or this cast throws
        // ClassCastException.
        ArrayList<Sound> souns = (ArrayList<Sound>) media.getSounds();
        if(souns.size()>0) {
            gridSounds.setAdapter(new MediaSoundAdapter(this,souns,publish.getCd(), issue.getEd()));

            gridSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Sound sound = (Sound) parent.getItemAtPosition(position);

                    // The file is keyed by publication, edition and sound id: with cd "abc", ed
                    // "12" and dbId 7 the path is <filesDir>/abc/12/s/7.
                    String filePath = getFilesDir() + "/"+ publish.getCd() +"/"+issue.getEd()+"/s/"+sound.getDbId();

                    // A sound whose file is not on the device is ignored on click.
                    boolean exists = (new File(filePath)).exists();
                    if(exists) {
                        // Toggle: start the sound if nothing is playing, otherwise stop it
                        try {
                            if (!mp.isPlaying()) {
                                // reset returns the player to idle, so a new data source can be
                                // set after an earlier play or stop.
                                mp.reset();
                                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mp.setDataSource(filePath);
                                // prepare is synchronous, so the file is loaded on the UI thread
                                // before start.
                                mp.prepare();
                                mp.start();
                            } else{
                                // Any click while audio plays only stops it, even on a different
                                // sound; the next click resets and starts the chosen one.
                                mp.stop();
                            }
                        } catch (IOException e) {
                            // A failure in setDataSource or prepare is only printed, so the click
                            // has no visible effect.
                            e.printStackTrace();
                        }

                    }
                }
            });
        } else {
            ((LinearLayout) findViewById(R.id.viewSound)).setVisibility(View.GONE);
        }
        ArrayList<Pic> pics = (ArrayList<Pic>) media.getPics();
        if(pics.size()>0) {
            gridPics.setAdapter(new MediaPicAdapter(this, pics, publish.getCd(),issue.getEd()));

            gridPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Pic pic = (Pic) parent.getItemAtPosition(position);
                    int idGallery = pic.getIdGallery();
                    Intent picDetail = new Intent(MediaActivity.this, GalleryActivity.class);

                    Bundle pass = new Bundle();
                    pass.putInt("id_gallery", idGallery);
                    pass.putString("cd", publish.getCd());
                    pass.putString("ed", issue.getEd());

                    // The gallery id and the picture's own id are both passed.
                    pass.putInt("pic_id", pic.getDbId());

                    picDetail.putExtras(pass);
                    startActivity(picDetail);
                }
            });
        }else {
            ((LinearLayout) findViewById(R.id.viewPics)).setVisibility(View.GONE);
        }
        ArrayList<Video> videos = (ArrayList<Video>) media.getVideos();
        if(videos.size()>0) {
            gridVideos.setAdapter(new MediaVideoAdapter(this,videos,publish.getCd(), issue.getEd()));

            gridVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Video video = (Video) parent.getItemAtPosition(position);
                    Intent videoDetail = new Intent(MediaActivity.this, VideoActivity.class);

                    Bundle pass = new Bundle();
                    pass.putInt("id_video", video.getDbId());
                    pass.putString("cd", publish.getCd());
                    pass.putString("ed", issue.getEd());
                    pass.putString("video_id",video.getVideo_id());
                    pass.putInt("online",video.getOnline());
                    pass.putString("href",video.getHref());

                    videoDetail.putExtras(pass);
                    startActivity(videoDetail);
                }
            });
        } else {
            ((LinearLayout) findViewById(R.id.viewVideos)).setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The player is created after the listeners are registered; they only use it on a click,
        // which comes after onCreate returns.
        mp = new MediaPlayer();


        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Stopping and resetting on completion makes isPlaying false, so the next click
                // prepares the file afresh.
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        });
    }

    public void setIndex(long index) {
    }

    @Override
    protected void onPause() {
        if (mp.isPlaying()) {
            mp.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mp.isPlaying()) {
            mp.pause();
        }
        // After release the player cannot be reused; nulling it lets finish skip the stop.
        mp.release();
        mp = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // A stop is attempted only if the sound list got an adapter, meaning the issue had sounds,
        // and only while the player exists and plays.
        if(gridSounds != null && gridSounds.getAdapter()!=null && mp != null && mp.isPlaying()){
            mp.stop();
        }
        super.finish();
    }
}
