package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.maven.mavenflip.R;

/**
 * The tutorial shown once after the splash (and as the help page): closing it marks it read and
 * goes on to the post-splash screen.
 */
public class TutorialActivity extends MavenFlipBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.btTutorialClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getDatasourceWrite().setConfig("TUTORIAL_READ", "true");
                startActivity(new Intent(TutorialActivity.this, PosSplashActivity.class));
                finish();
            }
        });
    }
}
