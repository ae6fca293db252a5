/*
 * Web screen that loads the about-page URL from string resources after the base web activity is
 * created.
 */
package com.maven.mavenflip;

import android.os.Bundle;

public class AboutActivity extends GenericWebActivity {

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 super.loadUrl(getString(R.string.urlAbout));
	 }
	  
 }
