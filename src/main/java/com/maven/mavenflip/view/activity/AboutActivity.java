/*
 * Web screen that loads the page named by the urlAbout string resource through
 * GenericWebActivity's loadUrl.
 */
package com.maven.mavenflip.view.activity;

import android.os.Bundle;

import com.maven.mavenflip.R;

public class AboutActivity extends GenericWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.loadUrl(getString(R.string.urlAbout));

    }
}
