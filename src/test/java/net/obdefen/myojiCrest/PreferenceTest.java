/*
 * Tests the preference list that top button 06 opens: its row titles, the rows that open screens
 * or external pages, the about dialogs, and login, logout and restore purchases against
 * StandInServer. Every test first calls openPreferences, which sets the shared field activity.
 * rows, tapRow and back all read that field and the fragment it currently shows, so they only work
 * after that call and while the preferences are on screen.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obdefen.standin.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Preferences, login, logout, how to use, about and restore purchases. */
public class PreferenceTest extends AppTestBase {

    /**
     * Null until openPreferences runs.
     */
    TopActivity activity;

    /** The preferences as top button 06 opens them. */
    void openPreferences() throws Exception {
        activity = startTop();
        // At this point the shown fragment is still the top screen that holds button 06.
        shown(activity).getView().findViewById(R.id.imageButton06).performClick();
        StartApp.runFor(100);
        assertTrue(shown(activity) instanceof PreferenceFragment);
    }

    ListView rows() {
        // Reads whatever fragment is shown, so this returns the list only while PreferenceFragment
        // is on screen.
        return shown(activity).getView().findViewById(R.id.preferenceListView);
    }

    /** Taps a row of the shown preferences and lets its work finish. */
    void tapRow(int position) throws Exception {
        ListView list = rows();
        // The row view is built straight from the adapter, so no layout pass is needed. The
        // position is passed again as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // This runs longer than back(), since some rows start work beyond a fragment switch.
        StartApp.runFor(300);
    }

    void back() throws Exception {
        // popBackStack is asynchronous, so the following run is what actually pops back to the
        // preferences.
        activity.getSupportFragmentManager().popBackStack();
        StartApp.runFor(100);
    }

    @Test
    public void rowsShowTitlesAndOpenTheirScreens() throws Exception {
        openPreferences();
        ListView list = rows();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.preferenceTitle)).getText().toString());
        }
        // Fourteen rows. The positions tapped in these tests follow this order, for example 3 for
        // Login, 4 for Logout, 9 for About and 13 for Restore purchases.
        assertEquals(Arrays.asList("Membership", "Premium membership", "Configuration", "Login", "Logout", "My page",
                "Withdrawal", "App information", "How to use & FAQ", "About this app", "Contact us", "version：3.0",
                "Payment information", "Restore purchases"), titles);

        // screens[i] is the screen that the row at positions[i] must open: 1 for premium, 5 for my
        // page, 6 for withdrawal and 8 for how to use.
        Class[] screens = {JoinPremiumFragment.class, UserMyPageFragment.class, UserUnregistFragment.class, HowToUseFragment.class};
        int[] positions = {1, 5, 6, 8};
        for (int i = 0; i < positions.length; i++) {
            tapRow(positions[i]);
            assertEquals(screens[i], shown(activity).getClass());
            // Only the how-to-use screen is checked for its bundled page.
            if (i == 3) {
                WebView page = shown(activity).getView().findViewById(R.id.basicKnowledgeWebView);
                assertEquals("file:///android_asset/html/howToUse.html", shadowOf(page).getLastLoadedUrl());
            }
            // Returning to the preferences before each tap makes rows() read the list again.
            back();
        }

        // The contact row opens no screen. It sends a view intent out of the app instead.
        tapRow(10);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("https://www.app-maker.example/en/contact_app.html", contact.getDataString());
    }

    @Test
    public void aboutShowsPageAndPolicies() throws Exception {
        openPreferences();
        tapRow(9);
        AboutFragment about = (AboutFragment) shown(activity);
        WebView page = about.getView().findViewById(R.id.aboutWebView);
        assertEquals("file:///android_asset/html/about.html", shadowOf(page).getLastLoadedUrl());
        about.getView().findViewById(R.id.privacyButton).performClick();
        assertEquals("Privacy policy", latestDialogTitle());
        // A length over 200 only shows that a body text is present; it does not check its wording.
        assertTrue(latestDialogMessage().length() > 200);
        about.getView().findViewById(R.id.termsButton).performClick();
        assertEquals("Term of use", latestDialogTitle());
        assertTrue(latestDialogMessage().length() > 200);
    }

    @Test
    public void loginChecksCredentialsOnServer() throws Exception {
        openPreferences();
        tapRow(3);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((TextView) login.findViewById(R.id.emailText)).setText(DEMO);
        ((TextView) login.findViewById(R.id.passwordText)).setText("demo-pass");
        login.findViewById(R.id.loginButton).performClick();
        // The first attempt uses a wrong password, so the server's answer is a failure dialog.
        awaitDialog(null);
        assertEquals("Login failed", latestDialogTitle());
        assertEquals("Your email or password is incorrect.", latestDialogMessage());
        // A failed login stores nothing.
        assertEquals("", stored(R.string.email));

        AlertDialog failed = latestDialog();
        failed.dismiss();
        ((TextView) login.findViewById(R.id.passwordText)).setText("demo-password");
        login.findViewById(R.id.loginButton).performClick();
        // The dismissed failure dialog is passed so that the wait is for the dialog answering the
        // second attempt.
        awaitDialog(failed);
        assertEquals("Login successful", latestDialogMessage());
        assertEquals(DEMO, stored(R.string.email));
        assertEquals(DEMO_HASH, stored(R.string.hashedPassword));
        // The credentials travel in the request body, never in the URL.
        assertTrue(StandInServer.requestTargets().contains("/mapp/userLogin.htm"));
        // Checks the whole list of request targets at once, through its string form.
        assertFalse(StandInServer.requestTargets().toString().contains("hashedPassword"));
        // Confirming the success dialog returns to the top screen.
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof TopFragment);

        // Back on the preferences, the Login row now answers with a message instead of the form.
        back();
        tapRow(3);
        assertEquals("You are already logged in.", latestDialogMessage());
    }

    @Test
    public void logoutNeedsLoginAndClearsCredentials() throws Exception {
        openPreferences();
        tapRow(4);
        assertEquals("You are not login.", latestDialogMessage());

        // storeLogin writes the credentials straight into the stored preferences without asking
        // the server.
        storeLogin(DEMO, DEMO_HASH);
        tapRow(4);
        assertTrue(latestDialogMessage().startsWith("Logs you out of this app."));
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Logout completed.", latestDialogMessage());
        // Logout clears both the email and the hashed password.
        assertEquals("", stored(R.string.email));
        assertEquals("", stored(R.string.hashedPassword));
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof TopFragment);
    }

    @Test
    public void restorePurchasesNeedsLoginAndFindsNothingUnpaid() throws Exception {
        openPreferences();
        tapRow(13);
        assertEquals("You are not login.", latestDialogMessage());

        storeLogin(DEMO, DEMO_HASH);
        tapRow(13);
        assertEquals("Restore", latestDialogTitle());
        assertTrue(latestDialogMessage().startsWith("Could not restore purchase informations."));
        // The premium flag is kept as the string "0" or "1" and stays "0" here.
        assertEquals("0", app().isPremium);
    }
}
