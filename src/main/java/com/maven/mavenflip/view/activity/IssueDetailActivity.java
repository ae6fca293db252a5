/*
 * Shows the detail screen of one issue, looked up by the "id_issue" extra in the read-only
 * repository, along with its publication, category, cover, preview thumbnails and background. The
 * main button's label and action depend on the issue's access type, its buy flag, login state and
 * a subscription flag that arrives asynchronously from the billing query. Once a download is
 * queued, startUpdate runs a Timer whose task rereads the issue every three seconds on the UI
 * thread and may open the reader. onResume reloads the issue and registers with EventBus; onStop
 * unregisters and stops polling. The cancel button and EventUpdateDownloadingButton both cancel
 * and delete the download.
 */
package com.maven.mavenflip.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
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

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventUpdateDownloadingButton;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Permission;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.parser.PermissionXmlParser;
import com.maven.mavenflip.util.BillingError;
import com.maven.mavenflip.util.BillingUtil;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.PhotosActivity;
import com.maven.mavenflip.util.util_iab.IabBroadcastReceiver;
import com.maven.mavenflip.util.util_iab.SkuDetails;
import com.maven.mavenflip.view.adapter.PreviewThumbAdapter;
import com.maven.mavenflip.view.dialog.BuyDialog;
import com.maven.mavenflip.view.fragment.SubscribeFragment;
import com.maven.mavenflip.view.fragment.WebviewFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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
 * Screen state lives in fields shared by the click listeners, the billing callbacks, the polling
 * task and the lifecycle methods. actualIssue is reassigned from the repository at several points,
 * so it reflects download progress written by the download controller.
 */
public class IssueDetailActivity extends MavenFlipBaseActivity implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Log tag for billing messages in subscribe.
     */
    private static String BILLING_TAG = "LOG_billing-";
    private static final String LOG_TAG = "IssueDetailActivity";
    public TextView assinar;
    /**
     * Repository id of the shown issue, read once from the intent; every lookup, download and
     * delete call uses it, and UpdateTimeTask polls only while it is positive.
     */
    private int id_issue;
    private Repository datasource;
    /**
     * Reassigned from the repository in onResume, the polling task, the cancel paths and the
     * favourite click; updateButton and the main button listener read its download status, access
     * type and buy flag.
     */
    private Issue actualIssue;
    private Publish actualPublish;
    private static final int CHOOSE_INDEX = 1;

    /**
     * Main action button; updateButton and UpdateTimeTask set its text and background, and its
     * listener decides between download, reader, login, purchase and subscribe.
     */
    public TextView bt;
    /**
     * Opens the issue online; the button states only show it when the readerPDF flag is set, apart
     * from one download path that leaves it visible.
     */
    public TextView btnOnline;
    /**
     * Holds the progress bar and the cancel button; it is visible while a download is being
     * tracked.
     */
    private LinearLayout llDownload;

    private ViewPager viewPager;
    private HorizontalListView navigationBar;
    /**
     * Download progress bar; its max and progress are copied from the issue's download counters.
     */
    private ProgressBar Andamento;
    private LinearLayout toolView;
    private int layers = 0;

    private ArrayList<Index> indexes = null;
    private int lastPositionLandscape = 2;

    private int downloadStatus;
    /**
     * Set when the user taps the main button or the activity starts with "actionDownload";
     * together with opened, it makes the polling task open the reader once the download passes its
     * threshold.
     */
    boolean startDownload = false;
    /**
     * Guards against opening the reader more than once from the polling task.
     */
    boolean opened = false;

    private Category category;
    private LinearLayout categoryNameLL;
    private TextView categoryNameTV;
    /**
     * True once startUpdate has created the timer; stopUpdate leaves it set so onResume can
     * restart polling, and only the cancel paths clear it.
     */
    private boolean indownload;
    /**
     * Shown by openWv and dismissed by stopProgress; being cancelable lets the user dismiss it
     * with back.
     */
    private ProgressDialog progress;


    /**
     * The cancel icon's parent layout is the download bar that gets hidden on cancel.
     */
    private ImageView btCancel;

    /**
     * Builds the whole screen from the issue and its publication, then wires all listeners. The
     * button's first real state is drawn only when the subscription query answers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so edge-to-edge drawing is set up
        // before any content is laid out.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_detail);

        // viewBackground is not declared in this class; it is pointed at the root layout here.
        viewBackground = findViewById(R.id.layoutPrimary);

        Bundle extras = getIntent().getExtras();
        // Assumes the intent carries extras; Bundle.getInt returns 0 when "id_issue" is absent.
        this.id_issue = extras.getInt("id_issue");
        this.datasource = App.getDatasourceReadonly();
        this.actualIssue = this.datasource.getIssue(this.id_issue);

        // The publication is found through the issue's publish id, and its category id then gives
        // the Category shown on the page and used by openCat.
        Publish publish = datasource.getPublish(actualIssue.getIdPublish());
        this.category = datasource.getCategory(publish.getCategoria());

        navigationBar = (HorizontalListView) findViewById(R.id.gridView);

        // With previews disabled, the thumbnail strip, its title and its container are hidden, but
        // the adapter and click listener below are still set.
        if(!App.allowPreviewEdition) {
            navigationBar.setVisibility(View.GONE);
            findViewById(R.id.scrollPreviewTitle).setVisibility(View.GONE);
            findViewById(R.id.gridViewLayout).setVisibility(View.GONE);
        }

        progress = new ProgressDialog(IssueDetailActivity.this);
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.pleaseWait));
        progress.setCancelable(true);

        categoryNameLL = (LinearLayout) findViewById(R.id.category_name_ll);
        categoryNameTV = (TextView) findViewById(R.id.category_name_tv);

        // Shows the category banner only in navigation-drawer layouts; onResume fills in its text
        // and colours.
        if(getResources().getBoolean(R.bool.navigationDrawer)) {
            categoryNameLL.setVisibility(View.VISIBLE);
        }

        btCancel = (ImageView) findViewById(R.id.btCancel);

        // Cancel hides the download bar, stops polling, cancels the queued download and deletes
        // the issue's data. It then rereads the issue so updateButton draws from the state after
        // deletion. onEvent repeats the same sequence.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) v.getParent()).setVisibility(View.INVISIBLE);
                // Polling is stopped first so the timer task does not keep rewriting the button
                // while the download is torn down.
                stopUpdate();
                indownload = false;
                App.getDownloaderController().cancelDownloadIssue(id_issue);
                App.deleteIssue(id_issue);
                actualIssue = datasource.getIssue(id_issue);
                updateButton();
            }
        });

        // Label is "Ed. " plus the issue number, with " | " and the date text appended only when
        // the dataEdicoes string is "true"; for number 42 without dates that is "Ed. 42". An empty
        // or null date text hides the label instead.
        if (this.actualIssue.getDataText() != null && this.actualIssue.getDataText().length() > 0){
            if (getResources().getString(R.string.dataEdicoes).equalsIgnoreCase("true")){
                ((TextView) findViewById(R.id.detailIssueText)).setText("Ed. " + this.actualIssue.getNumero() + " | " + this.actualIssue.getDataText());
            } else {
                ((TextView) findViewById(R.id.detailIssueText)).setText("Ed. " + this.actualIssue.getNumero());
            }
        } else {
            ((TextView) findViewById(R.id.detailIssueText)).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.detailIssueDescriptionText)).setText(this.actualIssue.getDescription());
        ((TextView) findViewById(R.id.detailIssueName)).setText(this.actualIssue.getTitulo());
        ((TextView) findViewById(R.id.detailClientName)).setText(publish.getCliente());
        ((TextView) findViewById(R.id.detailPublishDescriptionText)).setText(publish.getSobre());
        ((TextView) findViewById(R.id.detailPublishName)).setText(publish.getTitulo());
        ((TextView) findViewById(R.id.detailPublishCategory)).setText(category.getTitle());

        // The stored cover name may point at the thumbnail; every "_thumb" is swapped for
        // "_normal" to load the larger image, e.g. "cover_thumb.jpg" becomes "cover_normal.jpg".
        String capa = ImageFileName.getFileNameMavenFlip(this.actualIssue.getCapaedicao());
        Log.d("maven debug","capa em " + capa);
        if(capa.contains("_thumb")){
            capa = capa.replace("_thumb", "_normal");
        }
        // Config flag decides whether the category row is shown on this page.
        if(!getResources().getBoolean(R.bool.showCategoryOnDetailPage)){
            findViewById(R.id.detailPublishCategoryContainer).setVisibility(View.GONE);
        }

        final ImageView mImageView = findViewById(R.id.detailIssueImg);
        final ProgressBar progressBar = findViewById(R.id.progress);
        final String finalUrl = capa;
        // Posted so it runs after layout, when the image view has a measured width and height to
        // give Picasso's resize.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                // The image is scaled down to fit inside the view's bounds while keeping its
                // aspect ratio.
                Picasso.get()
                        .load(finalUrl)
                        .resize(mImageView.getWidth(), mImageView.getHeight())
                        .centerInside()
                        .into(mImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The Handler is created on the main thread, where Picasso
                                // delivers callbacks; the spinner stays up for one more second
                                // before the cover is revealed.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressBar != null){
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        mImageView.setVisibility(View.VISIBLE);
                                    }
                                },1000);


                            }

                            @Override
                            public void onError(Exception e) {
                                // On failure the spinner stays visible and the image view is
                                // hidden, so no broken cover is shown.
                                Log.e("ErrorPicasso", "issue detail");
                                if (progressBar != null){
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                                mImageView.setVisibility(View.INVISIBLE);
                            }
                        });
            }
        });


        // Preview URLs are stored as one string split on a comma followed by one space, e.g.
        // "a.jpg, b.jpg" gives two entries; an empty string gives a single empty entry.
        final ArrayList<String> items = new ArrayList<String>(
                Arrays.asList(this.actualIssue.getPreview().split(", ")));

        navigationBar.setAdapter(new PreviewThumbAdapter(this, items));

        // Tapping a thumbnail opens PhotosActivity with the full list and the tapped index.
        // Polling stops because this screen goes to the background; onResume restarts it if
        // indownload is still set.
        navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Intent intent = new Intent(IssueDetailActivity.this, PhotosActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("pics", items);
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                stopUpdate();
                startActivity(intent);
            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Subtitle is the issue title, or empty when the title is null.
        if (this.actualIssue != null
                && this.actualIssue.getTitulo() != null)
            getSupportActionBar().setSubtitle(this.actualIssue.getTitulo());
        else
            getSupportActionBar().setSubtitle("");

        Andamento = (ProgressBar) findViewById(R.id.progressBar);

        llDownload = (LinearLayout) findViewById(R.id.llDownload);
        bt = (TextView) findViewById(R.id.button);
        btnOnline = (TextView) findViewById(R.id.btnOnline);
        assinar = (TextView) findViewById(R.id.assinar);

        // The subscribe button starts hidden and is shown only after the subscription query
        // answers.
        if (assinar != null) {
            assinar.setVisibility(View.GONE);
        }

        // The billing query is asynchronous. Its callback stores hasSubscription first and then
        // hops to the UI thread, so updateButton and the menu read the fresh flag.
        BillingUtil billingUtil = new BillingUtil(this);
        billingUtil.hasSubscriptions(new BillingUtil.OnQueryPurchaseListener() {
            @Override
            public void hasSubscription(boolean hasSubscription) {
                IssueDetailActivity.this.hasSubscription = hasSubscription;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateButton();
                        // Runs after updateButton, so the incompatibility toast appears once the
                        // button is drawn.
                        showIncompatiblePdf();
                        // With the allow_modified_colors string set to "true", all three buttons
                        // use the view_issue_button colour.
                        if("true".equals(getResources().getString(R.string.allow_modified_colors))) {
                            (IssueDetailActivity.this.bt).setTextColor(getResources().getColor(R.color.view_issue_button));
                            if(assinar != null){
                                assinar.setTextColor(getResources().getColor(R.color.view_issue_button));
                            }
                            if(btnOnline != null){
                                btnOnline.setTextColor(getResources().getColor(R.color.view_issue_button));
                            }
                        }


                        if (assinar != null) {
                            // Subscribe is offered only when nobody is logged in, no subscription
                            // exists and at least one product is configured.
                            if (!App.isLogin() && !hasSubscription && getResources().getStringArray(R.array.products_array).length > 0){
                                assinar.setVisibility(View.VISIBLE);

                            }

                            // A non-empty urlClientPurchase opens that page in a web view.
                            // Otherwise a SubscribeFragment is added to the container with the
                            // issue id as an argument and pushed on the "subs" back stack.
                            assinar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String urlAssinar = getResources().getString(R.string.urlClientPurchase);
                                    if(!urlAssinar.isEmpty()){
                                        Intent assinar = new Intent(IssueDetailActivity.this, com.maven.noticias.WebViewActivity.class);
                                        assinar.putExtra("url",urlAssinar);
                                        assinar.putExtra("title","Assinar");
                                        startActivity(assinar);
                                    } else {
                                        SubscribeFragment fragment = SubscribeFragment.newInstance();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("idIssue",id_issue);
                                        fragment.setArguments(bundle);
                                        getSupportFragmentManager().beginTransaction()
                                                .add(R.id.container, fragment)
                                                .addToBackStack("subs")
                                                .commit();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // Purchases themselves are not used here; only the boolean from hasSubscription
            // matters.
            @Override
            public void getPurchaseProducts(List<? extends Purchase> purchases) {

            }
        });

        // Queues the download immediately and marks startDownload so polling can open the reader.
        // The timer itself is not started here; updateButton starts it when it finds an
        // in-progress status.
        if (extras.getBoolean("actionDownload", false)) {
            startDownload = true;
            App.getDownloaderController().addIssueForDownload(this.id_issue);
        }

        btnOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openViewActivityOnline(actualIssue);
            }
        });

        // Decides what the main button does from access type, login, purchase and subscription.
        // Each branch that downloads checks for status 0 (not downloaded): it queues the issue,
        // shows the progress bar and starts polling; any other status opens the reader instead.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // App.pages is cleared before anything opens, and startDownload lets the polling
                // task open the reader.
                startDownload = true;
                App.pages = null;

                // findViewById on the clicked view returns the view itself when its id matches, so
                // btn is the main button.
                TextView btn = (TextView) v.findViewById(R.id.button);

                LoginUser user = App.getLoginUser();
                // A flip user is a logged-in user whose isFlip flag is set; null means nobody is
                // logged in.
                boolean isFlip = user != null && user.isFlip();

                // The restricted branch runs unless the issue is free, or is a buy issue with a
                // flip user (except when isPermission is on, buy is not 2 and login is off), or is
                // a subscriber issue with a flip user. Example: a buy issue, flip user,
                // isPermission off fails the second clause and goes to the unrestricted branch.
                if ((!actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free))) &&
                        (!actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))
                                || !isFlip
                                || App.isPermission && actualIssue.getBuy() != 2 && !App.loginOn
                        )
                        && (!actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante))
                                || !isFlip)) {

                    // A subscriber-only issue with no flip user, while login is enabled, sends the
                    // user to log in.
                    if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && !isFlip && App.loginOn) {
                        openLogin(true);
                    } else if(hasSubscription){
                        // With an active subscription, a not-yet-downloaded issue is queued and
                        // the button switches to its downloading look; otherwise the reader opens.
                        if (actualIssue.getDownloadStatus() == 0) {
                            btn.setText(getResources().getText(R.string.downloading));
                            btn.setBackgroundResource(R.drawable.tag_baixando);

                            App.getDownloaderController().addIssueForDownload(actualIssue.getDbId());

                            llDownload.setVisibility(View.VISIBLE);
                            btn.setBackgroundResource(R.drawable.tag_baixando);
                            btn.setText(getResources().getText(R.string.downloading));
                            btnOnline.setVisibility(View.GONE);
                            startUpdate();
                        } else {
                            openViewIssue(actualIssue.getDbId());
                        }

                    } else {
                        // Buy issue, no flip user, login on: buy == 1 marks it as purchased
                        // (onActivityResult sets that flag), so it downloads or opens. Any other
                        // value shows the purchase dialog.
                        if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && !isFlip && App.loginOn) {
                            if (actualIssue.getBuy() == 1) {
                                if (actualIssue.getDownloadStatus() == 0) {
                                    btn.setText(getResources().getText(R.string.downloading));
                                    btn.setBackgroundResource(R.drawable.tag_baixando);

                                    App.getDownloaderController().addIssueForDownload(actualIssue.getDbId());

                                    llDownload.setVisibility(View.VISIBLE);

                                    btn.setBackgroundResource(R.drawable.tag_baixando);
                                    btn.setText(getResources().getText(R.string.downloading));

                                    btnOnline.setVisibility(View.GONE);
                                    startUpdate();
                                } else {
                                    openViewIssue(actualIssue.getDbId());
                                }
                            } else {
                                // The purchase dialog gets the issue and the publication captured
                                // from onCreate.
                                BuyDialog buyModal = new BuyDialog
                                        (IssueDetailActivity.this, actualIssue, publish);

                                buyModal.show(getFragmentManager(), "loginbuy");
                            }
                        } else if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))) {
                            // A buy issue not marked purchased may still download when both login
                            // and isPermission are on. Otherwise the subscribe fragment opens,
                            // here without the issue id argument.
                            if (actualIssue.getBuy() != 1) {
                                if (App.loginOn && App.isPermission) {
                                    if (actualIssue.getDownloadStatus() == 0) {
                                        btn.setText(getResources().getText(R.string.downloading));
                                        btn.setBackgroundResource(R.drawable.tag_baixando);

                                        App.getDownloaderController().addIssueForDownload(actualIssue.getDbId());
                                        llDownload.setVisibility(View.VISIBLE);
                                        btn.setBackgroundResource(R.drawable.tag_baixando);
                                        btn.setText(getResources().getText(R.string.downloading));
                                        btnOnline.setVisibility(View.GONE);
                                        startUpdate();
                                    } else {
                                        openViewIssue(actualIssue.getDbId());
                                    }
                                } else {
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    ft.add(R.id.container, SubscribeFragment.newInstance())
                                            .addToBackStack("subs").commit();
                                }
                            } else {
                                // Purchased buy issue: download or open, as in the other branches.
                                if (actualIssue.getDownloadStatus() == 0) {
                                    btn.setText(getResources().getText(R.string.downloading));
                                    btn.setBackgroundResource(R.drawable.tag_baixando);

                                    App.getDownloaderController().addIssueForDownload(actualIssue.getDbId());

                                    llDownload.setVisibility(View.VISIBLE);

                                    btn.setBackgroundResource(R.drawable.tag_baixando);
                                    btn.setText(getResources().getText(R.string.downloading));

                                    // On this path the online button stays visible while
                                    // downloading.
                                    btnOnline.setVisibility(View.VISIBLE);
                                    startUpdate();
                                } else {
                                    openViewIssue(actualIssue.getDbId());
                                }
                            }
                        }
                    }
                } else {
                    // Unrestricted branch: while permission validation is enabled, a
                    // not-yet-downloaded, non-free issue with isPermission on, buy other than 2
                    // and no subscription gets a permission error dialog instead of a download.
                    if (!getResources().getBoolean(R.bool.disable_permissions_validation) && actualIssue.getDownloadStatus() == 0 && App.isPermission && actualIssue.getBuy() != 2
                            && !actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free)) && !hasSubscription) {

                        final AlertDialog alertDialog = new AlertDialog.Builder
                                (IssueDetailActivity.this).create();
                        alertDialog.setTitle(R.string.loginError);
                        alertDialog.setMessage(getResources().getString(R.string.loginPermissionErrorMsg));
                        alertDialog.setButton(
                                getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.hide();
                                    }
                                });
                        alertDialog.show();
                    } else {
                        // Otherwise the usual rule applies: status 0 queues the download and
                        // starts polling, any other status opens the reader.
                        if (actualIssue.getDownloadStatus() == 0) {
                            btn.setText(getResources().getText(R.string.downloading));
                            btn.setBackgroundResource(R.drawable.tag_baixando);

                            App.getDownloaderController().addIssueForDownload(actualIssue.getDbId());

                            llDownload.setVisibility(View.VISIBLE);
                            btn.setBackgroundResource(R.drawable.tag_baixando);
                            btn.setText(getResources().getText(R.string.downloading));
                            btnOnline.setVisibility(View.GONE);
                            startUpdate();
                        } else {
                            openViewIssue(actualIssue.getDbId());
                        }
                    }
                }
            }
        });

        // The icon is tagged with the issue; mButtonFav toggles it, and favority 1 shows the
        // filled icon.
        ImageView img = (ImageView) findViewById(R.id.fav);
        if (this.actualIssue != null) {
            img.setTag(this.actualIssue);
            img.setOnClickListener(mButtonFav);
            if (actualIssue.getFavority() == 1) {
                img.setImageResource(R.drawable.botaofavoritarrevista);
            } else {
                img.setImageResource(R.drawable.botaofavoritarrevistaapagado);
            }
        }

        //LOAD BACKGROUND
        if (publish != null) {

            // Holds the orientation constant, not a rotation angle; landscape uses the landscape
            // background URL and anything else uses the portrait one. A null or empty URL leaves
            // the background unloaded.
            int rotation = getResources().getConfiguration().orientation;

            if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
                if (publish.getBackgroundlandscape() != null && !publish.getBackgroundlandscape().isEmpty()) {
                    final ImageView bg = (ImageView) findViewById(R.id.imgFundo);
                    Picasso.get().load(publish.getBackgroundlandscape()).into(bg);
                }
            } else {
                if (publish.getBackgroundportrait() != null && !publish.getBackgroundportrait().isEmpty()) {
                    final ImageView bg = (ImageView) findViewById(R.id.imgFundo);
                    Picasso.get().load(publish.getBackgroundportrait()).into(bg);
                }
            }
        }
    }

    /**
     * Shows a long toast only when the intent explicitly sets "hasCompatibilityPdf" to false; a
     * missing extra counts as compatible.
     */
    private void showIncompatiblePdf(){
        boolean compability = getIntent().getExtras().getBoolean("hasCompatibilityPdf", true);
        if(!compability){
            final Toast toast = Toast.makeText(this, R.string.pdf_nao_compativel, Toast.LENGTH_LONG);
            // A text toast has no view of its own from Android 11 on; it shows uncoloured.
            View view = toast.getView();
            if (view != null) {
                // The toast background is tinted with the complement of the button colour and the
                // text uses the button colour itself, so the two stay in contrast.
                int color_invert = getComplimentColor(getResources().getColor(R.color.view_issue_button));

                view.getBackground().setColorFilter(color_invert, PorterDuff.Mode.SRC_IN);

                TextView text = (TextView) view.findViewById(android.R.id.message);
                text.setTextColor(getResources().getColor(R.color.view_issue_button));
            }

            toast.show();
        }
    }

    /**
     * Inverts each RGB channel and keeps alpha, e.g. 0xFF336699 becomes 0xFFCC9966: red 0x33 →
     * 0xCC, green 0x66 → 0x99, blue 0x99 → 0x66.
     */
    private int getComplimentColor(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        // Bitwise NOT flips all 32 bits; masking with 0xff keeps only the low byte, giving 255
        // minus the channel.
        red = (~red) & 0xff;
        blue = (~blue) & 0xff;
        green = (~green) & 0xff;
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Shows the loading dialog and then adds a web view fragment on the "subs" back stack; the
     * dialog stays up until stopProgress is called.
     */
    public void openWv(String url){
        showProgress();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, WebviewFragment.newInstance(url))
                .addToBackStack("subs").commit();
    }

    public void showProgress() {
        if (progress != null){
            progress.show();;
        }
    }

    /**
     * Dismisses only a dialog that is currently showing, so repeated calls do nothing.
     */
    public void stopProgress() {
        if (progress != null && progress.isShowing()){
            progress.dismiss();
        }
    }

    /**
     * SKU list indexed by subscribe's position argument; it stays null until getSubsTeste fills
     * it.
     */
    private List<SkuDetails> subs;
    private boolean hasSubscription = false;

    public List<SkuDetails> getSubs(){
        return subs;
    }

    /**
     * Builds three fixed subscription entries from hand-built JSON, replaces subs with them and
     * returns the list. A JSON error is only printed: if one SkuDetails fails to parse, that entry
     * and the ones after it in the second try stay null in the list.
     */
    public List<SkuDetails> getSubsTeste() {
        JSONObject product1 = new JSONObject();
        JSONObject product2 = new JSONObject();
        JSONObject product3 = new JSONObject();
        try {
            product1.put("productId","IDPRODUCT1");
            product1.put("title","Produto 1");
            product1.put("description","muito bala 1");
            product1.put("isSubscription",true);
            product1.put("currency","Reais");
            product3.put("priceValue",Double.valueOf("10.00"));
            product1.put("subscriptionPeriod","1 meses");
            product1.put("subscriptionFreeTrialPeriod", "1 mês");
            product1.put("haveTrialPeriod",true);
            product1.put("introductoryPriceValue",1.99);
            product1.put("introductoryPricePeriod","1");
            product1.put("haveIntroductoryPeriod",true);
            product1.put("introductoryPriceCycles",1);

            product2.put("productId","IDPRODUCT2");
            product2.put("title","Produto 2");
            product2.put("description","muito bala 2");
            product2.put("isSubscription",true);
            product2.put("currency","Reais");
            product3.put("priceValue",Double.valueOf("20.00"));
            product2.put("subscriptionPeriod","2 meses");
            product2.put("subscriptionFreeTrialPeriod", "2 mês");
            product2.put("haveTrialPeriod",true);
            product2.put("introductoryPriceValue",2.99);
            product2.put("introductoryPricePeriod","2");
            product2.put("haveIntroductoryPeriod",true);
            product2.put("introductoryPriceCycles",2);

            product3.put("productId","IDPRODUCT3");
            product3.put("title","Produto 3");
            product3.put("description","muito bala 3");
            product3.put("isSubscription",true);
            product3.put("currency","Reais");
            product3.put("priceValue",Double.valueOf("30.00"));
            product3.put("subscriptionPeriod","3 meses");
            product3.put("subscriptionFreeTrialPeriod", "3 mês");
            product3.put("haveTrialPeriod",true);
            product3.put("introductoryPriceValue",3.99);
            product3.put("introductoryPricePeriod","3");
            product3.put("haveIntroductoryPeriod",true);
            product3.put("introductoryPriceCycles",3);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SkuDetails skuDetails1 = null;
        SkuDetails skuDetails2 = null;
        SkuDetails skuDetails3 = null;
        try {
            skuDetails1 = new SkuDetails("subs",product1.toString());
            skuDetails2 = new SkuDetails("subs",product2.toString());
            skuDetails3 = new SkuDetails("subs",product3.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        subs = new ArrayList<>();
        subs.add(skuDetails1);
        subs.add(skuDetails2);
        subs.add(skuDetails3);

        return subs;
    }

    /**
     * Subscribes to the plan chosen in SubscribeFragment (-1 = none chosen) through the store.
     */
    public void subscribe(int position) throws RemoteException {
        // Position indexes subs, so subs must be filled first. The chosen SKU is matched against
        // the subscriptions the store reports, and the matching product starts a purchase.
        if (position == -1) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.billing_select_message), Toast.LENGTH_SHORT).show();
        } else {
            final String sku = subs.get(position).getSku();
            Log.d(BILLING_TAG, "subs selected = " + sku);
            final BillingUtil billingUtil = new BillingUtil(this);
            // Products are queried fresh from the store so the purchase uses the store's own
            // SkuDetails object rather than the local one.
            billingUtil.querySubscription(new BillingUtil.OnQueryProductsListener() {
                @Override
                public void onQuerySuccess(List<? extends com.android.billingclient.api.SkuDetails> products) {
                    for (com.android.billingclient.api.SkuDetails product : products) {
                        if (product.getSku().equals(sku)) {
                            billingUtil.purchase(IssueDetailActivity.this, product, new BillingUtil.OnPurchaseListener() {
                                @Override
                                public void onPurchaseSuccess(Purchase purchase) {
                                    // The purchase callback may not be on the UI thread, so the
                                    // flag is set here and the button is redrawn through
                                    // runOnUiThread.
                                    hasSubscription = true;
                                    runOnUiThread(() -> updateButton());
                                }

                                @Override
                                public void onPurchaseFailure(BillingError billingError) {
                                    Log.e(BILLING_TAG, billingError.getDebugMessage());
                                }
                            });
                        }
                    }
                }

                @Override
                public void onQueryFailure(BillingError billingError) {
                    Log.e(BILLING_TAG, billingError.getDebugMessage());
                }
            });
        }
    }

    /**
     * Rereads the issue first so the toggle works from the stored favourite state. 0 becomes 1
     * with the filled icon, any other value becomes 0 with the dimmed icon, and the result is
     * saved with updateFavIssue.
     */
    public View.OnClickListener mButtonFav = new View.OnClickListener() {
        public void onClick(View v) {
            actualIssue = datasource.getIssue(actualIssue.getDbId());
            if (actualIssue.getFavority() == 0) {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevista);
                actualIssue.setFavority(1);
            } else {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
                actualIssue.setFavority(0);
            }

            datasource.updateFavIssue(actualIssue);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu is inflated only when show_context_menu_on_details is "true"; otherwise an empty
     * menu is returned. Login and logout start hidden without a flip user or with a subscription,
     * and onPrepareOptionsMenu can show them again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if("true".equals(getResources().getString(R.string.show_context_menu_on_details))) {
            Log.d("maven debug", "menu create");
            getMenuInflater().inflate(R.menu.publish, menu);
            // Associate searchable configuration with the SearchView
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // Binds the search field to the searchable configuration of this activity's component.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
            LoginUser user = App.getLoginUser();

            if (user == null || !user.isFlip() || hasSubscription) {
                menu.findItem(R.id.menuLogin).setVisible(false);
                menu.findItem(R.id.menuLogout).setVisible(false);
            }

            if (!App.languageOn) {
                menu.findItem(R.id.menu_language).setVisible(false);
            }
            if (!App.newsOn) {
                menu.findItem(R.id.menu_news).setVisible(false);
            }

            if (!App.aboutOn) { //menu sobre
                menu.findItem(R.id.menu_sobre).setVisible(false);
            }

            // Contact is shown in every inflated menu; the other items follow App feature flags.
            menu.findItem(R.id.action_contact).setVisible(true);

            if (App.appRelatedOn) {
                menu.findItem(R.id.menuAppRelated).setVisible(true);
            } else {
                menu.findItem(R.id.menuAppRelated).setVisible(false);
            }

            // Help is hidden when no help text is configured for this screen.
            if (getResources().getString(R.string.help_issueDetail).isEmpty()) {
                menu.findItem(R.id.menu_help).setVisible(false);
            }
        }


        return true;
    }


    /**
     * Runs before each menu display, and again after invalidateOptionsMenu in onResume. With login
     * on, a flip user sees logout and anyone else sees login; a subscription hides both. It uses
     * the same flag as onCreateOptionsMenu, so the items exist whenever they are looked up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if("true".equals(getResources().getString(R.string.show_context_menu_on_details))) {
            Log.d("maven debug", "menu prepare " + App.loginOn);
            if (App.loginOn) {
                MenuItem login = menu.findItem(R.id.menuLogin);
                MenuItem logout = menu.findItem(R.id.menuLogout);

                LoginUser user = App.getLoginUser();
                if (user != null && user.isFlip()) {
                    logout.setVisible(true);
                    login.setVisible(false);
                } else {
                    logout.setVisible(false);
                    login.setVisible(true);
                }

                if(hasSubscription){
                    logout.setVisible(false);
                    login.setVisible(false);
                }
            }
        }

        return true;
    }

    /**
     * Reads permission.xml from the app's private files and returns true if any entry's ed equals
     * the issue's ed. A missing file or a read error is logged and yields false.
     */
    private boolean checkPermission() {
        try {
            InputStream fis = openFileInput("permission.xml");
            PermissionXmlParser parser = new PermissionXmlParser();
            ArrayList<Permission> list = parser.parseXml(fis);
            fis.close();

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getEd().equals(this.actualIssue.getEd())) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("checkPermission", "FileNotFoundException::" + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.e("checkPermission", "IOException::" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Draws the main button, the online button and the download bar from the current issue. Which
     * of two rule sets applies depends on disable_permissions_validation: with it on, the download
     * state and access type decide; with it off, only login and the permission file matter.
     */
    public void updateButton() {

        LoginUser user = App.getLoginUser();
        boolean isFlip = user != null && user.isFlip();

        // When this flag is true, the per-issue access rules below are used instead of the
        // permission-file check.
        boolean isLiberaToken = getResources().getBoolean(R.bool.disable_permissions_validation);

        if (isLiberaToken) {

            // A started download on a compatible PDF shows progress. Statuses 10 and 20 count as
            // in progress, and so does any status under 100 when readerPDF is set; status 30 or
            // more is otherwise ready to view.
            if ((this.actualIssue.getDownloadStatus() != 0) && getIntent().getExtras().getBoolean("hasCompatibilityPdf", true)) {
                if (this.actualIssue.getDownloadStatus() == 10 ||
                    this.actualIssue.getDownloadStatus() == 20 ||
                    getResources().getBoolean(R.bool.readerPDF) && this.actualIssue.getDownloadStatus() < 100) {

                    Andamento.setMax(this.actualIssue.getDownloadMax());
                    Andamento.setProgress(this.actualIssue.getDownloadActual());
                    btnOnline.setVisibility(View.GONE);
                    // Float division: 25 of 100 is 0.25 > 0.2, so the button already offers
                    // viewing; 10 of 100 shows downloading. A max of 0 gives NaN (downloading) or
                    // Infinity (view).
                    if (((float) this.actualIssue.getDownloadActual()) / ((float) this.actualIssue.getDownloadMax()) > 0.2) {
                        bt.setBackgroundResource(R.drawable.tag_japode);
                        bt.setText(getResources().getText(R.string.view));
                    } else {
                        bt.setBackgroundResource(R.drawable.tag_baixando);
                        bt.setText(getResources().getText(R.string.downloading));
                    }
                    llDownload.setVisibility(View.VISIBLE);
                    // Keeps polling while in progress; startUpdate does nothing if a timer already
                    // runs.
                    startUpdate();
                } else if (this.actualIssue.getDownloadStatus() >= 30) {//viewer
                    // Finished issue: the view label, and the online button too when readerPDF is
                    // set.
                    bt.setText(getResources().getText(R.string.view));
                    bt.setBackgroundResource(R.drawable.tag_ver);
                    if (getResources().getBoolean(R.bool.readerPDF)) {
                        btnOnline.setVisibility(View.VISIBLE);
                        btnOnline.setBackgroundResource(R.drawable.tag_ver);
                    } else {
                        btnOnline.setVisibility(View.GONE);
                    }
                    llDownload.setVisibility(View.GONE);
                }
            } else {

                // Nothing downloaded yet: the branch order matters, since free issues match first
                // and the subscription clause further down catches any remaining access type.
                if (this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free))) {
                    bt.setText(getResources().getText(R.string.priceFree));
                    bt.setBackgroundResource(R.drawable.tag_free);
                    if (getResources().getBoolean(R.bool.readerPDF)) {
                        btnOnline.setVisibility(View.VISIBLE);
                        btnOnline.setBackgroundResource(R.drawable.tag_free);
                    } else {
                        btnOnline.setVisibility(View.GONE);
                    }
                } else if (this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && !App.isPermission) {
                    // Subscriber issue without isPermission: a flip user may download; anyone else
                    // sees a login or subscriber label.
                    if (isFlip) {
                        bt.setText(getResources().getText(R.string.download));
                        bt.setBackgroundResource(R.drawable.tag_comprada);
                        if (getResources().getBoolean(R.bool.readerPDF)) {
                            btnOnline.setVisibility(View.VISIBLE);
                            btnOnline.setBackgroundResource(R.drawable.tag_comprada);
                        } else {
                            btnOnline.setVisibility(View.GONE);
                        }
                    } else {
                        if (isLiberaToken) {
                            bt.setText(getResources().getText(R.string.login));
                            bt.setBackgroundResource(R.drawable.tag_comprada);
                            btnOnline.setVisibility(View.GONE);
                        } else {
                            bt.setText(getResources().getText(R.string.priceAssinante));
                            bt.setBackgroundResource(R.drawable.tag_assinante);
                            btnOnline.setVisibility(View.GONE);
                        }
                    }
                } else if (
                        this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && App.isPermission
                        || hasSubscription
                ) {
                    // Reached for subscriber issues with isPermission on, or for any non-free
                    // access type when hasSubscription is set. && binds tighter than ||, so this
                    // reads (subscription and buy == 2) or flip user.
                    if (hasSubscription && this.actualIssue.getBuy() == 2 || isFlip) {
                        bt.setText(getResources().getText(R.string.download));
                        bt.setBackgroundResource(R.drawable.tag_comprada);
                        if (getResources().getBoolean(R.bool.readerPDF)) {
                            btnOnline.setVisibility(View.VISIBLE);
                            btnOnline.setBackgroundResource(R.drawable.tag_comprada);
                        } else {
                            btnOnline.setVisibility(View.GONE);
                        }
                    } else {
                        if (isLiberaToken && App.isLogin && App.loginOn) {
                            bt.setText(getResources().getText(R.string.download));
                            bt.setBackgroundResource(R.drawable.tag_comprada);
                            if (getResources().getBoolean(R.bool.readerPDF)) {
                                btnOnline.setVisibility(View.VISIBLE);
                                btnOnline.setBackgroundResource(R.drawable.tag_comprada);
                            } else {
                                btnOnline.setVisibility(View.GONE);
                            }
                        } else {
                            bt.setText(getResources().getText(R.string.priceAssinante));
                            bt.setBackgroundResource(R.drawable.tag_paga);
                            btnOnline.setVisibility(View.GONE);
                            btnOnline.setBackgroundResource(R.drawable.tag_paga);
                        }
                    }

                } else if (this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && actualIssue.getBuy() != 1) {
                    // Unpurchased buy issue: a logged-in app can download, otherwise the paid
                    // price label is shown.
                    if (((MavenFlipApp) getApplicationContext()).isLogin) {
                        bt.setText(getResources().getText(R.string.download));
                        bt.setBackgroundResource(R.drawable.tag_comprada);
                        if (getResources().getBoolean(R.bool.readerPDF)) {
                            btnOnline.setVisibility(View.VISIBLE);
                            btnOnline.setBackgroundResource(R.drawable.tag_comprada);
                        } else {
                            btnOnline.setVisibility(View.GONE);
                        }
                    } else {
                        bt.setText(getResources().getText(R.string.pricePago));
                        bt.setBackgroundResource(R.drawable.tag_paga);
                        btnOnline.setVisibility(View.GONE);
                    }
                } else if (this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))) {
                    // Remaining buy issues have buy == 1, i.e. purchased, so they show download.
                    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                    if (getResources().getBoolean(R.bool.readerPDF)) {
                        btnOnline.setVisibility(View.VISIBLE);
                        btnOnline.setBackgroundResource(R.drawable.tag_comprada);
                    } else {
                        btnOnline.setVisibility(View.GONE);
                    }
                }
                // The download bar is hidden whenever nothing has been downloaded yet.
                llDownload.setVisibility(View.GONE);
            }
        } else {

            // With validation on: nobody logged in shows the subscriber label; a free issue or an
            // edition listed in permission.xml shows free; anything else shows the no-permission
            // text.
            boolean isFree = this.actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free));

            if (!App.isLogin) {
                bt.setText(getResources().getText(R.string.priceAssinante));
                bt.setBackgroundResource(R.drawable.tag_assinante);
                btnOnline.setVisibility(View.GONE);
            } else if (isFree || checkPermission()) {
                bt.setText(getResources().getText(R.string.priceFree));
                bt.setBackgroundResource(R.drawable.tag_free);
                if (getResources().getBoolean(R.bool.readerPDF)) {
                    btnOnline.setVisibility(View.VISIBLE);
                    btnOnline.setBackgroundResource(R.drawable.tag_free);
                } else {
                    btnOnline.setVisibility(View.GONE);
                }
            } else {
                bt.setText(getResources().getText(R.string.nopermission));
                btnOnline.setVisibility(View.GONE);
            }
            llDownload.setVisibility(View.GONE);
        }

    }

    /**
     * Handles the result of purchase request 1001: the productId in the returned purchase JSON
     * finds the issue by SKU, which is marked bought (buy = 1), saved and opened. Any failure,
     * including a missing issue, is only printed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                try {
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    Issue issueTemp = datasource.getIssueBySku(sku);
                    issueTemp.setBuy(1);
                    datasource.updateIssuePricePlayBySku(issueTemp);

                    openViewIssue(issueTemp.getDbId());
                } catch (JSONException e) {
                    System.out.print("Failed to parse purchase data.");
                    e.printStackTrace();
                } catch (Exception ex) {
                    System.out.print("Failed.");
                    ex.printStackTrace();
                }
            } else {
                System.out.print("maven - Ops, result nao ok");
            }
        }
    }

    /**
     * Opens the category of this issue's publication through the inherited openCategory.
     */
    public void openCat(View v){
        openCategory(this.category.getCategoryId());
    }

    /**
     * Refreshes everything that may have changed while away: category banner, issue state, button,
     * polling and menu.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Guarded because update() calls onResume again while already registered, and EventBus
        // rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if(getResources().getBoolean(R.bool.navigationDrawer)) {
            // The banner copies the current drawer category's name and colours if one is set and
            // visible; otherwise it shows the default release label in the drawer's own colours.
            if(App.currentCategoryEvent != null && App.currentCategoryEvent.visibility != View.GONE && App.currentCategoryEvent.menuItem != null) {
                categoryNameLL.setVisibility(View.VISIBLE);
                categoryNameTV.setText(App.currentCategoryEvent.menuItem.nome);
                // Color.parseColor throws on malformed colour strings; the error is printed and
                // the previous colour stays.
                if(App.currentCategoryEvent.menuItem.bgcolor != null) {
                    try {
                        categoryNameLL.setBackgroundColor(Color.parseColor(App.currentCategoryEvent.menuItem.bgcolor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(App.currentCategoryEvent.menuItem.color != null) {
                    try {
                        categoryNameTV.setTextColor(Color.parseColor(App.currentCategoryEvent.menuItem.color));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                categoryNameTV.setText(getResources().getString(R.string.lancamentos));
                categoryNameTV.setTextColor(getResources().getColor(R.color.navigationDrawerItemTextColor));
                categoryNameLL.setBackgroundColor(getResources().getColor(R.color.navigationDrawerColor));
            }
        }

        // Reloaded so downloads, purchases or deletions made elsewhere show in the button.
        this.actualIssue = this.datasource.getIssue(this.id_issue);
        this.actualPublish = datasource.getPublish(actualIssue.getIdPublish());

        this.updateButton();

        // Restarts polling that onStop or a thumbnail tap stopped while a download was still
        // tracked.
        if (this.indownload) {
            this.startUpdate();
        }

        // Forces onPrepareOptionsMenu to run again with the current login and subscription state.
        invalidateOptionsMenu();
    }

    /**
     * Non-null only while polling; startUpdate creates it and stopUpdate discards it.
     */
    private Timer autoupdate;

    /**
     * Idempotent: if a timer exists nothing changes. The first poll comes after 2 s and then every
     * 3 s on the timer's own thread.
     */
    private void startUpdate() {
        if (this.autoupdate == null) {
            this.autoupdate = new Timer();
            this.autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000L, 3000L);
            this.indownload = true;
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is nulled and the next
     * startUpdate builds a new one. indownload is left as is.
     */
    private void stopUpdate() {
        if (this.autoupdate != null) {
            this.autoupdate.cancel();
            this.autoupdate.purge();
            this.autoupdate = null;
        }
    }

    /**
     * Polling step; the timer thread only hops to the UI thread, where the repository read and all
     * view updates happen.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (id_issue > 0) {

                        try {
                            // If the lookup returns null or throws, the previous actualIssue is
                            // kept and drawn again.
                            Issue i = datasource.getIssue(id_issue);
                            if (i != null) {
                                actualIssue = i;
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }

                        // Progress mirrors the issue's counters; if max is smaller than actual,
                        // ProgressBar clamps progress to max.
                        Andamento.setMax(actualIssue.getDownloadMax());
                        Andamento.setProgress(actualIssue.getDownloadActual());

                        // The int status is widened to float, so only exactly 30 counts as
                        // finished; other statuses take the progress path.
                        if (actualIssue.getDownloadStatus() == 30f) {
                            bt.setBackgroundResource(R.drawable.tag_ver);
                            bt.setText(getResources().getText(R.string.view));
                            llDownload.setVisibility(View.GONE);
                        } else {
                            // The threshold here is one third: 40 of 100 gives 0.4 and switches
                            // the button to view, while 30 of 100 stays on downloading.
                            if (((float) actualIssue.getDownloadActual()) / ((float) actualIssue.getDownloadMax()) > 0.33) {
                                bt.setBackgroundResource(R.drawable.tag_japode);
                                bt.setText(getResources().getText(R.string.view));

                                // Opens the reader once, and only when this screen started the
                                // download.
                                if (startDownload && !opened) {
                                    opened = true;
                                    openViewIssue(actualIssue.getDbId());
                                }


                            } else {
                                bt.setBackgroundResource(R.drawable.tag_baixando);
                                bt.setText(getResources().getText(R.string.downloading));
                            }

                        }

                    }
                }
            });
        }
    }

    /**
     * Unregistering is wrapped so super.onStop runs even if it throws; polling then stops, while
     * indownload stays set for onResume.
     */
    @Override
    protected void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } finally {
            super.onStop();
        }
        stopUpdate();

    }

    @Override
    protected void onDestroy() {
        // After the activity's own teardown, the application object's onDestroy is called as well.
        super.onDestroy();
        ((MavenFlipApp) IssueDetailActivity.this.getApplicationContext()).onDestroy();
    }

    @Override
    public void receivedBroadcast() {

    }

    /**
     * Reruns the onResume refresh on demand, including its guarded EventBus registration.
     */
    public void update() {
        onResume();
    }


    /**
     * Redraws through update(); the background image chosen by orientation is only loaded in
     * onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        update();

    }

    public void showLoader() {
    }

    /**
     * Delivered on the main thread and only while registered between onResume and onStop. It runs
     * the same cancel-and-delete sequence as the cancel button, but hides the download bar with
     * GONE rather than INVISIBLE.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventUpdateDownloadingButton event) {
        ((LinearLayout) btCancel.getParent()).setVisibility(View.GONE);
        stopUpdate();
        indownload = false;
        App.getDownloaderController().cancelDownloadIssue(id_issue);
        App.deleteIssue(id_issue);
        actualIssue = datasource.getIssue(id_issue);
        updateButton();
    }


}
