package com.maven.noticias;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import br.com.csergipe.R;

import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.noticias.fragment.WebViewFragment;
import com.maven.noticias.model.News;

/**
 * Shows a web page in WebViewFragment: an article (extra "news", with the reader's token in
 * "acess-token") with its comment count in the toolbar, or a page (extra "url", toolbar title from
 * "title"). Without either, the news app's only page (R.string.onlyWeb). Back walks the page's
 * history first.
 */
public class WebViewActivity extends MavenFlipBaseActivity {

    private Toolbar toolbar;
    private WebViewFragment fragment;

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        News news = (News) getIntent().getSerializableExtra("news");
        String url = getIntent().getStringExtra("url");
        String token = getIntent().getStringExtra("acess-token");
        if (token == null) {
            token = "";
        }
        boolean onlyWeb = news == null && url == null;
        if (onlyWeb) {
            url = getString(R.string.onlyWeb);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(!onlyWeb);
        getSupportActionBar().setDisplayShowTitleEnabled(getIntent().hasExtra("title"));
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }

        if (savedInstanceState == null) {
            fragment = news != null ? WebViewFragment.newInstance(news, token) : WebViewFragment.newInstance(url, token);
            getSupportFragmentManager().beginTransaction().add(R.id.web_container, fragment).commit();
        } else {
            fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_container);
        }
    }

    @Override
    public void onBackPressed() {
        if (!fragment.goBack()) {
            super.onBackPressed();
        }
    }
}
