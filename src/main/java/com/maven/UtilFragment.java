package com.maven;

import android.support.v4.app.Fragment;

import com.maven.mavenflip.MavenFlipApp;

public class UtilFragment extends Fragment {
	/**
	 * Throws when detached (null activity) or hosted outside a UtilActivity.
	 */
	public MavenFlipApp getApp() {
	    return ((UtilActivity) getActivity()).getApp();
	}
	
}
