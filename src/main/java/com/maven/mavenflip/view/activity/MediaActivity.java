/*
 * Shows the sounds, pictures and videos attached to one issue in three horizontal lists; the issue
 * id arrives as the "id" intent extra. onCreate loads the issue, its publication and its media
 * from the read-only repository, then fills each list or hides its section when the list is empty.
 * Tapping a sound toggles playback of a locally stored file on one shared MediaPlayer. Tapping a
 * picture or video opens GalleryActivity or VideoActivity with the identifiers it needs. The
 * lifecycle methods pause, stop and release that player.
 */
package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Media;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.view.adapter.MediaPicAdapter;
import com.maven.mavenflip.view.adapter.MediaSoundAdapter;
import com.maven.mavenflip.view.adapter.MediaVideoAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaActivity extends MavenFlipBaseActivity {
		
	private Issue issue;
	private Publish publish;
	/**
	 * One player shared by all sound items. It is created at the end of onCreate and released in
	 * onDestroy, so it must not be used after onDestroy.
	 */
	public MediaPlayer mp;
	
	private int id_issue;
	private Media media;
	private ListView listView;
	private HorizontalListView gridVideos, gridSounds, gridPics;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media);
		viewBackground = findViewById(R.id.linearLayout);
        
		Bundle extras = getIntent().getExtras();
        // getExtras() is read without a null check, so the launching intent must carry the "id"
        // extra.
        id_issue = extras.getInt("id");
        
        Repository datasourceRepository = App.getDatasourceReadonly();
        issue =  datasourceRepository.getIssue(id_issue);
        publish = datasourceRepository.getPublish(issue.getIdPublish());
        media = datasourceRepository.getMedias(id_issue);
        
        gridVideos = (HorizontalListView)findViewById(R.id.gridVideos);  
        gridSounds = (HorizontalListView)findViewById(R.id.gridSounds);  
        gridPics = (HorizontalListView)findViewById(R.id.gridPics);  
		 
        List<Sound> sounds = media.getSounds();
        if (sounds.size() > 0) {
        	gridSounds.setAdapter(new MediaSoundAdapter(this, (ArrayList<Sound>)sounds, publish.getCd(), issue.getEd()));
        	gridSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                
                
                	Object object = parent.getItemAtPosition(position);
                	Sound sound = (Sound) object;
                	 // The file is looked up in the app's files directory by publication code,
                	 // edition and sound id. For example, cd "abc", ed "12" and id 5 give
                	 // <filesDir>/abc/12/s/5. If that file is absent, the tap does nothing.
                	 String path = getFilesDir() + "/" + publish.getCd() + "/" + issue.getEd() + "/s/" + sound.getDbId();
                	 
                	 File file = new File(path);
             		if (file.exists()) {
             			    try {
             		            // A tap toggles playback: while playing it only stops. Otherwise
             		            // reset returns the player to idle so a new source can be set, and
             		            // prepare blocks until the file is ready before start. mp is the
             		            // field assigned at the end of onCreate, which has finished before
             		            // any tap is delivered.
             		            if (!mp.isPlaying()) {
             		                mp.reset();
             		                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
             		                mp.setDataSource(path);
             		                mp.prepare();
             		                mp.start();
             		            } else {
             		                mp.stop();
             		            }
             		        } catch (IOException e) {
             		            e.printStackTrace();
             		        }
             			
             		}
                }
        	});
		} else {
			((LinearLayout)findViewById(R.id.viewSound)).setVisibility(View.GONE);
		}
        
        List<Pic> pics = media.getPics();
        if (pics.size() > 0) {
        	 gridPics.setAdapter(new MediaPicAdapter(this, (ArrayList<Pic>)pics, publish.getCd(), issue.getEd()));
        	 gridPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 @Override
                 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                	
                 
                	 Object object = parent.getItemAtPosition(position);
                	 Pic pic = (Pic) object;
                 	// GalleryActivity receives the picture's gallery id, the publication code, the
                 	// edition and the id of the tapped picture.
                 	int id_gallery = pic.getIdGallery();       	
         		
         			Intent galleriaActivity = new Intent(MediaActivity.this, GalleryActivity.class);
         			Bundle br = new Bundle();	   	
         			br.putInt("id_gallery", id_gallery); 
         			br.putString("cd", publish.getCd());
         			br.putString("ed", issue.getEd());
         			br.putInt("pic_id", pic.getDbId());	        			
         			galleriaActivity.putExtras(br);				
         			startActivity(galleriaActivity);	       
                 	
                 }
        	 });
		} else {
			((LinearLayout)findViewById(R.id.viewPics)).setVisibility(View.GONE);
		}
        
        List<Video> videos = media.getVideos();
        if (videos.size() > 0) {
        	// contain video
        	gridVideos.setAdapter(new MediaVideoAdapter(this, (ArrayList<Video>)videos, publish.getCd(), issue.getEd()));
        	gridVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                
                
                	Object object = parent.getItemAtPosition(position);
                	Video video = (Video) object;
            		
                		Intent galleriaActivity = new Intent(MediaActivity.this, VideoActivity.class);
            			Bundle br = new Bundle();	   	
            			br.putInt("id_video", video.getDbId());	        			
            			br.putString("cd", publish.getCd());
            			br.putString("ed", issue.getEd());
            			br.putString("video_id", video.getVideo_id());
            			br.putInt("online", video.getOnline());
            			br.putString("href", video.getHref());
            			
            			galleriaActivity.putExtras(br);				
            			startActivity(galleriaActivity);
            			
                }
                
            });
		} else {
			((LinearLayout)findViewById(R.id.viewVideos)).setVisibility(View.GONE);
		}
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
        
        // The completion listener stops and resets the player so that isPlaying is false again and
        // the next tap starts a track from scratch. Its mp parameter is the player that finished,
        // which is this same field.
        mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.reset();
			}
		});
        
	}
	
	@Override
	protected void onPause() {
		// Playback pauses when the screen leaves the foreground and nothing here resumes it. A
		// later tap sees isPlaying false, resets, and starts the file from the beginning.
		if(mp.isPlaying()) {
			mp.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(mp.isPlaying()) {
			mp.pause();
		}
		// release frees the player's resources, so mp must not be touched after this point.
		mp.release();
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// A stop is only attempted when the sound list received an adapter, which happens only
		// when the issue had sounds.
		if(gridSounds!= null && gridSounds.getAdapter() != null) {
			if(mp != null && mp.isPlaying()) {
				mp.stop();
			}
		}
		
		super.finish();
	}
	
	public void setIndex(long position) {
		
	}

	
}
