/*
 * Drives the NeoFlip screens under Robolectric against a local stub content server. The server
 * starts once per class. Before each test, a PdfController is placed into the app by reflection
 * and the launcher runs, which must leave at least one stored issue. Each test then builds an
 * activity from its own Intent and acts on its views by clicks, text entry or navigation
 * selection. It checks the views, the next started Intent, shown dialogs and toasts, the dark-mode
 * flag or the app's login flag. Asynchronous work is awaited through LaunchApp's waitFor and idle.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.maven.mavenflip.LaunchApp.idle;
import static com.maven.mavenflip.LaunchApp.tap;
import static com.maven.mavenflip.LaunchApp.tapFirst;
import static com.maven.mavenflip.LaunchApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.maven.mavenflip.downloader.pdf.PdfController;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.DarkModeUtil;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipChoosePlanActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipForgotPasswordActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipRegisterActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSettingsActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity;
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter;
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment;
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListMediaFragment;
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment;
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment;
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment;
import com.maven.noticias.model.News;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

/**
 * The NeoFlip variant's jobs, each screen started by the Intent its caller builds, on the
 * catalogue that the launcher's refresh stores from the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class NeoFlipTest {

    private MavenFlipApp app;

    @BeforeClass
    public static void server() {
        // Runs once before any @Before, so the launcher in catalogue() and every screen's request
        // already have a server to answer them.
        stubs.server.ContentServer.start();
    }

    @Before
    public void catalogue() throws Exception {
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // the variant's build reads editions as PDF (readerPDF): its app holds the PDF downloader
        Field downloader = MavenFlipApp.class.getDeclaredField("downloaderController");
        // setAccessible lifts the language access check, so set can write the field whatever its
        // modifier; without it a non-public field makes set throw IllegalAccessException.
        downloader.setAccessible(true);
        // Placed before LaunchApp.launcher(), so the launcher's run already finds the PDF
        // downloader in the app.
        downloader.set(app, new PdfController(app));
        LaunchApp.launcher();
        // Guards the later get(0) lookups on stored issues, which would throw
        // IndexOutOfBoundsException on an empty catalogue.
        assertFalse(app.getDatasourceReadonly().getAllIssue().isEmpty());
    }

    @Test
    public void homeShowsTheNewestEditionOfTheFirstPublication() throws Exception {
        NeoFlipMainActivity main = main();
        assertTrue(shown(main) instanceof NeoFlipHomeFragment);
        Publish publish = app.getDatasourceReadonly().getAllPublish().get(0);
        // The first issue in the first publication's list is the one the home header is expected
        // to show.
        Issue newest = app.getDatasourceReadonly().getAllIssue(publish.getCd()).get(0);
        TextView number = main.findViewById(R.id.txtLastEditionTitleEditionNumber);
        // The header is the localized number symbol, a colon, a space, then the issue number; for
        // a symbol S and numero 12 the view must read "S: 12".
        assertEquals(main.getString(R.string.neoflip_number_symbol) + ": " + newest.getNumero(), number.getText().toString());
        assertEquals(publish.getTitulo(), ((TextView) main.findViewById(R.id.txtLastEditionTitleMagazine)).getText().toString());
    }

    @Test
    public void aNewsItemOfTheHomesNewsListOpensItsArticleAndAfterBackASecondOneOpensItsOwn() throws Exception {
        NeoFlipMainActivity main = main();
        main.findViewById(R.id.txtSeeMoreNews).performClick();
        // The click only queues the fragment swap; idle lets it run before the fragment is looked
        // up by its "Frag" tag.
        idle();
        assertTrue(shown(main) instanceof NeoFlipHarpersListNewsFragment);
        RecyclerView list = shown(main).requireView().findViewById(R.id.recyclerNews);
        // tapFirst returns the item bound to the first row, cast to News, so its URL can be
        // compared with what the detail's web view loads.
        News first = (News) tapFirst(list);
        waitFor(() -> shown(main) instanceof NeoFlipHarpersNewsDetailFragment);
        // Robolectric's WebView shadow records the URL given to loadUrl without fetching it, so
        // getLastLoadedUrl shows which article was opened.
        assertEquals(first.getUrl(), shadowOf((WebView) main.findViewById(R.id.webviewneoflip2)).getLastLoadedUrl());

        // Read from the current adapter before going back. After back, row 1 is tapped on the new
        // list fragment's view, found again through shown(main). This checks that a second tap
        // opens its own article, not the first one again.
        String second = ((NeoFlipHarpersListNewsAdapter) list.getAdapter()).getListNews().get(1).getUrl();
        main.findViewById(R.id.imgBack).performClick();      // the list again, rebuilt from its cache
        waitFor(() -> shown(main) instanceof NeoFlipHarpersListNewsFragment);
        tap(shown(main).requireView().findViewById(R.id.recyclerNews), 1);
        waitFor(() -> shown(main) instanceof NeoFlipHarpersNewsDetailFragment);
        assertEquals(second, shadowOf((WebView) main.findViewById(R.id.webviewneoflip2)).getLastLoadedUrl());
    }

    @Test
    public void anEditionsArticlesOpenAsTextAndTheFontGrows() throws Exception {
        // Any stored issue will do. It travels as the "issue" extra, so Issue must be Serializable
        // or Parcelable for putExtra to accept it.
        Issue issue = app.getDatasourceReadonly().getAllIssue().get(0);
        Intent intent = new Intent(app, NeoFlipSubjectActivity.class).putExtra("issue", issue);
        // setup() creates, starts, resumes and shows the activity, so the subject list is laid out
        // and has rows to tap.
        NeoFlipSubjectActivity subject = Robolectric.buildActivity(NeoFlipSubjectActivity.class, intent).setup().get();
        RecyclerView list = subject.findViewById(R.id.recyclerSubject);
        tapFirst(list);
        idle();
        // This screen also keeps its current fragment under the tag "Frag".
        assertTrue(subject.getSupportFragmentManager().findFragmentByTag("Frag") instanceof NeoFlipSubjectFragment);
        TextView text = subject.findViewById(R.id.txtText);
        assertTrue(text.getText().length() > 0);
        // getTextSize is in pixels, so the expected growth of 2sp is converted with the display
        // metrics. At density 1 and font scale 1 that adds 2px, e.g. 16px becomes 18px. The 0.5px
        // delta absorbs rounding.
        float before = text.getTextSize();
        subject.findViewById(R.id.imgMoreSize).performClick();
        assertEquals(before + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, subject.getResources().getDisplayMetrics()),
                text.getTextSize(), 0.5f);
    }

    @Test
    public void theMediaListShowsTheServersVideos() throws Exception {
        NeoFlipMainActivity main = main();
        // Built by hand and given the first publication's code and the YouTube type before
        // showFragment. The list then has both when the fragment starts.
        NeoFlipListMediaFragment media = new NeoFlipListMediaFragment();
        media.setCd(app.getDatasourceReadonly().getAllPublish().get(0).getCd());
        media.setMediaType(NeoFlipListMediaFragment.NeoFlipMediaType.Youtube);
        main.showFragment(media, false);
        idle();
        RecyclerView list = main.findViewById(R.id.recyclerListMedia);
        // The adapter may not be attached until the server answers, so a null adapter and an empty
        // one both count as not yet loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(main.getString(R.string.neoflip_youtube_title), ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void loginWithAKnownUserSucceedsAndAWrongPasswordIsRefused() throws Exception {
        JSONObject user = knownUser();
        // Appending "x" always yields a string different from the stored password, giving a known
        // wrong one.
        NeoFlipLoginActivity wrong = login(user.getString("email"), user.getString("password") + "x");
        // Refusal is seen only as the latest toast text equal to the invalid-password string; the
        // app must also stay logged out.
        waitFor(() -> wrong.getString(R.string.neoflip_user_password_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.isLogin());

        NeoFlipLoginActivity right = login(user.getString("email"), user.getString("password"));
        // A successful login finishes the screen, which the method reference polls; only then is
        // the app's login flag checked.
        waitFor(right::isFinishing);
        assertTrue(app.isLogin());
    }

    @Test
    public void registerAndForgotPasswordReachTheServer() throws Exception {
        // The e-mail embeds System.nanoTime, so each run registers an address the server has not
        // seen yet. Both password fields match and the terms box is checked, so the form's own
        // checks pass.
        NeoFlipRegisterActivity register = Robolectric.buildActivity(NeoFlipRegisterActivity.class,
                new Intent(app, NeoFlipRegisterActivity.class)).setup().get();
        ((EditText) register.findViewById(R.id.txtName)).setText("Nova Leitora");
        ((EditText) register.findViewById(R.id.txtEmail)).setText("nova" + System.nanoTime() + "@editora.local");
        ((EditText) register.findViewById(R.id.txtPassword)).setText("segredo");
        ((EditText) register.findViewById(R.id.txtConfirmPassword)).setText("segredo");
        ((CheckBox) register.findViewById(R.id.chkBoxAgreeTerms)).setChecked(true);
        // Success is found among ShadowDialog's shown dialogs by comparing the standard message
        // view with the exact expected text.
        register.findViewById(R.id.btnRegister).performClick();
        // registered, then logged in with the new account: the screen's success message
        waitFor(() -> dialogShown(d -> d.findViewById(android.R.id.message) instanceof TextView
                && "Cadastro realizado com sucesso.".equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));

        // A separate screen, given the known user's e-mail so the server finds an account to
        // answer for.
        NeoFlipForgotPasswordActivity forgot = Robolectric.buildActivity(NeoFlipForgotPasswordActivity.class,
                new Intent(app, NeoFlipForgotPasswordActivity.class)).setup().get();
        ((EditText) forgot.findViewById(R.id.txtEmail)).setText(knownUser().getString("email"));
        forgot.findViewById(R.id.btnSend).performClick();
        // The reply dialog is recognised by the presence of its back-to-login label, not by its
        // text.
        waitFor(() -> dialogShown(d -> d.findViewById(R.id.lblBackLoginFromMessage) != null));
    }

    @Test
    public void theMoreMenuOpensPlansClubAndSettings() throws Exception {
        // Selecting nav_more shows the menu overlay instead of switching the fragment.
        NeoFlipMainActivity main = main();
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.nav_more);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMenu).getVisibility());
        assertEquals(NeoFlipChoosePlanActivity.class.getName(), opened(main, R.id.txtMenuPlans));
        // Following an entry hides the overlay again, which is why opened() reselects nav_more
        // before each click.
        assertEquals(View.GONE, main.findViewById(R.id.layoutMenu).getVisibility());
        assertEquals(NeoFlipClubActivity.class.getName(), opened(main, R.id.txtMenuClub));
        assertEquals(NeoFlipSettingsActivity.class.getName(), opened(main, R.id.txtMenuSettings));
    }

    @Test
    public void darkModeToggles() throws Exception {
        // The screen starts in light mode. Each tap on the icon flips the mode, and in dark mode
        // the top bar's plain-colour background takes the dark toolbar colour.
        NeoFlipMainActivity main = main();
        assertFalse(DarkModeUtil.Companion.isDarkMode(main));
        main.findViewById(R.id.imgDarkMode).performClick();
        assertTrue(DarkModeUtil.Companion.isDarkMode(main));
        assertEquals(ContextCompat.getColor(main, R.color.neoFlipBackColorDarkToolbar),
                ((ColorDrawable) main.findViewById(R.id.layoutTopBar).getBackground()).getColor());
        main.findViewById(R.id.imgDarkMode).performClick();
        assertFalse(DarkModeUtil.Companion.isDarkMode(main));
    }

    // ---- helpers ----

    private NeoFlipMainActivity main() throws Exception {
        // Returns only once the home header shows an edition number. By that point the catalogue
        // has been bound to the home fragment, and tests can act on the screen.
        NeoFlipMainActivity main = Robolectric.buildActivity(NeoFlipMainActivity.class,
                new Intent(app, NeoFlipMainActivity.class)).setup().get();
        TextView number = main.findViewById(R.id.txtLastEditionTitleEditionNumber);
        waitFor(() -> number.getText().length() > 0);
        return main;
    }

    private NeoFlipLoginActivity login(String email, String password) {
        // A fresh login screen per attempt: both fields are filled and the button clicked. The
        // caller waits for whichever outcome it expects.
        NeoFlipLoginActivity login = Robolectric.buildActivity(NeoFlipLoginActivity.class,
                new Intent(app, NeoFlipLoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** The menu entry's click, and the screen it starts (shown from that Intent). */
    private static String opened(NeoFlipMainActivity main, int entry) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.nav_more);
        main.findViewById(entry).performClick();
        // getNextStartedActivity removes the Intent it returns, so each call sees only what this
        // click started; a null means the click started nothing.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        // The target is built from that same Intent and set up, so a failure in its creation fails
        // the test.
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        return next.getComponent().getClassName();
    }

    /** A subscriber of the content server's users file. */
    private static JSONObject knownUser() throws Exception {
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/server/data.
        JSONArray users = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/usuarios.json")), StandardCharsets.UTF_8));
        // The first entry serves as the known user and must have "email" and "password" fields.
        return users.getJSONObject(0);
    }

    private static boolean dialogShown(Predicate<Dialog> condition) {
        // A dialog counts only while still showing, so one dismissed earlier cannot satisfy the
        // condition.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && condition.test(d));
    }

    private static Fragment shown(NeoFlipMainActivity main) {
        // Returns the fragment currently added under "Frag", or null when none is.
        return main.getSupportFragmentManager().findFragmentByTag("Frag");
    }

}
