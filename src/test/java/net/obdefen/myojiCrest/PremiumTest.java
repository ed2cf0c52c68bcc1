/*
 * Tests the premium state the app takes from the server at start, and the premium web page that
 * top button 05 opens. The page's WebViewClient intercepts its links, and tap() asserts the app
 * handles each one itself. Buying goes through the BillingManager held by JoinPremiumFragment. One
 * test swaps in ShadowPaidBilling so that a purchase comes back paid, and ownedPurchases reads the
 * billing client through private fields.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.List;

import net.obdefen.standin.StandInServer;
import net.obdefen.util.billing.BillingManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Premium state at start, premium page and purchase. */
public class PremiumTest extends AppTestBase {

    /** The premium page as top button 05 opens it. */
    static JoinPremiumFragment premiumPage() throws Exception {
        TopActivity activity = startTop();
        shown(activity).getView().findViewById(R.id.imageButton05).performClick();
        StartApp.runFor(200);
        return (JoinPremiumFragment) shown(activity);
    }

    static WebView webView(Fragment page) {
        // Both the premium page and the registration screens use this same WebView id.
        return page.getView().findViewById(R.id.userRegistWebView);
    }

    /** Taps a link of the page; the app must handle it itself. */
    static void tap(JoinPremiumFragment page, String link) throws Exception {
        WebView webView = webView(page);
        // The link is used as the assertion message, and links are resolved under the page's
        // /mapp/ path.
        assertTrue(link, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://app-server.example/mapp/" + link));
        StartApp.runFor(200);
    }

    @Test
    public void startTakesPremiumStateFromServer() throws Exception {
        // A premium account (made so by test code) makes the app premium at start.
        premiumMember();
        // After start the app mirrors the account's premium flag.
        assertEquals("1", app().isPremium);
        // The credentials travel in the request body, never in the URL.
        assertTrue(StandInServer.requestTargets().contains("/mapp/isCrestPremiumJSON.htm"));
        assertFalse(StandInServer.requestTargets().toString().contains("hashedPassword"));

        // A wrong password is answered "fail": the state stays as it was.
        StandInServer.accounts().get(DEMO).put("isPremium", "0");
        // "0000" is not the stored hash, so the server answers "fail".
        storeLogin(DEMO, "0000");
        // Calling onCreate again repeats the start-up check, and awaitTasks waits for its
        // background request.
        app().onCreate();
        awaitTasks();
        assertEquals("1", app().isPremium);

        // Without a stored email nothing is asked.
        storeLogin("", DEMO_HASH);
        app().onCreate();
        awaitTasks();
        assertEquals("1", app().isPremium);
    }

    @Test
    public void premiumPageLoggedOutLinks() throws Exception {
        JoinPremiumFragment page = premiumPage();
        TopActivity activity = (TopActivity) page.getActivity();
        // When logged out, the page URL carries empty email and hashedPassword parameters.
        assertEquals("https://app-server.example/mapp/joinPremiumCrestAndroid.htm?email=&hashedPassword=",
                shadowOf(webView(page)).getLastLoadedUrl());

        // Each pair holds a link and the title of the dialog it must open.
        String[][] dialogs = {{"terms.htm", "Term of use"}, {"privacy.htm", "Privacy policy"},
                {"about.htm", "Act on specified commercial transactions"}};
        for (String[] d : dialogs) {
            tap(page, d[0]);
            assertEquals(d[1], latestDialogTitle());
            assertTrue(latestDialog().isShowing());
            latestDialog().dismiss();
        }

        // When logged out, both plan links and the register link lead to registration.
        for (String link : new String[] {"26201.htm", "26202.htm", "userRegist.htm"}) {
            tap(page, link);
            assertTrue(link, shown(activity) instanceof UserRegistFragment);
            // After popping back, page is read again from the screen so that the next tap goes to
            // the page on view.
            activity.getSupportFragmentManager().popBackStack();
            StartApp.runFor(100);
            page = (JoinPremiumFragment) shown(activity);
        }

        // The login link switches to the preferences and opens the login form there.
        tap(page, "login.htm");
        assertTrue(shown(activity) instanceof PreferenceFragment);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(R.id.loginButton));
    }

    @Test
    public void premiumPageLoggedInStartsBillingThatStaysUnpaid() throws Exception {
        storeLogin(DEMO, DEMO_HASH);
        JoinPremiumFragment page = premiumPage();
        // When logged in, the stored email and hash go into the page URL's query.
        assertEquals("https://app-server.example/mapp/joinPremiumCrestAndroid.htm?email=" + DEMO + "&hashedPassword=" + DEMO_HASH,
                shadowOf(webView(page)).getLastLoadedUrl());

        tap(page, "26202.htm");
        awaitTasks();
        // The start of the billing flow shows only in the log. The default billing client leaves
        // the purchase unpaid, so nothing else changes.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream()
                .anyMatch(l -> l.msg.startsWith("launchBillingFlow 26202")));
        assertTrue(ownedPurchases(page).isEmpty());
        assertEquals("0", app().isPremium);
        assertNull(latestDialog());
        assertTrue(shown(page.getActivity()) instanceof JoinPremiumFragment);
    }

    /**
     * ShadowPaidBilling makes the purchase come back paid. The billing package is listed as
     * instrumented so that the shadow can apply to its classes.
     */
    @Test
    @Config(shadows = ShadowPaidBilling.class, instrumentedPackages = "com.android.billingclient.api")
    public void paidPurchaseIsAcknowledgedAndReportedButRefusedByServer() throws Exception {
        storeLogin(DEMO, DEMO_HASH);
        JoinPremiumFragment page = premiumPage();
        tap(page, "26201.htm");
        awaitTasks();

        // The app turns premium locally even though the server refuses the purchase.
        assertEquals("1", app().isPremium);
        List<Purchase> owned = ownedPurchases(page);
        assertEquals("26201", owned.get(0).getSku());
        assertTrue(owned.get(0).isAcknowledged());
        // The purchase is reported, the licence server refuses it: no thank-you, and the account
        // is not premium.
        assertEquals(1, StandInServer.purchaseReports().size());
        assertEquals("26201", StandInServer.purchaseReports().get(0).get("productId"));
        assertEquals(DEMO, StandInServer.purchaseReports().get(0).get("email"));
        assertNull(latestDialog());
        // The account on the server stays non-premium.
        assertEquals("0", StandInServer.accounts().get(DEMO).get("isPremium"));
        assertTrue(shown(page.getActivity()) instanceof JoinPremiumFragment);
    }

    /** The subscriptions the page's billing client owns. */
    static List<Purchase> ownedPurchases(JoinPremiumFragment page) throws Exception {
        // Reflection follows the fragment's mBillingManager to its mBillingClient. A renamed field
        // makes this throw NoSuchFieldException.
        Field manager = JoinPremiumFragment.class.getDeclaredField("mBillingManager");
        manager.setAccessible(true);
        Field client = BillingManager.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        BillingClient billing = (BillingClient) client.get(manager.get(page));
        // Returns only the purchases of the subscription type.
        return billing.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
    }
}
