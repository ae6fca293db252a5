/*
 * Shows a randomly chosen post-splash banner for a configured time, then opens the news screen or
 * the newsstand. Banners come from the repository, filtered by the current orientation. When
 * paginaNoticias is set or no banner exists, the next activity starts at once and this one
 * finishes. The delayed switch is posted on a Handler that belongs to this activity and is cleared
 * in onDestroy.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Random;

public class PosSplashActivity extends MavenFlipBaseActivity {

	private final Handler handler = new Handler();

	@Override
	protected void onDestroy() {
		// Removing every callback keeps a pending delayed start from opening the next screen after
		// this activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();
		
		Repository db = App.getDatasourcereadonly();
		ArrayList<Banner> posSplashs;
		boolean ehPaisagem = false;
		
		// Landscape reads POSLANDSCAPE banners and sets ehPaisagem for HtmlBanner; any other
		// orientation reads POSPORTRAIT.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){	
			posSplashs = db.getAllAppBanner("App", "POSLANDSCAPE");
			ehPaisagem = true;
		}else{
			posSplashs = db.getAllAppBanner("App", "POSPORTRAIT");
		}

		// Caso abra direto a pagina de noticias
		if (getResources().getBoolean(R.bool.paginaNoticias)) {
			// The Usuario extra is passed on unchanged to the news screen.
			Intent intent = new Intent(this, com.maven.noticias.NewsActivity.class);
			intent.putExtra("Usuario", getIntent().getSerializableExtra("Usuario"));
			startActivity(intent);
			finish();			
		}else{
		// Caso abra direto a pagina inicial, caso não tenha posSplash cadastrado
			final boolean NEWS_DEFAULT = getResources().getBoolean(R.bool.open_news_as_default);
			
			if (posSplashs.size() == 0) {
				Intent intent = NEWS_DEFAULT? new Intent(this, NewsActivity.class): new Intent(this, NewsStandActivity.class);			
				this.startActivity(intent);			
				this.finish();					
			}else{
		// Caso tenha posSplash cadastrado
				Banner posSplash = posSplashs.get(new Random().nextInt(posSplashs.size()));

				setContentView(R.layout.activity_pos_splash);
				WebView wv = (WebView) findViewById(R.id.webView);
			
				// Image banners are wrapped into HTML by HtmlBanner together with their link and
				// the orientation flag, while Html banners load their own markup; both use an
				// empty base URL.
				if (posSplash.getMedia().equals("Imagem")) {
					String html = HtmlBanner(posSplash.getSrc(), posSplash.getLink(), ehPaisagem);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

				} else if (posSplash.getMedia().equals("Html")) {
					wv.loadDataWithBaseURL("", posSplash.getHtml(), "text/html", "UTF-8", "");

				} else if (posSplash.getMedia().equals("Zip")) {
					// TODO: zip file web view
				}
			
				// timePosSplash must parse as an integer or valueOf throws NumberFormatException;
				// it is the postDelayed delay in milliseconds, so 3000 keeps the banner for 3 s.
				final int TIME = Integer.valueOf(getString(R.string.timePosSplash));
			
		        handler.postDelayed(new Runnable() {
		 
		    	/*
		         * Exibindo splash com um timer.
		         */
		            @Override 
		            public void run() {
		            // Esse método será executado sempre que o timer acabar
		            // E inicia a activity principal
		            	Intent intent = NEWS_DEFAULT? new Intent(PosSplashActivity.this, NewsActivity.class): new Intent(PosSplashActivity.this, NewsStandActivity.class);
						PosSplashActivity.this.startActivity(intent);
						// Fecha esta activity
		            	PosSplashActivity.this.finish();
		            }
		        }, TIME);
			}
		}
	}	

}
