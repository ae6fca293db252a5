/*
 * Decides on first launch whether to fetch server labels before moving on, then registers the
 * device and opens the next screen. onCreate calls tentaLogin when session.checkLoginBoolean() is
 * false and the paginaNoticias resource is true; otherwise it goes straight to startApp.
 * tentaLogin fetches the labels and saves each one to the repository, then calls startApp; on
 * failure it retries, and after repeated failures it shows a blocking retry/exit dialog unless
 * stored labels already hold TipoAcesso. startApp registers the device or its location, copies
 * push extras into static App fields through onNewIntent, and after the timeSplash delay opens the
 * tutorial or the post-splash screen, finishing this activity.
 */
package com.maven.mavenflip;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.util.SessionManager;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.mavenflip.view.activity.PosSplashActivity;
import com.maven.mavenflip.view.activity.TutorialActivity;
import com.maven.mavenflip.view.dialog.LoginDialogSplash;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.RegisterDevice;
import com.maven.noticias.model.RegisterDeviceResponse;
import com.maven.noticias.model.RegisterLocation;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class SplashActivity extends MavenFlipBaseActivity {
    public SessionManager session;
    public Repository datasource;
    private boolean openTutorial;
    private boolean openPosSplash;
    /**
     * Holds the last value getTipoAcesso found; it starts as "", so a body with no matching label
     * returns the empty string unless an earlier call set it.
     */
    public String tipoacesso="";

    /**
     * Failure counter shared by tentaLogin's callback and the retry dialog. onFailure retries
     * while it is 0, 1 or 2 and increments it after each failure, so one request plus three
     * retries are made before the fallback. It is reset in onCreate and by the dialog's try-again
     * button.
     */
    private int count = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        count = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        session = new SessionManager(getApplication().getApplicationContext());

        // Write-capable repository; labels saved into it here are read later by the onFailure
        // fallback and by registerDevice's CID lookup.
        datasource = App.getDatasourceWrite();
        boolean paginaNoticias = getResources().getBoolean(R.bool.paginaNoticias);

        // Only this combination triggers the label fetch; any other case skips the network step
        // and starts immediately.
        if (!session.checkLoginBoolean() && paginaNoticias) {
            tentaLogin();
        } else {
            startApp();
        }

    }

    public void tentaLogin() {
        // The request is asynchronous, so the code after enqueue runs before either callback, and
        // the callbacks may call tentaLogin again, which enqueues a fresh request.
        MavenFlipApp.getService(0, SplashActivity.this).labels(MavenFlipApp.API_KEY).enqueue(new Callback<ArrayList<Labels>>() {
            @Override
            public void onResponse(Response<ArrayList<Labels>> response, Retrofit retrofit) {
                // A null or empty body is handled like a failed request, so it retries or falls
                // back.
                if (response.body() != null && response.body().size() > 0) {
                    Labels label = new Labels();
                    for (Labels l : response.body()) {
                        // Every label in the body is stored, not only TipoAcesso, so later lookups
                        // such as CID in registerDevice find them.
                        datasource.saveLabel(l);
                        if (l.getName().equalsIgnoreCase("TipoAcesso")) {
                            label.setValue((l.getValue()));
                            Log.d("SPLASHCALL", " onResponse: " + response.body().get(response.body().size() - 1));
                        }
                    }
                    ((MavenFlipApp) getApplicationContext()).registerLoginUserService();
                    startApp();
                } else {
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("SPLASHCALL", " onFail: ");

                // Trace: the first failure sees count 0 and retries, then count becomes 1.
                // Failures at 1 and 2 retry as well. The failure that sees 3 stops retrying and
                // takes the fallback branch instead.
                if (count <= 2) {
                    Log.d("SPLASHCALL", " tentalogin");
                    tentaLogin();
                }
                if (count > 2) {
                    // Fallback after the retries run out: a TipoAcesso label stored by an earlier
                    // successful fetch lets the app start without the network. With no labels, or
                    // with labels lacking TipoAcesso, the blocking dialog is shown.
                    if (datasource.getAllLabels().isEmpty() || !datasource.doesLabelExists("TipoAcesso")) {
                        dialogerror();
                    } else {
                        startApp();
                    }
                }
                count++;
            }
        });

        // Runs on every tentaLogin call, including each retry, and only when a last GPS location
        // is known.
        if (((MavenFlipApp) this.getApplicationContext()).getGPSsmart().location().getLastLocation() != null) {
            ((MavenFlipApp) this.getApplicationContext()).updateAllLocations();
        }


    }


    /**
     * The message depends on connectivity: with an active connected network it reports a service
     * error, otherwise a first-access error. Try again resets count so the full retry sequence
     * runs again. Exit ends the process.
     */
    public void dialogerror() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (isOnline()) {
            builder.setMessage(getString(R.string.error_service)).setTitle(getString(R.string.warning));

        } else {
            builder.setMessage(getString(R.string.error_first_access)).setTitle(getString(R.string.warning));
        }

        builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                count = 0;
                tentaLogin();

            }
        });

        builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                System.exit(0);

            }
        });
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick one of
        // the two buttons.
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        // startApp passes the launch intent here, and the system can also deliver later intents.
        // With null or empty extras the static push fields keep their previous values. Otherwise
        // each field is set from its key or cleared to "", so values from an earlier push do not
        // persist.
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey("message")) {
                try {
                    // An analytics failure is only logged, and the push flag is still set
                    // afterwards.
                    App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER).send(new HitBuilders.EventBuilder()
                            .setCategory("Clientes Flip - " + getResources().getString(R.string.ga_costumer))
                            .setAction("Abriu Push")
                            .setLabel(bundle.getString("message"))
                            .build());

                } catch (Exception e) {
                    Log.e("maven", "Erro ao registrar analytics do push " + e.getMessage(), e);
                }

                MavenFlipApp.OPENAPPFROMPUSH = true;
            } else {
                MavenFlipApp.OPENAPPFROMPUSH = false;
            }

            if (bundle.containsKey("ed")) {
                App.openEdFromPush = bundle.getString("ed");
            } else {
                App.openEdFromPush = "";
            }

            if (bundle.containsKey("cd")) {
                App.openCdFromPush = bundle.getString("cd");
            } else {
                App.openCdFromPush = "";
            }

            // "url" takes precedence; "link" is used only when "url" is absent.
            if (bundle.containsKey("url")) {
                App.openUrlFromPush = bundle.getString("url");
            } else if (bundle.containsKey("link")) {
                // the FCM data key (FirebaseService); the notification FCM shows carries it here
                App.openUrlFromPush = bundle.getString("link");
            } else {
                App.openUrlFromPush = "";
            }
        }
    }

    /**
     * finish() after startActivity removes the splash from the back stack, so back does not return
     * to it.
     */
    void openPosSplash() {
        Log.d("Splash", "openPosSplash");
        Intent intent = new Intent(this, PosSplashActivity.class);
        startActivity(intent);
        finish();
    }

    void openTutorial() {
        Log.d("Splash", "openTutorial");
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the login dialog fragment, found by the same tag that startLogin
        // uses, when that dialog is showing.
        if (getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash)) != null)
            getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash)).onActivityResult(requestCode, resultCode, data);

    }


    public void startApp() {


        // Without a stored user id the device is registered first, and its success callback calls
        // registerId. Otherwise only registerId runs, so both paths end by sending the location.
        if (!session.haveUserIdService()) {
            registerDevice();
        } else {
            registerId();
        }

        onNewIntent(getIntent());

        // A timeSplash of "0" opens the post-splash screen at once and skips the tutorial check
        // entirely.
        if (getString(R.string.timeSplash).equals("0")) {

            openPosSplash = true;
            openPosSplash();

        } else {
            // The tutorial is shown only when enabled and not yet read
            boolean showTutorial = "true".equals(getResources().getString(R.string.tutorial_slider_enabled));

            if (showTutorial) {
                // A stored TUTORIAL_READ value of "true" suppresses the tutorial even when the
                // resource enables it.
                String tutorialRead = App.getDatasourcereadonly().getConfig("TUTORIAL_READ");
                showTutorial = !"true".equals(tutorialRead);

            }

            if (showTutorial) {
                // timeSplash is a delay in milliseconds and must parse as an integer, or
                // Integer.valueOf throws; for example, "2000" waits two seconds before opening the
                // next screen.
                int timeSplash = Integer.valueOf(getString(R.string.timeSplash));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openTutorial = true;
                        openTutorial();
                    }
                }, timeSplash);

            } else {

                int timeSplash = Integer.valueOf(getString(R.string.timeSplash));

                openPosSplash = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openPosSplash();
                    }
                }, timeSplash);

            }

        }

    }

    public void startLogin() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        LoginDialogSplash mFragmentLogin = new LoginDialogSplash();

        ft.addToBackStack(String.valueOf(R.layout.fragment_login_splash));
        mFragmentLogin.show(ft, String.valueOf(R.layout.fragment_login_splash));
    }

    /**
     * Matches case-insensitively and keeps the last match, so with two TipoAcesso labels the
     * second value wins.
     */
    public String getTipoAcesso(ArrayList<Labels> body) {

        for (Labels l : body) {
            if (l.getName().equalsIgnoreCase("tipoacesso")) {
                tipoacesso = l.getValue();
            }
        }

        return tipoacesso;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network or a network that is not connected both count as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public void registerDevice() {

        String cid = null;
        // Looks up the CID in stored labels, keeping the last match; cid stays null when no such
        // label has been saved.
        for (int i = 0; i < datasource.getAllLabels().size(); i++) {
            if ((datasource.getAllLabels().get(i)).getName().equalsIgnoreCase("CID")) {
                cid = (datasource.getAllLabels().get(i)).getValue();

            }
        }

        RegisterDevice.User user = new RegisterDevice.User();
        RegisterDevice registerDevice = new RegisterDevice();
        String deviceKey = ((MavenFlipApp) this.getApplicationContext()).getDeviceKey();
        user.setDeviceKey(deviceKey);
        user.setCid(cid);
        registerDevice.setUser(user);

        // Only a non-null body saves the returned user to the session and then sends the location;
        // a failure is printed and not retried.
        MavenFlipApp.getService(1, SplashActivity.this).registerDevice(getString(R.string.authorization), registerDevice).enqueue(new Callback<RegisterDeviceResponse>() {
            @Override
            public void onResponse(Response<RegisterDeviceResponse> response, Retrofit retrofit) {
                if (response.body() != null) {
                    session.setUserService(response.body().getUser());
                    registerId();

                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public void registerId() {
        RegisterLocation registerLocation = ((MavenFlipApp) this.getApplicationContext()).getRegisterLocation();
        // Sends the app's current RegisterLocation with the authorization string; a failure is
        // only printed.
        MavenFlipApp.getService(1, SplashActivity.this).registerLocation(getString(R.string.authorization), registerLocation).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response, Retrofit retrofit) {
                if (response.body() != null) {
                    Object locatUser = response.body();

                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }


}
