/*
 * Shows the app's settings screen, loads the current values from App.getConfig() into its
 * checkboxes, spinners and labels, and writes each change back to Config before calling
 * App.saveConfig. Changes to Wi-Fi-only, auto download and how many editions to keep also trigger
 * follow-up calls on App. Two dialog fragments offer another way to choose interactivity and
 * editions kept. They report back through EventBus events, and the matching onEvent handlers
 * refresh the labels. The activity registers with EventBus in onResume and unregisters in
 * onDestroy.
 */
package com.maven.mavenflip.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;

import com.maven.mavenflip.BuildConfig;
import com.maven.mavenflip.R;
import com.maven.mavenflip.events.EventInteractivitySelected;
import com.maven.mavenflip.events.EventKeepAvailableSelected;
import com.maven.mavenflip.model.Config;
import com.maven.mavenflip.view.dialog.InteractivityDialog;
import com.maven.mavenflip.view.dialog.KeepAvailableDialog;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends MavenFlipBaseActivity {
    private Context context;
    private TextView txtVersion;
    private TextView privacyItem;
    private CheckBox checkBoxWIFI;
    private CheckBox checkBoxThumb;
    private Spinner spinner;
    private Spinner spinnerKeepAvailable;
    private CheckBox checkBoxReceiveNotifications;
    private CheckBox checkBoxSinglePageLandscape;
    private TextView txtInteractivityExplanation;
    private ImageView interactivityHelpIM;
    private LinearLayout singlePageLandscapeLL;
    /**
     * Tracks whether the interactivity explanation is meant to be shown, so each tap on the help
     * icon flips between fading it in and fading it out.
     */
    private boolean interactivityHelpIsDisplayed = false;
    private TextView txtPolice;
    private LinearLayout configNetwork1;
    private LinearLayout configNetwork2;
    private LinearLayout configNetwork3;
    private LinearLayout configNetwork4;
    private LinearLayout configNetwork5;
    private LinearLayout configNetwork6;
    private CheckBox checkBoxAutoDownload;
    private View view1;
    private View view2;
    private View view3;
    private View view4;
    private View view5;
    private InteractivityDialog interactivityDialog;
    private KeepAvailableDialog keepAvailableDialog;
    private TextView interactivitySelected;
    private TextView keepAvailableSelected;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate and setContentView, so it is in place
        // before the layout is inflated.
        EdgeToEdge.enable(SettingsActivity.this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        context = this;
        // Must run after setContentView, because every view field is null until findviews looks it
        // up in the inflated layout.
        findviews();

        updateDate();


        // getSupportActionBar returns null when the theme has no action bar; the resulting
        // exception is caught so the screen still opens without an up button.
        try {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txtPolice.setPaintFlags(txtPolice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The link only forwards the tap to privacyItem, so it opens whatever listener privacyItem
        // has when tapped, which is the one registered further down.
        txtPolice.setOnClickListener(view -> privacyItem.performClick());

        // Spinner positions double as the stored interactivity code: 0 is "Sim", 1 is "Não" and 2
        // is "Misto", the same values tested below and in onEvent.
        String[] interactivityArray = new String[]{"Sim", "Não", "Misto"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, interactivityArray);
        spinner.setAdapter(adapter);

        Config config = App.getConfig();

        // Initial values are applied before any listener is attached, so filling the screen here
        // does not save Config again or trigger downloads.
        spinner.setSelection(config.getDownloadInteractivity());

        // Position i stands for i + 1 editions for 0 to 6, and position 7 means all editions,
        // matching the label logic at the end of onCreate.
        String[] keepAvailable = new String[]{"1", "2", "3", "4", "5", "6", "7", "Todas"};
        ArrayAdapter<String> adapterKeepAvailable = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, keepAvailable);
        spinnerKeepAvailable.setAdapter(adapterKeepAvailable);

        spinnerKeepAvailable.setSelection(config.getKeepAvailableValue());

        checkBoxThumb.setChecked(config.isDownloadThumbs());
        checkBoxWIFI.setChecked(config.isOnlyWifi());
        checkBoxSinglePageLandscape.setChecked(config.isSinglePageLandscape());
        checkBoxReceiveNotifications.setChecked(config.isReceiveNotifications());
        checkBoxAutoDownload.setChecked(config.isAutoDownload());


        // The single-page landscape option is shown only for interactivity code 0; codes 1 and 2
        // hide the whole row.
        if (config.getDownloadInteractivity() == 1 || config.getDownloadInteractivity() == 2) {
            singlePageLandscapeLL.setVisibility(View.GONE);
        } else {
            singlePageLandscapeLL.setVisibility(View.VISIBLE);
        }


        String interatividadeHTML = getResources().getString(R.string.explicacao_interatividade);
        Html.fromHtml(interatividadeHTML);
        txtInteractivityExplanation.setText(getText(R.string.explicacao_interatividade));


        checkBoxWIFI.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.getConfig().setOnlyWifi(b);
                App.saveConfig();
                Log.d("SETTINGS", "WIFI " + b);
                // The running download is restarted so the new Wi-Fi-only setting applies to
                // transfers already in progress.
                App.getDownloaderController().restartDownload();
            }
        });

        checkBoxThumb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.getConfig().setDownloadThumbs(b);
                App.saveConfig();

                Log.d("SETTINGS", "thumb " + b);

            }
        });

        checkBoxReceiveNotifications.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.getConfig().setReceiveNotifications(b);
                App.saveConfig();

                Log.d("SETTINGS", "thumb " + b);

            }
        });

        checkBoxSinglePageLandscape.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.getConfig().setSinglePageLandscape(b);
                App.saveConfig();

                Log.d("SETTINGS", "thumb " + b);

            }
        });

        checkBoxAutoDownload.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);

                // Turning auto download on clears the "storageDialog" flag in default
                // SharedPreferences; turning it off leaves that flag unchanged.
                if (b) {
                    sp.edit().putBoolean("storageDialog", false).apply();
                }

                // The first time auto download is turned on, the user has to confirm it
                if (!sp.getBoolean("autoFirstTime", false) && b) {
                    // The dialog cannot be dismissed without a button, so the setting stays
                    // unchanged until the user confirms or cancels.
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("Atenção")
                            .setMessage("Ao ativar esta opção, o seu dispositivo passará a armazenar toda nova edição a partir de hoje e apagará as antigas conforme as configurações, " +
                                    "exceto as baixadas manualmente e as baixadas marcadas como favoritas.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    // Config is written only on confirmation; b is true here,
                                    // because this branch runs only when the box was checked.
                                    App.getConfig().setAutoDownload(b);
                                    App.saveConfig();

                                    Log.d("SETTINGS", "auto " + b);

                                    // Recording the confirmation means later activations skip the
                                    // dialog and take the else branch directly.
                                    sp.edit().putBoolean("autoFirstTime", true).apply();
                                    App.adjustAutoIssuesAfterChange();
                                }
                            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Unchecking the box runs this same listener again with b false, which
                            // takes the else branch and saves auto download as off.
                            checkBoxAutoDownload.setChecked(false);
                        }
                    })
                            .setCancelable(false)
                            .show();
                } else {
                    // Reached when the box is unchecked, or when checked after the first
                    // confirmation; in both cases Config is saved immediately and
                    // App.adjustAutoIssuesAfterChange follows.
                    App.getConfig().setAutoDownload(b);
                    App.saveConfig();

                    Log.d("SETTINGS", "auto " + b);

                    App.adjustAutoIssuesAfterChange();
                }


            }
        });


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The selected position is stored directly as the interactivity code, so
                // reordering the array would change what saved values mean.
                App.getConfig().setDownloadInteractivity(i);
                App.saveConfig();

                Log.d("SETTINGS", "interatividade " + i);

                if (i == 1 || i == 2) {
                    singlePageLandscapeLL.setVisibility(View.GONE);
                } else {
                    singlePageLandscapeLL.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        spinnerKeepAvailable.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Stores the position, not the edition count; choosing "3" stores 2 and "Todas"
                // stores 7.
                App.getConfig().setKeepAvailableValue(i);
                App.saveConfig();

                Log.d("SETTINGS", "keep available " + i);

                // Runs after every keep-available change, so the new limit is applied right away.
                App.adjustAutoIssuesAfterChange();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        privacyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GenericWebActivity.class);
                // The page address comes from a string resource and is passed to
                // GenericWebActivity under the "url" extra.
                intent.putExtra("url", getString(R.string.privacy_policy_url));
                context.startActivity(intent);
            }
        });


        interactivityHelpIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (interactivityHelpIsDisplayed) {
                    interactivityHelpIsDisplayed = false;
                    // The fade-out takes 700 ms, and the view is set to GONE only once that time
                    // has passed, so the text fades away before its space in the layout closes.
                    txtInteractivityExplanation.animate()
                            .alpha(0)
                            .setDuration(700)
                            .start();


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception while hiding the view after the delay is swallowed, so
                            // a late callback cannot crash the screen.
                            try {
                                if (!interactivityHelpIsDisplayed) {
                                    txtInteractivityExplanation.setVisibility(View.GONE);
                                }

                            } catch (Exception e) {
                            }
                        }
                    }, 700);

                } else {
                    interactivityHelpIsDisplayed = true;
                    txtInteractivityExplanation.setVisibility(View.VISIBLE);
                    // Alpha is reset to 0 with no duration before fading in, so the text starts
                    // invisible even if a previous fade left it partly shown.
                    txtInteractivityExplanation.animate()
                            .alpha(0)
                            .setDuration(0)
                            .start();

                    txtInteractivityExplanation.animate()
                            .alpha(1)
                            .setDuration(700)
                            .start();

                }
            }
        });

        // When the configNetwork resource flag is false, these settings rows and four divider
        // views are hidden together; their listeners are still attached below but cannot be tapped
        // while hidden.
        if (!getResources().getBoolean(R.bool.configNetwork)) {
            configNetwork1.setVisibility(View.GONE);
            configNetwork2.setVisibility(View.GONE);
            configNetwork3.setVisibility(View.GONE);
            configNetwork4.setVisibility(View.GONE);
            configNetwork5.setVisibility(View.GONE);
            configNetwork6.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
            view3.setVisibility(View.GONE);
            view4.setVisibility(View.GONE);

        }

        // Tapping this row opens the interactivity dialog, a second way to change the value
        // besides the spinner.
        configNetwork4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInteractivityDialog();
            }
        });

        configNetwork6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeepAvailableDialog();
            }
        });

        // A stored code outside 0 to 2 matches no branch and leaves the label as the layout
        // provides it.
        if (App.getConfig().getDownloadInteractivity() == 0) {
            interactivitySelected.setText(R.string.sim);
        } else if (App.getConfig().getDownloadInteractivity() == 1) {
            interactivitySelected.setText(R.string.nao);
        }

        if (App.getConfig().getDownloadInteractivity() == 2) {
            interactivitySelected.setText(R.string.misto);
        }

        // Values 0 to 6 are shown as a count one higher, for example a stored 4 reads "5 edições";
        // 7 or more shows the all-editions text.
        if (App.getConfig().getKeepAvailableValue() < 7) {
            keepAvailableSelected.setText(((App.getConfig().getKeepAvailableValue() + 1) + " edições"));
        } else {
            keepAvailableSelected.setText(R.string.todas_edicoes);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus rejects a second register call for the same subscriber, and onResume runs on
        // every return to the screen, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // The finally block makes sure super.onDestroy still runs if unregistering throws.
        try {
            EventBus.getDefault().unregister(this);
        } finally {
            super.onDestroy();
        }
    }


    /**
     * Runs on the main thread, as ThreadMode.MAIN requires, so it can touch views. It ignores the
     * event's contents and reads the current code from App.getConfig(), then repeats the label and
     * landscape-row logic from onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventInteractivitySelected event) {
        if (App.getConfig().getDownloadInteractivity() == 0) {
            interactivitySelected.setText(getString(R.string.sim));
        } else if (App.getConfig().getDownloadInteractivity() == 1) {
            interactivitySelected.setText(getString(R.string.nao));
        }

        if (App.getConfig().getDownloadInteractivity() == 2) {
            interactivitySelected.setText(getString(R.string.misto));
        }


        if (App.getConfig().getDownloadInteractivity() == 1 || App.getConfig().getDownloadInteractivity() == 2) {
            singlePageLandscapeLL.setVisibility(View.GONE);
        } else {
            singlePageLandscapeLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the editions-kept label from the stored Config value with the same rule as
     * onCreate: a stored 0 becomes "1 edições" and 7 becomes the all-editions text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventKeepAvailableSelected event) {
        if (App.getConfig().getKeepAvailableValue() < 7) {
            keepAvailableSelected.setText(((App.getConfig().getKeepAvailableValue() + 1) + " edições"));
        } else {
            keepAvailableSelected.setText(R.string.todas_edicoes);

        }
    }


    /**
     * Builds the version line from two independent parts, the version name and the build date.
     * Each part has its own try, so if one fails the other is still shown, and if both fail the
     * label is set to an empty string.
     */
    private void updateDate() {

        String text = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            text = getString(R.string.version) + version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        try {
            // The build time in BuildConfig is formatted as day/month with a two-digit year and is
            // appended after the "createat" string.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy");
            String createUpTo = simpleDateFormat.format(BuildConfig.buildTime);

            text = text + getString(R.string.createat) + createUpTo;

        } catch (Exception e) {
            e.printStackTrace();
        }

        txtVersion.setText(text);
    }

    /**
     * Looks up each view by its layout id and stores it in the matching field; an id missing from
     * activity_settings leaves that field null.
     */
    private void findviews() {
        txtVersion = (TextView) findViewById(R.id.txtVersion);
        checkBoxWIFI = (CheckBox) findViewById(R.id.checkboxWIFI);
        checkBoxThumb = (CheckBox) findViewById(R.id.checkboxThumb);
        privacyItem = (TextView) findViewById(R.id.privacyItem);
        spinner = (Spinner) findViewById(R.id.spinner);
        checkBoxReceiveNotifications = (CheckBox) findViewById(R.id.checkboxReceiveNotifications);
        checkBoxSinglePageLandscape = (CheckBox) findViewById(R.id.checkboxSinglePageLandscape);
        txtInteractivityExplanation = (TextView) findViewById(R.id.txtInteractivityExplanation);
        interactivityHelpIM = (ImageView) findViewById(R.id.interactivityHelpIV);
        singlePageLandscapeLL = (LinearLayout) findViewById(R.id.singlePageLandscapeLL);
        txtPolice = (TextView) findViewById(R.id.txtPolice);
        configNetwork1 = (LinearLayout) findViewById(R.id.configNetwork1);
        configNetwork2 = (LinearLayout) findViewById(R.id.configNetwork2);
        configNetwork3 = (LinearLayout) findViewById(R.id.configNetwork3);
        configNetwork4 = (LinearLayout) findViewById(R.id.configNetwork4);
        configNetwork5 = (LinearLayout) findViewById(R.id.configNetwork5);
        configNetwork6 = (LinearLayout) findViewById(R.id.configNetwork6);
        checkBoxAutoDownload = (CheckBox) findViewById(R.id.checkboxAutoDownload);
        spinnerKeepAvailable = (Spinner) findViewById(R.id.spinnerKeepAvailable);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        view4 = findViewById(R.id.view4);
        view5 = findViewById(R.id.view5);
        interactivitySelected = (TextView) findViewById(R.id.interactivitySelected);
        keepAvailableSelected = (TextView) findViewById(R.id.keepAvailableSelected);

    }

    /**
     * Creates the dialog once and reuses it. It calls show only when the dialog is neither visible
     * nor already added, because adding the same fragment twice throws. It uses the platform
     * fragment manager with an empty tag.
     */
    public void showInteractivityDialog() {

        try {
            if (interactivityDialog == null || !interactivityDialog.isVisible()) {

                if (interactivityDialog == null) {
                    interactivityDialog = new InteractivityDialog();
                }

                if (!interactivityDialog.isAdded()) {
                    interactivityDialog.show(this.getFragmentManager(), "");

                }

            }

        } catch (IllegalStateException e) {
            // show can throw IllegalStateException when the activity state has already been saved;
            // in that case the error is logged and the screen is closed through onBackPressed.
            e.printStackTrace();
            this.onBackPressed();
        }

    }

    /**
     * Follows the same pattern as showInteractivityDialog, with one reused KeepAvailableDialog
     * that is shown only when it is neither visible nor already added.
     */
    public void showKeepAvailableDialog() {

        try {
            if (keepAvailableDialog == null || !keepAvailableDialog.isVisible()) {

                if (keepAvailableDialog == null) {
                    keepAvailableDialog = new KeepAvailableDialog();
                }

                if (!keepAvailableDialog.isAdded()) {
                    keepAvailableDialog.show(this.getFragmentManager(), "");

                }

            }

        } catch (IllegalStateException e) {
            // If showing fails with IllegalStateException, the screen is left through
            // onBackPressed instead of crashing.
            e.printStackTrace();
            this.onBackPressed();
        }

    }


}
