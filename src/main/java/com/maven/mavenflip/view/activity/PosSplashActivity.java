/*
 * Shows a randomly chosen post-splash banner for the current orientation in a web view, then opens
 * the app's main screen after the delay in timePosSplash; with no banners it opens that screen at
 * once. The main screen is chosen from boolean resources in a fixed order: the three NeoFlip
 * variants, then the issue list, then news (native or web, depending on whether onlyWeb is empty),
 * then NewsActivity or NewsStandActivity. The Usuario extra is passed on and this activity
 * finishes. onDestroy removes the pending callback so the delayed navigation cannot fire after the
 * activity is gone.
 */
package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.view.activity.issueList.IssueListActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity;
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDMainActivity;

import java.util.ArrayList;
import java.util.Random;

public class PosSplashActivity extends MavenFlipBaseActivity {
    /**
     * Created during construction on the main thread, so the delayed navigation runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }


        final Repository datasource = App.getDatasourceReadonly();
        boolean landscape = false;
        ArrayList<Banner> listBanner;
        // The orientation picks the banner set, POSLANDSCAPE or POSPORTRAIT, and the landscape
        // flag is later passed to ImageBanner.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            listBanner = datasource.getAllAppBanner("App", "POSLANDSCAPE");
            landscape = true;
        }else{
            listBanner = datasource.getAllAppBanner("App", "POSPORTRAIT");

        }

        final boolean newsActive = getResources().getBoolean(R.bool.paginaNoticias);
        final boolean newsIssueActive = getResources().getBoolean(R.bool.newLayoutIssueActive);

        final boolean neoFlipActive = getResources().getBoolean(R.bool.neoFlip);
        final boolean neoFlipND = getResources().getBoolean(R.bool.neoFlipND);
        final boolean neoFlipHarpers = getResources().getBoolean(R.bool.neoFlipHarpers);

        final boolean openNewsAsDefault = getResources().getBoolean(R.bool.open_news_as_default);


        // With no banner the same routing chain as the delayed lambda runs at once, so a change to
        // the routing has to be made in both places.
        if (listBanner.size()==0){
            Intent i;
            if(neoFlipActive) {
                i = new Intent(PosSplashActivity.this, NeoFlipMainActivity.class);
            } else if(neoFlipND) {
                i = new Intent(PosSplashActivity.this, NeoFlipNDMainActivity.class);
            } else if(neoFlipHarpers) {
                i = new Intent(PosSplashActivity.this, NeoFlipHarpersMainActivity.class);
            } else {
                if(newsIssueActive) {
                    i = new Intent(PosSplashActivity.this, IssueListActivity.class);
                } else {
                    if(newsActive) {
                        if(getResources().getString(R.string.onlyWeb).isEmpty()) {
                            i = new Intent(PosSplashActivity.this, com.maven.noticias.NewsActivity.class);
                        } else {
                            i = new Intent(PosSplashActivity.this, com.maven.noticias.WebViewActivity.class);
                        }
                    } else {
                        if(openNewsAsDefault) {
                            i = new Intent(PosSplashActivity.this, com.maven.mavenflip.view.activity.NewsActivity.class);
                        } else {
                            i = new Intent(PosSplashActivity.this, NewsStandActivity.class);
                        }
                    }

                }
            }
           // Usuario is copied even when absent, in which case the extra is null.
           i.putExtra("Usuario", getIntent().getSerializableExtra("Usuario"));
            startActivity(i);
            finish();
            return;
        }

        Random r = new Random();

        // nextInt(size) gives 0 to size-1 with equal chance, so with 3 banners the index is 0, 1
        // or 2; the size is above zero here because of the early return.
        Banner myBanner = listBanner.get(r.nextInt(listBanner.size()));
        setContentView(R.layout.activity_pos_splash);

        WebView webView = findViewById(R.id.webView);

        // "Imagem" wraps the banner source in HTML from ImageBanner with JavaScript on, and "Html"
        // loads the stored markup as is. Any other media value leaves the web view blank while the
        // timer still runs.
        if(myBanner.getMedia().equals("Imagem")){
            String html =ImageBanner(myBanner.getSrc(),landscape);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL("",html, "text/html", "UTF-8", "");


        }else if(myBanner.getMedia().equals("Html")){


            webView.loadDataWithBaseURL("",myBanner.getHtml(), "text/html", "UTF-8", "");


        }







        // The resource is read as milliseconds for postDelayed; a value that is not an integer
        // throws NumberFormatException.
        int time = Integer.valueOf(getString(R.string.timePosSplash));
        handler.postDelayed(() -> {

            Intent i2;
            if (neoFlipActive) {
                i2 = new Intent(PosSplashActivity.this, NeoFlipMainActivity.class);
            } else if (neoFlipND) {
                i2 = new Intent(PosSplashActivity.this, NeoFlipNDMainActivity.class);
            } else if (neoFlipHarpers) {
                i2 = new Intent(PosSplashActivity.this, NeoFlipHarpersMainActivity.class);
            } else {
                if (newsIssueActive) {
                    i2 = new Intent(PosSplashActivity.this, IssueListActivity.class);
                } else {
                    if (newsActive) {
                        if (getResources().getString(R.string.onlyWeb).isEmpty()) {
                            i2 = new Intent(PosSplashActivity.this, com.maven.noticias.NewsActivity.class);
                        } else {
                            i2 = new Intent(PosSplashActivity.this, com.maven.noticias.WebViewActivity.class);
                        }
                    } else {
                        if (openNewsAsDefault) {
                            i2 = new Intent(PosSplashActivity.this, com.maven.mavenflip.view.activity.NewsActivity.class);
                        } else {
                            i2 = new Intent(PosSplashActivity.this, NewsStandActivity.class);
                        }
                    }

                }
            }
            i2.putExtra("Usuario", getIntent().getSerializableExtra("Usuario"));
            startActivity(i2);
            // Finishing removes the splash from the back stack, so Back from the main screen does
            // not return here.
            finish();




        }, time);


    }
}
