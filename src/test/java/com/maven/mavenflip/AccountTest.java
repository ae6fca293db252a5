/*
 * Robolectric tests that drive the newsstand's account flows through its real menu, dialogs and
 * recorded intents, against a local content server started once for the class. Before each test a
 * fresh newsstand comes from the launcher, and the test taps views or menu items, lets the main
 * looper run, and then asserts on four things: the app's login flag, its stored config values, the
 * next started activity, or the latest dialog and toast. Logins finish off the main thread, so
 * those tests poll with waitFor, which keeps idling the looper. Other steps need only idle's 100
 * ms of looper time. menu() rebuilds the options menu on every call, so item visibility reflects
 * the state at that moment.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.view.activity.AboutActivity;
import com.maven.mavenflip.view.activity.ContactActivity;
import com.maven.mavenflip.view.activity.GenericWebActivity;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.mavenflip.view.activity.NewsActivity;
import com.maven.mavenflip.view.activity.NewsStandActivity;
import com.maven.mavenflip.view.activity.SettingsActivity;
import com.maven.mavenflip.view.fragment.SubscribeFragment;
import com.maven.noticias.WebViewActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The classic account jobs from the newsstand the launcher opens: log in against the
 * content server's users, log out, register and forgot password, buy, subscribe, settings, language,
 * about, contact and news pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The running application, whose isLogin flag and readonly datasource config are where most
     * results are checked.
     */
    private MavenFlipApp app;
    /**
     * The language test replaces this with the restarted newsstand, so later menu() and intent
     * checks in that test read the new activity.
     */
    private NewsStandActivity newsstand;

    @BeforeClass
    public static void server() {
        // Runs once before every test in the class; login, the register page and the web pages are
        // all checked against this server.
        stubs.server.ContentServer.start();
    }

    @Before
    public void newsstand() throws Exception {
        // the system creates the manifest's providers (Picasso's gives it its context); Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The cast makes setup fail at once if the launcher ends on a screen other than the
        // newsstand.
        newsstand = (NewsStandActivity) LaunchApp.launcher().get();
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // a device has an id, which the login sends; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "account-test");
    }

    @Test
    public void loginWithAServerUserTurnsTheMenuToLogoutAndStaysOnTheNextScreen() throws Exception {
        // Precondition: each test starts logged out, so the login item is the one shown.
        assertTrue(menu().findItem(R.id.menuLogin).isVisible());

        login("leitor", "senha123");
        // isLogin alone is not waited on; the test also needs PERMISSION_SIZE to be stored,
        // polling for up to 20 seconds before the menu is read.
        waitFor(() -> app.isLogin && !app.getDatasourceReadonly().getConfig("PERMISSION_SIZE").isEmpty(), 20);
        // Lets main-looper work posted at the end of the login run before the menu is rebuilt.
        idle();

        assertTrue(app.isLogin);
        assertEquals("leitor", app.getDatasourceReadonly().getConfig("USER"));
        // A newly built menu, so these visibilities come from the state after login.
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.menuLogout).isVisible());
        assertFalse(menu.findItem(R.id.menuLogin).isVisible());

        // a first login is kept when the next screen resumes (its login-expiry check)
        detail(app.getDatasourceReadonly().getAllIssue().get(0));
        // detail() has already set the screen up and idled, so its resume-time checks have run by
        // the time the flag is read.
        assertTrue(app.isLogin);
        assertTrue(menu().findItem(R.id.menuLogout).isVisible());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsTheLoginErrorAndStaysLoggedOut() throws Exception {
        // A wrong password and an empty one must both end at the same error text with the user
        // still logged out.
        for (String password : new String[]{"errada", ""}) {
            login("leitor", password);
            // message() stays null until a dialog with a message view exists, so the poll simply
            // keeps idling until the error dialog appears.
            waitFor(() -> message() != null && message().equals(app.getString(R.string.loginErrorMsg)), 20);

            assertFalse(app.isLogin);
            assertTrue(menu().findItem(R.id.menuLogin).isVisible());
            // Clears the recorded dialogs so the second round's wait cannot be met by the first
            // round's error dialog.
            ShadowDialog.reset();
        }
    }

    @Test
    public void aCancelledGoogleSignInStaysLoggedOut() throws Exception {
        loginDialog().findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts an activity for result; the shadow records that intent instead
        // of running it.
        Intent signIn = shadowOf(newsstand).getNextStartedActivityForResult().intent;

        // Returning RESULT_CANCELED with no data is what a user backing out of the sign-in screen
        // produces.
        shadowOf(newsstand).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();

        assertFalse(app.isLogin);
        assertTrue(menu().findItem(R.id.menuLogin).isVisible());
    }

    @Test
    public void facebookSignInOpensTheSdksScreenWhichWithoutFacebookEndsInTheAppsError() throws Exception {
        loginDialog().findViewById(R.id.login_button).performClick();
        Intent facebook = shadowOf(newsstand).getNextStartedActivityForResult().intent;
        // Checks by class name that the click reached the SDK's own activity.
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());

        shadowOf(newsstand).receiveResult(facebook, Activity.RESULT_CANCELED, null);     // no network to Facebook here
        idle();

        // The cancelled result must reach the app's error path, which shows this toast text.
        assertEquals("Erro ao conectar com facebook", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLogin);
    }

    @Test
    public void logoutReturnsToTheLoggedOutMenu() throws Exception {
        login("leitor", "senha123");
        // Same double condition as the login test, so logout starts from a complete login.
        waitFor(() -> app.isLogin && !app.getDatasourceReadonly().getConfig("PERMISSION_SIZE").isEmpty(), 20);

        // Logout goes through the menu item; the stored LOGIN config turning "FALSE" marks its
        // end, polled for up to 20 seconds.
        menu().performIdentifierAction(R.id.menuLogout, 0);
        waitFor(() -> app.getDatasourceReadonly().getConfig("LOGIN").equals("FALSE"), 20);
        idle();

        assertFalse(app.isLogin);
        // After logout USER is the empty string rather than absent.
        assertEquals("", app.getDatasourceReadonly().getConfig("USER"));
        assertTrue(menu().findItem(R.id.menuLogin).isVisible());
        assertFalse(menu().findItem(R.id.menuLogout).isVisible());
    }

    @Test
    public void buyingAPaidIssueShowsTheStoresRefusalAndTheIssueStaysLocked() throws Exception {
        // An issue whose publication has no web store URL, so buying takes the path that does not
        // open a store page.
        Issue issue = paidIssue(false);
        IssueDetailActivity detail = detail(issue);

        // The detail's main button opens the "loginbuy" dialog fragment, and btn_buy inside it
        // starts the purchase.
        detail.findViewById(R.id.button).performClick();
        idle();
        ((DialogFragment) detail.getFragmentManager().findFragmentByTag("loginbuy")).getDialog()
                .findViewById(R.id.btn_buy).performClick();
        idle();

        // The refusal shows as the errocompra dialog message, the stored buy value is not 1, and
        // no screen is started.
        assertEquals(app.getString(R.string.errocompra), message());
        assertNotEquals(1, app.getDatasourceReadonly().getIssue(issue.getDbId()).getBuy());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void buyingAnIssueOfAPublicationWithAWebStoreOpensItsStorePage() throws Exception {
        // Here the publication has a non-empty store URL, so buying must open a page instead.
        Issue issue = paidIssue(true);
        IssueDetailActivity detail = detail(issue);

        detail.findViewById(R.id.button).performClick();
        idle();
        ((DialogFragment) detail.getFragmentManager().findFragmentByTag("loginbuy")).getDialog()
                .findViewById(R.id.btn_buy).performClick();
        Intent store = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebStoreActivity.class.getName(), store.getComponent().getClassName());

        // The store screen is built from the recorded intent to check that its web view loaded the
        // publication's getLojaProdutoUrl.
        WebStoreActivity page = Robolectric.buildActivity(WebStoreActivity.class, store).setup().get();
        assertEquals(app.getDatasourceReadonly().getPublish(issue.getIdPublish()).getLojaProdutoUrl(),
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void subscribingWithNoPlanChosenAsksForOne() throws Exception {
        IssueDetailActivity detail = detail(paidIssue(false));
        View subscribe = detail.findViewById(R.id.assinar);     // shown once the store answered: no subscription
        assertEquals(View.VISIBLE, subscribe.getVisibility());

        // The subscribe button puts a SubscribeFragment in the container of the support fragment
        // manager; idling lets that transaction commit before it is looked up.
        subscribe.performClick();
        idle();
        SubscribeFragment plans = (SubscribeFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        // Tapping subscribe with no plan chosen must only show the select-a-plan toast.
        plans.getView().findViewById(R.id.subscribe).performClick();
        idle();
        assertEquals(app.getString(R.string.billing_select_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSettingChangedOnTheSettingsScreenIsKept() {
        newsstand.openSettings(null);      // the menu's settings item
        Intent intent = shadowOf(newsstand).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The settings screen is built from the newsstand's recorded intent, as the system would
        // start it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        CheckBox wifi = settings.findViewById(R.id.checkboxWIFI);
        boolean before = wifi.isChecked();

        // The toggle is written to the app config at once, without leaving the screen.
        wifi.performClick();
        assertEquals(!before, app.getConfig().isOnlyWifi());

        // A second, new settings screen from the same intent must read the stored value, so it
        // persisted beyond the first screen's own state.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(!before, ((CheckBox) again.findViewById(R.id.checkboxWIFI)).isChecked());
    }

    @Test
    public void theLanguageDialogSwitchesTheLanguageAndKeepsIt() {
        // English, then Español from the newsstand that the first choice restarted: its menu and the settings screen speak the language
        String[][] choices = {{"en", "My downloads", "Download over Wi-Fi only"}, {"es", "Mis descargas", "Descargar solo por Wi-Fi"}};
        // Each choice holds the locale code, the expected "my downloads" menu title and the
        // expected Wi-Fi checkbox text.
        for (String[] choice : choices) {
            menu().performIdentifierAction(R.id.menu_language, 0);
            idle();
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's items follow R.array.locale_array, so the index of the code in that
            // array is the item to click.
            shadowOf(dialog).clickOnItem(java.util.Arrays.asList(app.getResources().getStringArray(R.array.locale_array)).indexOf(choice[0]));
            idle();

            // The default locale and the stored LANGUAGE config must both change.
            assertEquals(choice[0], Locale.getDefault().getLanguage());
            assertEquals(choice[0], app.getDatasourceReadonly().getConfig("LANGUAGE"));
            // The choice restarts the newsstand. The new one is built from that intent and becomes
            // the field, so the next round's menu and dialog come from it.
            Intent restart = shadowOf(newsstand).getNextStartedActivity();
            assertEquals(NewsStandActivity.class.getName(), restart.getComponent().getClassName());
            newsstand = Robolectric.buildActivity(NewsStandActivity.class, restart).setup().get();
            idle();
            assertEquals(choice[1], menu().findItem(R.id.myDownloads).getTitle().toString());
            // Built without an intent, only to read the checkbox's text in the new language.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals(choice[2], ((CheckBox) settings.findViewById(R.id.checkboxWIFI)).getText().toString());
        }
    }

    @Test
    public void aboutContactAndNewsOpenTheirPages() throws Exception {
        // Each menu item starts a web screen; loadedUrl builds it and checks that the page it
        // loaded answers 200 on the server.
        menu().performIdentifierAction(R.id.menu_sobre, 0);
        assertEquals(app.getString(R.string.urlAbout), loadedUrl(AboutActivity.class));

        menu().performIdentifierAction(R.id.action_contact, 0);
        assertEquals(app.getString(R.string.urlFaleConosco), loadedUrl(ContactActivity.class));

        menu().performIdentifierAction(R.id.menu_news, 0);
        assertEquals(app.getString(R.string.urlNews), loadedUrl(NewsActivity.class));
    }

    @Test
    public void registerAndForgotPasswordOpenThePublishersPagesFromTheLogin() throws Exception {
        Dialog dialog = loginDialog();

        // Both links must be shown in the login dialog before they are tapped.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.register).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtForgetPassword).getVisibility());
        dialog.findViewById(R.id.register).performClick();
        Intent register = shadowOf(newsstand).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), register.getComponent().getClassName());
        // Register starts the plain web view screen with the cadastroUrl config as its url extra.
        assertEquals(app.getDatasourceReadonly().getConfig("cadastroUrl"), register.getStringExtra("url"));
        // The URL is opened for real, so a page missing from the server fails the test.
        assertEquals(200, ((HttpURLConnection) new URL(register.getStringExtra("url")).openConnection()).getResponseCode());

        dialog.findViewById(R.id.txtForgetPassword).performClick();
        // Forgot password starts the generic web screen on the forgetUrl config; the newsstand
        // records that start because the dialog belongs to it.
        assertEquals(app.getDatasourceReadonly().getConfig("forgetUrl"), loadedUrl(GenericWebActivity.class));
    }

    // ---- helpers ----

    /** The newsstand's options menu as the action bar shows it. */
    private Menu menu() {
        // A new menu on each call, so no item state carries over between calls.
        Menu menu = new MenuBuilder(newsstand);
        newsstand.onCreateOptionsMenu(menu);
        // Create and then prepare, the order the framework uses before showing a menu, so any
        // visibility set while preparing is included.
        newsstand.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The login dialog, opened from the menu. */
    private Dialog loginDialog() {
        menu().performIdentifierAction(R.id.menuLogin, 0);
        idle();
        // The login dialog lives in the platform fragment manager under the tag "login". The idle
        // before this lets its transaction commit, so the lookup can find it.
        return ((DialogFragment) newsstand.getFragmentManager().findFragmentByTag("login")).getDialog();
    }

    /** Opens the login from the menu, types the user and password and taps login. */
    private void login(String user, String password) {
        Dialog dialog = loginDialog();
        ((TextView) dialog.findViewById(R.id.editLogin)).setText(user);
        ((TextView) dialog.findViewById(R.id.editPassword)).setText(password);
        // Taps login and returns at once; callers poll for the outcome.
        dialog.findViewById(R.id.login).performClick();
    }

    /** The message of the dialog shown last, or null. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Null both when no dialog was shown and when the latest dialog has no message view.
        return message == null ? null : message.getText().toString();
    }

    /** A paid ("buy") issue of a publication with or without a web store. */
    private Issue paidIssue(boolean webStore) {
        // Scans issues in datasource order and returns the first match.
        for (Issue issue : app.getDatasourceReadonly().getAllIssue()) {
            String shop = app.getDatasourceReadonly().getPublish(issue.getIdPublish()).getLojaProdutoUrl();
            // Access must equal type_access_buy ignoring case, and the store test is exact: a null
            // or empty shop URL counts as no store.
            if (issue.getAcesso().equalsIgnoreCase(app.getString(R.string.type_access_buy)) && webStore == (shop != null && !shop.isEmpty()))
                return issue;
        }
        // Fails the test outright when the server's catalogue has no such issue.
        throw new AssertionError("no paid issue " + (webStore ? "with" : "without") + " a web store");
    }

    /** The issue's detail screen, after the store answered its subscription check. */
    private IssueDetailActivity detail(Issue issue) {
        // The id_issue extra carries the issue's database id. setup() takes the screen through
        // create, start and resume.
        IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class,
                new Intent(app, IssueDetailActivity.class).putExtra("id_issue", issue.getDbId())).setup().get();
        // Runs work the screen posted to the main looper during setup.
        idle();
        return detail;
    }

    /** Starts the web screen the newsstand asked for and gives the page it loaded, checking the server has it. */
    private String loadedUrl(Class<? extends MavenFlipBaseActivity> screen) throws Exception {
        // Reads the newsstand's last recorded start, so it must be called right after the tap that
        // started the screen.
        Intent intent = shadowOf(newsstand).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(screen, intent).setup().get();
        // The shadow web view reports the URL it was asked to load; nothing is rendered.
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fetches the page from the server, so a screen pointing at a missing page fails here.
        assertEquals(200, connection.getResponseCode());
        return url;
    }

    private static void idle() {
        // Moves the paused main looper's clock on by 100 ms and runs every task due by then; tasks
        // delayed longer stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (logins run on other threads). */
    private static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
        // The deadline is wall-clock time; seconds * 1000L is computed as a long, for example 20
        // giving 20000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            // The sleep gives background threads time to work between looper rounds.
            Thread.sleep(50);
        }
        // Checks once more after the loop so that a timeout fails with "timed out" rather than
        // passing silently.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
