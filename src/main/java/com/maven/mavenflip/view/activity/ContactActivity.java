/*
 * Web screen that loads the contact URL held in the application object after creation.
 */
package com.maven.mavenflip.view.activity;

import android.os.Bundle;

public class ContactActivity extends GenericWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(App.contactUrl);
    }

}
