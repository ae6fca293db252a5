/*
 * Fragment base that reaches the application object through its host, which must be a
 * UtilActivity.
 */
package com.maven;

import androidx.fragment.app.Fragment;

import com.maven.mavenflip.MavenFlipApp;

public class UtilFragment extends Fragment {
	public MavenFlipApp getApp() {
	    return ((UtilActivity) getActivity()).getApp();
	}
	
}
