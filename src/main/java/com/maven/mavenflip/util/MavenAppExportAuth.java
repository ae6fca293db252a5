/*
 * Bridge object exposed to WebView JavaScript: the page can go back, open a login dialog, and ask
 * whether the user counts as logged in. openLogin also starts a subscription query whose answer is
 * cached in hasSubscription, which isLogged combines with the app's login user and the
 * SessionManager session.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.Purchase;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.view.dialog.LoginDialogNew;
import com.maven.mavenflip.view.dialog.LoginDialogSplash;

import java.util.List;

public class MavenAppExportAuth {
    private Activity activity;
    /**
     * Null until a subscription query reports back; isLogged treats null the same as no
     * subscription.
     */
    private Boolean hasSubscription;
    private SessionManager session;

    public MavenAppExportAuth(Activity act){
        activity = act;
        session = new SessionManager(act.getApplicationContext());
    }

    @JavascriptInterface
    public void back() {
        // the page calls in on the WebView's bridge thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onBackPressed();
            }
        });
    }


    @JavascriptInterface
    public void openLogin() {
        // The subscription result is only stored for later isLogged calls; the dialog choice below
        // does not depend on it.
        final BillingUtil billingUtilCheck = new BillingUtil(activity);
        billingUtilCheck.hasSubscriptions(new BillingUtil.OnQueryPurchaseListener() {
            @Override
            public void hasSubscription(boolean yes) {
                hasSubscription = yes;
            }

            @Override
            public void getPurchaseProducts(List<? extends Purchase> products) {

            }
        });

        Log.d("JavaScriptConsole","::openLogin()");
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        String loginWs = activity.getResources().getString(R.string.loginWebservice);
        // Dialog choice: a non-empty urlNewLogin string picks the splash-style login, else a
        // non-empty loginWebservice picks LoginDialogNew, else the splash-style login again; each
        // is added under its layout id as a string tag.
        if (!activity.getResources().getString(R.string.urlNewLogin).isEmpty()) {
            LoginDialogSplash dialogNewLogin= LoginDialogSplash.newInstance(true);
            ft.add(dialogNewLogin, String.valueOf(R.layout.fragment_login_splash));
        }

        else if (!loginWs.isEmpty()) {
            LoginDialogNew dialogNewLogin = new LoginDialogNew(activity, "");
            ft.add(dialogNewLogin, String.valueOf(R.layout.fragment_login_new));
        }
        else {
            LoginDialogSplash dialogNewLogin= LoginDialogSplash.newInstance(true);
            ft.add(dialogNewLogin, String.valueOf(R.layout.fragment_login_splash));
        }
        ft.commit();
    }

    @JavascriptInterface
    public boolean isLogged() {
        MavenFlipApp app = (MavenFlipApp) activity.getApplicationContext();
        LoginUser loginUser = app.getLoginUser();
        boolean retorno = false;

        // Any one source is enough: a logged-in app user, an active SessionManager session, or a
        // cached subscription answer of true.
        if ((loginUser != null && loginUser.getLogged())||
                (session.isLoggedIn()) || Boolean.TRUE.equals(hasSubscription)) {
                retorno = true;
        }
        Log.d("JavaScriptConsole","::isLogged()=" + retorno);
        return retorno;
    }

}
