/*
 * Activity base that gives its subclasses the running application object cast to MavenFlipApp.
 */
package com.maven;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

public class UtilActivity extends MavenFlipBaseActivity{
    public MavenFlipApp getApp() {
        return  (MavenFlipApp) this.getApplication();
    }
}
