/*
 * Shows one magazine issue, loaded from the local repository by the id in the launching intent,
 * with its texts, cover, preview strip, publish background and a single action button. The
 * button's label and what a click does depend on the issue's access type, its buy value and
 * download status, and the App login and permission flags. A click may queue a download, open the
 * reader, ask for login, or open a buy dialog or subscription screen. While a download runs, a
 * Timer polls the repository on the UI thread to refresh progress, and can open the reader once
 * enough has arrived. Subscription purchases go through the in-app billing service and come back
 * in onActivityResult under request code 1001, which marks the issue bought.
 */
package com.maven.mavenflip;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.PreviewThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventUpdateDownloadingButton;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.PhotosActivity;
import com.maven.mavenflip.util.util_iab.IabBroadcastReceiver;
import com.maven.mavenflip.util.util_iab.SkuDetails;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state is shared between UI callbacks and the polling TimerTask, which touches fields
 * and views only inside runOnUiThread.
 */
public class IssueDetailActivity extends MavenFlipBaseActivity implements IabBroadcastReceiver.IabBroadcastListener  {

	private static final int CHOOSE_INDEX = 1;
	private static final String LOG_TAG = "IssueDetailActivity";
	/**
	 * Repository id of the shown issue, read from the "id_issue" extra; the polling task does
	 * nothing unless it is above zero.
	 */
	private int id_issue = 0;
	private ArrayList<Index> indexes = null;
	/**
	 * Reloaded from the repository in onResume, after a cancel, on each favorite click and on each
	 * poll, so its download status (0, 10, 20 or 30) is the value updateButton and the click
	 * handler branch on.
	 */
	private Issue actualIssue;
	private Category category;
	/**
	 * Assigned only in onResume; onCreate uses a local variable of the same name, so this field is
	 * null until the first resume.
	 */
	private Publish actualPublish;
	private int downloadStatus;
	/**
	 * Non-null exactly while polling runs; startUpdate and stopUpdate use null as the "not
	 * running" marker.
	 */
	private Timer autoupdate;
	/**
	 * Set true when polling starts and false only on cancel, so after onStop has stopped the
	 * timer, onResume can restart it.
	 */
	private boolean indownload;
	private LinearLayout llDownload;
	/**
	 * Progress bar inside llDownload showing downloadActual out of downloadMax.
	 */
	private ProgressBar Andamento;
	/**
	 * The main action button; onCreate later declares a local ImageView also called bt for the
	 * favorite icon, which does not touch this field.
	 */
	public TextView bt;
	/**
	 * May be absent from the layout, hence the null checks before each use.
	 */
	public TextView assinar;
	private ImageView btCancel;
	private Repository datasource;
	private ViewPager viewPager;
	private HorizontalListView navigationBar;
	/**
	 * Billing service taken from the application; subscribe calls getBuyIntent on it.
	 */
	private IInAppBillingService mService;
	/**
	 * Subscription products shown by the subscribe screen; subscribe(position) indexes into this
	 * list.
	 */
	private List<SkuDetails> subs;
	private ProgressDialog progress;
	private LinearLayout toolView;
	private int layers = 0, lastPositionLandscape=2;
	private static String BILLING_TAG="LOG_billing-";
	
	private LinearLayout categoryNameLL;
	private TextView categoryNameTV;
	
	/**
	 * startDownload is set by any click on the action button, and opened makes the polling task
	 * open the reader at most once per activity instance.
	 */
	boolean startDownload=false;
	boolean opened = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_detail);
		
		this.viewBackground = findViewById(R.id.layoutPrimary);
			
		Bundle extras = getIntent().getExtras();
		// Requires extras with "id_issue"; without any extras getExtras returns null and this line
		// throws.
		this.id_issue = extras.getInt("id_issue");
		this.datasource = App.getDatasourcereadonly();

		// The issue, its publish and its category are used without null checks, so all three must
		// exist in the repository.
		this.actualIssue = datasource.getIssue(this.id_issue);
        Publish actualPublish = datasource.getPublish(actualIssue.getIdPublish());
        category=datasource.getCategory(actualPublish.getCategoria());

		navigationBar = (HorizontalListView) findViewById(R.id.gridView);

		// With showPreviews off, the thumbnail strip, its title and its container are all hidden.
		if(!getResources().getBoolean(R.bool.showPreviews)){
			navigationBar.setVisibility(View.GONE);
			findViewById(R.id.scrollPreviewTitle).setVisibility(View.GONE);
			findViewById(R.id.gridViewLayout).setVisibility(View.GONE);
		}

		// Created once and reused by showProgress and stopProgress, which both guard against null.
		progress = new ProgressDialog(this);
		progress.setTitle(getResources().getString(R.string.loading));
		progress.setMessage(getResources().getString(R.string.pleaseWait)); // Setting Message
		progress.setCancelable(true);
		
    	categoryNameLL = (LinearLayout) this.findViewById(R.id.category_name_ll);
    	categoryNameTV = (TextView) this.findViewById(R.id.category_name_tv);
    	
    	// The category name bar is shown only in navigation drawer builds; onResume fills its text
    	// and colors.
    	if(getResources().getBoolean(R.bool.navigationDrawer)){ 
    		categoryNameLL.setVisibility(View.VISIBLE);
    	}

		// Both casts return the same application object; the billing service and the subscription
		// list are read here once.
		MavenFlipApp app = (MavenFlipApp) getApplicationContext();
		mService = app.getIabService();

		MavenFlipApp app2 = (MavenFlipApp) getApplicationContext();
		subs = app2.getSubs();

		this.btCancel = (ImageView) findViewById(R.id.btCancel);
		// Cancel hides the download row and stops polling before deleting, so no later poll
		// repaints progress for a removed download; the issue is then reloaded so updateButton
		// sees whatever status the deletion left.
		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LinearLayout) v.getParent()).setVisibility(View.INVISIBLE);
				stopUpdate();
				indownload = false;
				App.getDownloaderController().cancelDownloadIssue(id_issue);
				App.deleteIssue(id_issue);
				actualIssue = datasource.getIssue(id_issue);
				updateButton();
			}
		});
		
		// The date is appended only when the dataEdicoes string equals "true" in any case; number
		// 12 with date text D gives "Ed. 12 | D", otherwise just "Ed. 12".
		if (this.actualIssue.getDataText() != null && this.actualIssue.getDataText().length() > 0){
		    if (getResources().getString(R.string.dataEdicoes).equalsIgnoreCase("true")) {
		        ((TextView) findViewById(R.id.detailIssueText)).setText("Ed. " + this.actualIssue.getNumero() + " | " + this.actualIssue.getDataText());
		    }else{
		        ((TextView) findViewById(R.id.detailIssueText)).setText("Ed. " + this.actualIssue.getNumero());
		    }
		}else{
		    ((TextView) findViewById(R.id.detailIssueText)).setVisibility(View.INVISIBLE);
		}


		((TextView) findViewById(R.id.detailIssueDescriptionText)).setText(this.actualIssue.getDescription());
		((TextView) findViewById(R.id.detailIssueName)).setText(this.actualIssue.getTitulo());
		((TextView) findViewById(R.id.detailClientName)).setText(actualPublish.getCliente());
		((TextView) findViewById(R.id.detailPublishDescriptionText)).setText(actualPublish.getSobre());
		((TextView) findViewById(R.id.detailPublishName)).setText(actualPublish.getTitulo());
        ((TextView) findViewById(R.id.detailPublishCategory)).setText(category.getTitle());
    
        // The cover name is looked up and any "_thumb" is swapped for "_normal" to load the larger
        // image, e.g. "c_thumb.jpg" becomes "c_normal.jpg"; replace changes every occurrence.
        String photoUrl = ImageFileName.getFileNameMavenFlip(this.actualIssue.getCapaedicao());
        Log.d("maven debug", "capa em "+photoUrl);
        if(photoUrl.contains("_thumb")){
        	photoUrl = photoUrl.replace("_thumb", "_normal");
        }
        
		if (!getResources().getBoolean(R.bool.showCategoryOnDetailPage))
            findViewById(R.id.detailPublishCategoryContainer).setVisibility(View.INVISIBLE);

        // Carrega a imagem capa de maneira assíncrona
        final ProgressBar progressBar =  (ProgressBar) findViewById(R.id.progress); 
    	final ImageView mImageView = (ImageView)findViewById(R.id.detailIssueImg);
    		
    	final String finalUrl = photoUrl;
    	// Posted to the view so it runs after layout, when getWidth and getHeight give the
    	// measured size used by resize.
    	mImageView.post(new Runnable() {
			@Override
			public void run() {
		       	Picasso.with(IssueDetailActivity.this)
		           .load(finalUrl)
		           .resize(mImageView.getWidth(), mImageView.getHeight())
		           .centerInside()
		           .into(mImageView, new com.squareup.picasso.Callback() {
						
					@Override
					public void onSuccess() {

						// The spinner is swapped for the image one second after a successful load.
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						  @Override
						  public void run() {
							  if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
	             			}
							mImageView.setVisibility(View.VISIBLE);
							}
						}, 1000);
	
							
					}
						
					@Override
					public void onError() {
						// On failure the spinner stays visible and the image stays hidden.
						Log.e("ErrorPicasso", "issue detail");
						if (progressBar != null) {
							progressBar.setVisibility(View.VISIBLE);
     				}
						mImageView.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
        
		// The preview field is a list split on ", ", e.g. "a.jpg, b.jpg" gives two items; an empty
		// string gives one empty item.
		final ArrayList<String> items = new ArrayList<String>(Arrays.asList(actualIssue.getPreview().split(", ")));
		PreviewThumbAdapter adapterGrids = new PreviewThumbAdapter(this, items);
		navigationBar.setAdapter(adapterGrids);

		navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// PhotosActivity gets the whole list plus the tapped index; polling is stopped
				// before leaving and onResume restarts it if indownload is still set.
				Intent it = new Intent(IssueDetailActivity.this, PhotosActivity.class);
				Bundle extras = new Bundle();
				extras.putStringArrayList("pics", items);
				extras.putInt("position", position);
				it.putExtras(extras);
				stopUpdate();
				startActivity(it);
			}
		});
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The subtitle falls back to an empty string when the issue has no title.
		if (actualIssue != null && actualIssue.getTitulo() != null) {
			actionBar.setSubtitle(actualIssue.getTitulo());
		} else {
			actionBar.setSubtitle("");
		}
		Andamento = (ProgressBar) findViewById(R.id.progressBar);
		llDownload = (LinearLayout) findViewById(R.id.llDownload);
		bt = (TextView) findViewById(R.id.button);
		assinar = (TextView) findViewById(R.id.assinar);
		// Called only after Andamento, llDownload and bt are looked up, because updateButton
		// writes to all three.
		updateButton();
		
		//change colors if allowed by preference
		if("true".equals(getResources().getString(R.string.allow_modified_colors))){
			bt.setTextColor(getResources().getColor(R.color.view_issue_button));
			if(assinar!=null)
			assinar.setTextColor(getResources().getColor(R.color.view_issue_button));
		}
		
		if(assinar!=null){
			// The subscribe link is hidden when the user is logged in or the app has no
			// subscriptions.
			if(App.isLogin() || !App.hasSubscriptions()){
				assinar.setVisibility(View.GONE);
			}

			assinar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// SubscribeFragment is added over the container on the back stack, so Back
					// removes it.
					getSupportFragmentManager().beginTransaction()
							.add(R.id.container, SubscribeFragment.newInstance())
							.addToBackStack("subs")
							.commit();

				}
			});
		}

		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			// Lets the polling task open the reader automatically once the download is far enough
			// along.
			startDownload=true;
				App.pages = null;

				// v is the clicked button itself, so this lookup returns the same view.
				TextView textView = (TextView)v.findViewById(R.id.button);
				Log.d("maven_debug", "ACESSOS \n"+
						"| actualIssue.getAccess = "+actualIssue.getAcesso()+" \n"+
						"| App.islogin = "+App.isLogin+"\n"+
						"| App.isPermission = "+App.isPermission+"\n"+
						"| actualIssue.getBuy = "+actualIssue.getBuy()+"\n"+
						"| actualIssue.getDownloadStatus = "+actualIssue.getDownloadStatus()+"\n"+
						"| App.loginOn = "+App.loginOn+"\n"+
                        "| App.hasActiveSubscription = "+((MavenFlipApp) getApplicationContext()).hasActiveSubscription());
				
				
				// Access is granted in three cases: free; buy while logged in and either no
				// permission check, buy equal to 2 or login enabled; subscriber while logged in.
				// E.g. buy, logged in, isPermission true, buy 0, loginOn false matches none and
				// falls to the later buy branch.
				if(actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free)) 
						|| ((actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))  && App.isLogin) && (!App.isPermission || actualIssue.getBuy()==2 || App.loginOn))
						|| ((actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && App.isLogin))){
					//se estiver logado ou nao precisar de logar ou estiver comprado ou nao precisar nem login
				
					if(!getResources().getBoolean(R.bool.disable_permissions_validation) && actualIssue.getDownloadStatus()==0 && App.isPermission && actualIssue.getBuy()!=2 && !actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free)) && !((MavenFlipApp) getApplicationContext()).hasActiveSubscription()){ //se está logado e tem permissao (assinante)
						// Even on a granted path, a non-free issue that is not downloaded, not
						// bought (buy not 2) and not covered by an active subscription is refused
						// when App.isPermission is set and validation is on; the click ends here
						// without queueing anything.
						final AlertDialog alertDialog1 = new AlertDialog.Builder(IssueDetailActivity.this).create();
		                alertDialog1.setTitle(R.string.loginError);
		                alertDialog1.setMessage(getResources().getString(R.string.loginPermissionErrorMsg));           
		                alertDialog1.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                                alertDialog1.hide();
		                        }
		                }); 
		                alertDialog1.show();
		                return;
					}
					// verifica se já foi baixado
					if (actualIssue.getDownloadStatus() == 0) {
						
						// Status 0 means not downloaded: queue it, show the progress row and start
						// polling; any other status, including 10 or 20 in progress, opens the
						// reader.
						textView.setText(getResources().getText(R.string.downloading));
						textView.setBackgroundResource(R.drawable.tag_baixando);

						// Queued by database id; the downloader then updates the stored status and
						// progress that the polling task reads back.
						App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());


						llDownload.setVisibility(View.VISIBLE);
						textView.setBackgroundResource(R.drawable.tag_baixando);
						textView.setText(getResources().getText(R.string.downloading));

						startUpdate();
					} else {
						openViewIssue(actualIssue.getDbId());
					}

				}else if(actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && !App.isLogin && App.loginOn){
					// A subscriber issue with login enabled but no login goes to the login screen.
					openLogin();

				}else if(actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))  && !App.isLogin && App.loginOn){
					// For a buy issue without login, buy equal to 1 counts as owned; any other
					// value shows the buy dialog, which uses the publish field set in onResume.
					if (actualIssue.getBuy() == 1) {
						
						if (actualIssue.getDownloadStatus() == 0) {
							textView.setText(getResources().getText(R.string.downloading));

							textView.setBackgroundResource(R.drawable.tag_baixando);

							// adiciona o download no listener
							App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());

							llDownload.setVisibility(View.VISIBLE);

							textView.setBackgroundResource(R.drawable.tag_baixando);
							textView.setText(getResources().getText(R.string.downloading));

							startUpdate();
						} else {

							openViewIssue(actualIssue.getDbId());

						}

					}else{
						 
						BuyDialog myBuyDialog = new BuyDialog(IssueDetailActivity.this, actualIssue, actualPublish);
	
		                myBuyDialog.show(getFragmentManager(), "loginbuy");
					}

				}else if(actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))){
					// Reached for buy issues when the user is logged in but the first test failed,
					// or when login is disabled; owned (1) or login enabled with permission
					// downloads, anything else opens the subscription screen.
					if (actualIssue.getBuy() == 1) {

						if (actualIssue.getDownloadStatus() == 0) {
							textView.setText(getResources().getText(R.string.downloading));

							textView.setBackgroundResource(R.drawable.tag_baixando);

							// adiciona o download no listener
							App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());

							llDownload.setVisibility(View.VISIBLE);

							textView.setBackgroundResource(R.drawable.tag_baixando);
							textView.setText(getResources().getText(R.string.downloading));

							startUpdate();
						} else {

							openViewIssue(actualIssue.getDbId());

						}

					}else if(App.loginOn && App.isPermission){

						// Same download or open step as the owned case, taken here because login
						// is enabled and App.isPermission is set.
						if (actualIssue.getDownloadStatus() == 0) {
							textView.setText(getResources().getText(R.string.downloading));

							textView.setBackgroundResource(R.drawable.tag_baixando);

							// adiciona o download no listener
							App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());

							llDownload.setVisibility(View.VISIBLE);

							textView.setBackgroundResource(R.drawable.tag_baixando);
							textView.setText(getResources().getText(R.string.downloading));

							startUpdate();
						} else {

							openViewIssue(actualIssue.getDbId());

						}

					}else{
						/* AQUI ABRE PARA REALIZAR COMPRA*/
						
						getSupportFragmentManager().beginTransaction()
							.add(R.id.container, SubscribeFragment.newInstance())
							.addToBackStack("subs")
							.commit();
						
					}

				}
			}
		});

		// Favorite icon; its tag holds the issue, but the listener reads the actualIssue field
		// instead.
		ImageView bt = (ImageView) findViewById(R.id.fav);

		if (actualIssue != null) {
			bt.setTag(actualIssue);
			bt.setOnClickListener(mButtonFav);
			// Favority 1 shows the lit icon, any other value shows the dimmed one.
			if (actualIssue.getFavority() == 1) {
				bt.setImageResource(R.drawable.botaofavoritarrevista);
			} else {
				bt.setImageResource(R.drawable.botaofavoritarrevistaapagado);
			}

		}
	
		if (actualPublish != null) {
			// The background image follows the current orientation; a null or empty URL leaves the
			// layout's default.
			int orientation = getResources().getConfiguration().orientation;
			
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (actualPublish.getBackgroundlandscape() != null && !actualPublish.getBackgroundlandscape().isEmpty()) {
					ImageView img = (ImageView) findViewById(R.id.imgFundo);
					Picasso.with(IssueDetailActivity.this).load(actualPublish.getBackgroundlandscape()).into(img);
				}
			} else {
				if (actualPublish.getBackgroundportrait() != null && !actualPublish.getBackgroundportrait().isEmpty()) {
					ImageView img = (ImageView) findViewById(R.id.imgFundo);
					Picasso.with(IssueDetailActivity.this).load(actualPublish.getBackgroundportrait()).into(img);
				}
			}

		}
    
	}

	/**
	 * Shows the progress dialog, then adds the web view fragment on the back stack; dismissing the
	 * dialog is left to stopProgress.
	 */
	public void openWv(String urlContent){
		showProgress();

		this.getSupportFragmentManager().beginTransaction()
				.add(R.id.container, WebviewFragment.newInstance(urlContent))
				.addToBackStack("subs")
				.commit();
	}

	public void showProgress(){
	  if(progress != null) {
		  progress.show();
	  }
	}

	public void stopProgress(){
		// Dismisses only while showing, so repeated calls are harmless.
		if(progress != null && progress.isShowing()){
			progress.dismiss();
		}
	}

	public List<SkuDetails> getSubs() {
		return subs;
	}

	/**
	 * Builds three fixed sample subscription products and replaces the subs field with them, so a
	 * later subscribe(position) uses these entries.
	 */
	public List<SkuDetails> getSubsTeste() {

        JSONObject objSKU = new JSONObject();
        JSONObject objSKU2 = new JSONObject();
        JSONObject objSKU3 = new JSONObject();

        try {
            /** Json Produto 1 **/
            objSKU.put("productId", "IDPRODUCT1");
            objSKU.put("title", "Produto 1");
            objSKU.put("description", "muito bala 1");
            objSKU.put("isSubscription", true);
            objSKU.put("currency", "Reais");

            // Parsed to the double 10.0; the other products use 20.0 and 30.0.
            objSKU.put("priceValue", Double.valueOf("10.00"));
            objSKU.put("subscriptionPeriod", "1 meses");
            objSKU.put("subscriptionFreeTrialPeriod", "1 mês");
            objSKU.put("haveTrialPeriod", true);

            objSKU.put("introductoryPriceValue", 1.99);
            objSKU.put("introductoryPricePeriod", "1");
            objSKU.put("haveIntroductoryPeriod", true);
            objSKU.put("introductoryPriceCycles", 1);

            /** Json Produto 2 **/
            objSKU2.put("productId", "IDPRODUCT2");
            objSKU2.put("title", "Produto 2");
            objSKU2.put("description", "muito bala 2");
            objSKU2.put("isSubscription", true);
            objSKU2.put("currency", "Reais");

            objSKU2.put("priceValue", Double.valueOf("20.00"));
            objSKU2.put("subscriptionPeriod", "2 meses");
            objSKU2.put("subscriptionFreeTrialPeriod", "2 mês");
            objSKU2.put("haveTrialPeriod", true);

            objSKU2.put("introductoryPriceValue", 2.99);
            objSKU2.put("introductoryPricePeriod", "2");
            objSKU2.put("haveIntroductoryPeriod", true);
            objSKU2.put("introductoryPriceCycles", 2);

            /** Json Produto 3 **/
            objSKU3.put("productId", "IDPRODUCT3");
            objSKU3.put("title", "Produto 3");
            objSKU3.put("description", "muito bala 3");
            objSKU3.put("isSubscription", true);
            objSKU3.put("currency", "Reais");

            objSKU3.put("priceValue", Double.valueOf("30.00"));
            objSKU3.put("subscriptionPeriod", "3 meses");
            objSKU3.put("subscriptionFreeTrialPeriod", "3 mês");
            objSKU3.put("haveTrialPeriod", true);

            objSKU3.put("introductoryPriceValue", 3.99);
            objSKU3.put("introductoryPricePeriod", "3");
            objSKU3.put("haveIntroductoryPeriod", true);
            objSKU3.put("introductoryPriceCycles", 3);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Start as null so that, if a JSONException stops construction, the remaining entries are
        // still added to the list as null.
        SkuDetails s = null, s2 = null, s3 = null;

        try {
            s = new SkuDetails("subs", objSKU.toString());
            s2 = new SkuDetails("subs", objSKU2.toString());
            s3 = new SkuDetails("subs", objSKU3.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Always three entries, in product order 1, 2, 3.
        subs = new ArrayList<SkuDetails>();
        subs.add(s);
        subs.add(s2);
        subs.add(s3);

        return subs;
    }


	
	/**
	 * position is an index into subs; -1 means nothing was selected and only shows a toast.
	 */
	public void subscribe(int position) throws RemoteException {
	    
		if(position==-1){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.billing_select_message), Toast.LENGTH_SHORT).show();
		}else{
			//assinar
			Log.d(BILLING_TAG, "subs selected = "+subs.get(position).getSku());
			// Asks billing API version 3 for a "subs" purchase of the chosen SKU with an empty
			// developer payload; the returned Bundle carries the PendingIntent under "BUY_INTENT".
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), subs.get(position).getSku(), "subs", ""); 
				
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			
			try {
				// Request code 1001 is what onActivityResult matches; the three zeros are the flag
				// mask, flag values and extra flags.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) );
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The whole menu is skipped unless show_context_menu_on_details is exactly "true".
		if(!"true".equals(getResources().getString(R.string.show_context_menu_on_details))){
			return true;
		}
		Log.d("maven debug", "menu create");

		getMenuInflater().inflate(R.menu.publish, menu);
	    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = 
	         (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
	    if (null != searchView) 
	    {
	         searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    }
		
		// Login and logout are both hidden when login is disabled or the app has an active
		// subscription.
		if(!App.loginOn || ((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
			menu.findItem(R.id.menuLogin).setVisible(false);
			menu.findItem(R.id.menuLogout).setVisible(false);
		}
		if(!App.languageOn)
			menu.findItem(R.id.menu_language).setVisible(false);
		if(!App.newsOn)
			menu.findItem(R.id.menu_news).setVisible(false);
        if(!App.aboutOn)
            menu.findItem(R.id.menu_sobre).setVisible(false);
		// The contact item appears only when App.contactUrl is non-null and non-empty.
		if (App.contactUrl == null || App.contactUrl.isEmpty())
			menu.findItem(R.id.action_contact).setVisible(false);
		else
			menu.findItem(R.id.action_contact).setVisible(true);
		   
		    if(App.appRelatedOn){
			    menu.findItem(R.id.menuAppRelated).setVisible(true);
			}else{
			    menu.findItem(R.id.menuAppRelated).setVisible(false);
			}
		    
		    // The help item is hidden when the help_issueDetail string is empty.
		    if(getResources().getString(R.string.help_issueDetail).isEmpty())
		    	menu.findItem(R.id.menu_help).setVisible(false);
	    
		return true;
	}
	/**
	 * Runs before each display of the menu and after invalidateOptionsMenu in onResume, so login
	 * and logout track the current state.
	 */
	public boolean onPrepareOptionsMenu (Menu menu){
		if(!"true".equals(getResources().getString(R.string.show_context_menu_on_details))){
			return true;
		}
		Log.d("maven debug", "menu prepare "+App.loginOn);
		// Shows logout when logged in and login otherwise; the subscription check comes after, so
		// an active subscription hides both regardless.
		if(App.loginOn){
			MenuItem login = menu.findItem(R.id.menuLogin);
			MenuItem logout = menu.findItem(R.id.menuLogout);

			if(App.isLogin){
				logout.setVisible(true);
				login.setVisible(false);
			}else{
				logout.setVisible(false);
				login.setVisible(true);
			}
            if (((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
                logout.setVisible(false);
                login.setVisible(false);
            }
		}
		
		return true;

	}

	public View.OnClickListener mButtonFav = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reloads first so the toggle flips the stored value rather than a stale copy.
			actualIssue = datasource.getIssue(actualIssue.getDbId());
			// Favority 0 becomes 1 and any other value becomes 0; the icon is updated to match
			// before saving.
			if (actualIssue.getFavority() == 0) {
				((ImageView) v).setImageResource(R.drawable.botaofavoritarrevista);
				actualIssue.setFavority(1);
			} else {
				((ImageView) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
				actualIssue.setFavority(0);
			}

			// Persists the new favorite value through the repository.
			datasource.updateFavIssue(actualIssue);
		}
	};


	/**
	 * Sets the action button from the download status: 0 picks a label by access type, 10 or 20
	 * shows progress and resumes polling, 30 shows the view label.
	 */
	public void updateButton() {
		if (this.actualIssue.getDownloadStatus() == 0) {
			// When permission validation is disabled, some locked states show the download label
			// instead of a price.
			boolean allowtest = getResources().getBoolean(R.bool.disable_permissions_validation);
			// free, assinantes, buy
			if (this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free))) {
				this.bt.setText(getResources().getText(R.string.priceFree));
				this.bt.setBackgroundResource(R.drawable.tag_free);
			} else if (this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && !App.isPermission) {
				// Subscriber issue without App.isPermission: the download label when logged in or
				// validation is off, otherwise the subscriber price.
				if (((MavenFlipApp) getApplicationContext()).isLogin) {
					this.bt.setText(getResources().getText(R.string.download));
					this.bt.setBackgroundResource(R.drawable.tag_comprada);
				} else {
					if (allowtest) {
						this.bt.setText(getResources().getText(R.string.download));
						this.bt.setBackgroundResource(R.drawable.tag_comprada);
					} else {
						this.bt.setText(getResources().getText(R.string.priceAssinante));
						bt.setBackgroundResource(R.drawable.tag_assinante);
					}
				}
			} else if ((this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && App.isPermission) || ((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
			
				// Reached for subscriber issues with permission and for any non-free issue while a
				// subscription is active, since that test sits in the same condition; buy 2 with
				// login or an active subscription shows download.
				if ((this.actualIssue.getBuy() == 2 && App.isLogin) || ((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
					this.bt.setText(getResources().getText(R.string.download));
					this.bt.setBackgroundResource(R.drawable.tag_comprada);
				} else {
					if (allowtest && App.isLogin && App.loginOn) {
						this.bt.setText(getResources().getText(R.string.download));
						this.bt.setBackgroundResource(R.drawable.tag_comprada);
					} else {
						this.bt.setText(getResources().getText(R.string.priceAssinante));
						bt.setBackgroundResource(R.drawable.tag_paga);
					}
				}
			} else if (this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && this.actualIssue.getBuy() != 1 ) {

				// Buy issue not owned (buy not 1): logged-in users see the download label, others
				// see the paid price.
				if (((MavenFlipApp) getApplicationContext()).isLogin) {
					this.bt.setText(getResources().getText(R.string.download));
					this.bt.setBackgroundResource(R.drawable.tag_comprada);
				} else {
					this.bt.setText(getResources().getText(R.string.pricePago));
					
					bt.setBackgroundResource(R.drawable.tag_paga);
				}
			} else if (this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))) {
				// Buy issue with buy equal to 1 is owned and shows download.
				this.bt.setText(getResources().getText(R.string.download));
				this.bt.setBackgroundResource(R.drawable.tag_comprada);
			}
			// No download row is shown while nothing has been downloaded.
			this.llDownload.setVisibility(View.INVISIBLE);
		} else if (this.actualIssue.getDownloadStatus() == 10 || this.actualIssue.getDownloadStatus() == 20) {
			// Max is set before progress so the bar is not clamped to the old maximum.
			this.Andamento.setMax(actualIssue.getDownloadMax());
			this.Andamento.setProgress(actualIssue.getDownloadActual());
			// Above 20% the button already offers viewing, e.g. 30 of 100 gives 0.3; with max 0
			// and actual 0 the division is NaN, which fails the test and keeps "downloading".
			if (((float) this.actualIssue.getDownloadActual())	/ ((float) this.actualIssue.getDownloadMax()) > 0.2) {
				this.bt.setBackgroundResource(R.drawable.tag_japode);
				this.bt.setText(getResources().getText(R.string.view));
			} else {
				this.bt.setBackgroundResource(R.drawable.tag_baixando);
				this.bt.setText(getResources().getText(R.string.downloading));

			}
			this.llDownload.setVisibility(View.VISIBLE);
			// Restarts polling; startUpdate does nothing if the timer already exists.
			startUpdate();

		} else if (this.actualIssue.getDownloadStatus() == 30) {
			// Status 30 is a finished download: view label and no progress row.
			this.bt.setText(getResources().getText(R.string.view));
			this.bt.setBackgroundResource(R.drawable.tag_ver);
			this.llDownload.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 1001 is the request code used by subscribe.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				// handle result here
				try {
					// Response code and signature are read but their values are not used.
					data.getIntExtra("RESPONSE_CODE", 0);

					// Obtain the raw purchase details from the
					// Intent.
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					data.getStringExtra("INAPP_DATA_SIGNATURE");

					// The productId from the purchase JSON is the SKU used to find the issue.
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");

					// buscar issue
					Issue iss = datasource.getIssueBySku(sku);

					// Marks the issue owned (buy 1), saves it by SKU and opens the reader; null
					// data, bad JSON or a missing issue are caught and only printed.
					iss.setBuy(1);

					// salva compra
					datasource.updateIssuePricePlayBySku(iss);
					openViewIssue(iss.getDbId());

				} catch (JSONException e) {
					System.out.print("Failed to parse purchase data.");
					e.printStackTrace();
				} catch (Exception e) {
					System.out.print("Failed.");
					e.printStackTrace();
				}

			} else {
				System.out.print("maven - Ops, result nao ok");
			}
		}
	}
	
	/**
	 * Opens the category of this issue's publish.
	 */
	public void openCat(View v){
		openCategory(this.category.getCategoryId());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers once per resume; onStop unregisters, so events arrive only while the screen is
		// visible.
		if (!EventBus.getDefault().isRegistered(this)) {
		    EventBus.getDefault().register(this);
		}

		if(getResources().getBoolean(R.bool.navigationDrawer)){ 
	    	
	    	// With no current category event, a hidden one or one without an item, the bar shows
	    	// the default label and the drawer colors.
	    	if (App.currentCategoryEvent==null || App.currentCategoryEvent.visibility==View.GONE || App.currentCategoryEvent.menuItem==null) {
	    		categoryNameTV.setText(getResources().getString(R.string.lancamentos));
	    		categoryNameTV.setTextColor(getResources().getColor(R.color.navigationDrawerItemTextColor));
	    		categoryNameLL.setBackgroundColor(getResources().getColor(R.color.navigationDrawerColor));
	    		
			}else{
				categoryNameLL.setVisibility(View.VISIBLE);
				categoryNameTV.setText(App.currentCategoryEvent.menuItem.nome);
				
				if(App.currentCategoryEvent.menuItem.bgcolor!=null){
	    	    	// Color.parseColor throws on an unknown color string; the catch leaves the
	    	    	// previous color in place.
	    	    	try{
	    	    		categoryNameLL.setBackgroundColor(Color.parseColor(App.currentCategoryEvent.menuItem.bgcolor));
	    	    	}catch(Exception e){
	    	    		e.printStackTrace();
	    	    	}
	    	    }
	    	    
	    	    if(App.currentCategoryEvent.menuItem.color!=null){
	    	    	try{
	    	    		categoryNameTV.setTextColor(Color.parseColor(App.currentCategoryEvent.menuItem.color));
	    	    	}catch(Exception e){
	    	    		e.printStackTrace();
	    	    	}
	    	    }
			}
    	}

		// Reloads issue and publish on every resume so the button reflects downloads or purchases
		// done elsewhere; this is also where the publish field gets its value.
		this.actualIssue = datasource.getIssue(this.id_issue);
		actualPublish = datasource.getPublish(actualIssue.getIdPublish());
		this.updateButton();
		// Resumes polling for a download that was running when the activity last stopped.
		if (this.indownload) {
			this.startUpdate();
		}
		// Forces onPrepareOptionsMenu to run again so the login and logout items match the current
		// state.
		invalidateOptionsMenu();
	}

	/**
	 * Runs on the Timer's thread; all work is posted to the UI thread because it reads fields and
	 * updates views.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (id_issue > 0) {
						try {
							// A null result or an exception keeps the previous actualIssue, so the
							// poll still repaints from it.
							Issue teste = datasource.getIssue(id_issue);
							if (teste != null) {
								actualIssue = teste;
							}
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
						// Progress is set again after setMax because ProgressBar clamps progress
						// to the current maximum; the second call restores a value cut by a
						// smaller old maximum.
						Andamento.setProgress(actualIssue.getDownloadActual());
						Andamento.setMax(actualIssue.getDownloadMax());
						Andamento.setProgress(actualIssue.getDownloadActual());
						if (actualIssue.getDownloadStatus() == 30) {
							bt.setBackgroundResource(R.drawable.tag_ver);
							bt.setText(getResources().getText(R.string.view));
							llDownload.setVisibility(View.INVISIBLE);
						} else if (((float) actualIssue.getDownloadActual()) / ((float) actualIssue.getDownloadMax()) > 0.33) {
							// Above a third downloaded, e.g. 40 of 100 gives 0.4, the button
							// offers viewing and, if this instance's button was clicked, the
							// reader opens once.
							bt.setBackgroundResource(R.drawable.tag_japode);
							bt.setText(getResources().getText(R.string.view));
							
							if(startDownload && !opened){
								opened = true;
								openViewIssue(actualIssue.getDbId());
							}
						} else {
							bt.setBackgroundResource(R.drawable.tag_baixando);
							bt.setText(getResources().getText(R.string.downloading));
						}
					}
				}
			});
		}
	}

	/**
	 * First run after 2 seconds, then every 3 seconds; a second call while the timer exists is
	 * ignored.
	 */
	private void startUpdate() {
		if (autoupdate == null) {
			autoupdate = new Timer();
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
			indownload = true;
		}

	}

	private void stopUpdate() {
		if (autoupdate != null) {
			// cancel stops future runs, purge drops the cancelled task, and clearing the field
			// lets startUpdate create a fresh timer.
			autoupdate.cancel();
			autoupdate.purge();
			autoupdate = null;
		}

	}

    @Override
    protected void onStop() {
        try {
            // super.onStop still runs if unregister throws; polling then stops, while indownload
            // stays set for the next resume.
            EventBus.getDefault().unregister(this);
        } finally {
            super.onStop();
        }
        stopUpdate();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();

        // The activity's destruction is forwarded to the application object.
        MavenFlipApp app = (MavenFlipApp) getApplicationContext();
        app.onDestroy();
	}

	/**
	 * Re-runs the resume refresh: reload, button, polling and menu.
	 */
	public void update() {
		onResume();
	}

	@Override
	public void receivedBroadcast() {
	}

    /**
     * Handles the event on the main thread with the same steps as the cancel button: hide the row,
     * stop polling, cancel and delete the download, reload and refresh the button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventUpdateDownloadingButton e) {
        ((LinearLayout) btCancel.getParent()).setVisibility(View.INVISIBLE);
        stopUpdate();
        indownload = false;
        App.getDownloaderController().cancelDownloadIssue(id_issue);
        App.deleteIssue(id_issue);
        actualIssue = datasource.getIssue(id_issue);
        updateButton();
    }

    public void showLoader() {
    }
}
