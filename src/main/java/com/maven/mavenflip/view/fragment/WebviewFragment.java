/*
 * Shows one URL in a WebView that fills the fragment, with JavaScript enabled and a white
 * background. When hosted by the issue detail activity, each finished page load tells that
 * activity to stop its progress indicator.
 */
package com.maven.mavenflip.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.maven.mavenflip.view.activity.IssueDetailActivity;

/**
 * A web page (terms, privacy policy) over the issue detail; the detail's progress dialog closes
 * once the page has loaded.
 */
public class WebviewFragment extends Fragment {

    /**
     * The URL goes in the arguments so it survives when the framework recreates the fragment
     * through the no-argument constructor.
     */
    public static WebviewFragment newInstance(String url) {
        WebviewFragment fragment = new WebviewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The check is false when the fragment is detached and getActivity returns null,
                // or when another activity hosts it.
                if (getActivity() instanceof IssueDetailActivity) {
                    ((IssueDetailActivity) getActivity()).stopProgress();
                }
            }
        });
        // requireArguments throws if the fragment was built without arguments, so newInstance is
        // the expected way to create it.
        webView.loadUrl(requireArguments().getString("url"));
        return webView;
    }
}
