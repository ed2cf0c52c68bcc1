/*
 * Tests the crest detail screen: its description rows, famous families, the maker's notice and
 * banner links, search counting with the review dialog, sharing, and saving the crest picture.
 * showDetail opens a detail and waits until the name and picture are shown. reviewShown checks the
 * newest dialog for a review button. The tests set the preferences SEARCH_COUNT and evalDialogTime
 * directly to steer when the review dialog appears. Saving is checked in the order premium and no
 * permission, then permission granted, then membership ended. Before premium ends, the check is
 * that the written file is a PNG in the album folder.
 */
package net.obdefen.myojiCrest;

import static net.obdefen.myojiCrest.TopScreenTest.assertOpened;
import static net.obdefen.myojiCrest.TopScreenTest.hasPicture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import net.obdefen.standin.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Kamon detail and saving the kamon image. */
public class DetailTest extends AppTestBase {

    /**
     * Milliseconds in a day: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** Opens the detail of a crest and waits until its name and picture are shown. */
    static KamonDetailFragment showDetail(TopActivity activity, String name) throws Exception {
        // 50 ms starts the load; the wait then allows up to 10 s for the name and picture.
        KamonDetailFragment detail = open(activity, detailOf(name), 50);
        await(() -> text(detail, R.id.kamonNameTextView).length() > 0
                && hasPicture((ImageView) detail.getView().findViewById(R.id.kamonImageView)));
        return detail;
    }

    /**
     * The review dialog is recognised by containing R.id.reviewButton. The method returns false
     * before any dialog has been shown.
     */
    static boolean reviewShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.reviewButton) != null;
    }

    @Test
    public void detailShowsCrestRowsFamiliesAndNoticeAndCountsSearches() throws Exception {
        TopActivity activity = startTop();
        // Read before opening, so an evalDialogTime written by the first detail must be at least
        // this value.
        long start = System.currentTimeMillis();
        KamonDetailFragment detail = showDetail(activity, "Take ni Suzume");
        View view = detail.getView();
        assertEquals("Take ni Suzume", text(detail, R.id.kamonNameTextView));
        ViewGroup rows = view.findViewById(R.id.kamonDetailLinearLayout);
        assertEquals(2, rows.getChildCount());
        // Each row reads "【name】", a blank line, then the description.
        assertEquals("【Suzume】\n\nA pair of sparrows, homely and auspicious birds.", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("【Take】\n\nBamboo branches forming a ring around the birds.", ((TextView) rows.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.famousLinearLayout).getVisibility());
        assertEquals(Arrays.asList("the family of Date", "the family of Uesugi"),
                StartApp.shownTexts(view.findViewById(R.id.famousListLinearLayout)));

        TextView notice = view.findViewById(R.id.info3TextView);
        // The notice becomes visible later than the rows, so the test waits for it.
        await(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("Order your family crest as a stamp, a sticker or embroidery.", notice.getText().toString());
        notice.performClick();
        assertOpened(activity, "https://www.maker.example/shop/index.html");

        // One of the maker's banners, opening its own link.
        ImageView banner = view.findViewById(R.id.kamonDetailBannerButton);
        await(() -> hasPicture(banner));
        banner.performClick();
        String[] bannerLinks = {"shop", "news", "shop"};
        // detail.rand indexes the link list: 1 opens news, while 0 and 2 open shop.
        assertOpened(activity, "https://www.maker.example/" + bannerLinks[detail.rand] + "/index.html");

        // First detail: the review clock starts, no dialog.
        assertEquals(1, prefs().getInt("SEARCH_COUNT", 0));
        assertTrue(prefs().getLong("evalDialogTime", 0) >= start);
        assertFalse(reviewShown());

        // A detail row searches for its detail name.
        rows.getChildAt(1).performClick();
        StartApp.runFor(50);
        KamonSearchResultFragment search = (KamonSearchResultFragment) shown(activity);
        await(() -> !SearchTest.names(search).isEmpty());
        assertTrue(text(search, R.id.searchConditionTextView).startsWith("【Condition】Search term：Take "));
        assertTrue(SearchTest.names(search).contains("Take ni Suzume"));

        // An unknown crest leaves the screen empty and is not counted.
        KamonDetailFragment unknown = open(activity, detailOf("Maru ni Hoshi Usagi"), 50);
        // Waits for the loading dialog to close. An unknown crest keeps the fragment added but
        // empty, with no famous section and no count.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(unknown.isAdded());
        assertEquals("", text(unknown, R.id.kamonNameTextView));
        assertEquals(0, ((ViewGroup) unknown.getView().findViewById(R.id.kamonDetailLinearLayout)).getChildCount());
        assertEquals(View.GONE, unknown.getView().findViewById(R.id.famousLinearLayout).getVisibility());
        assertEquals(1, prefs().getInt("SEARCH_COUNT", 0));
    }

    @Test
    public void reviewDialogAfterFourteenDaysAndShareMenu() throws Exception {
        TopActivity activity = startTop();
        long start = System.currentTimeMillis();
        // At 13 days old with a count of 4, opening a detail shows no dialog and keeps the stored
        // time.
        prefs().edit().putLong("evalDialogTime", start - 13 * DAY).putInt("SEARCH_COUNT", 4).commit();
        showDetail(activity, "Ichimonji ni Mitsu Boshi");
        assertFalse(reviewShown());
        assertEquals(start - 13 * DAY, prefs().getLong("evalDialogTime", 0));

        // At 15 days the dialog appears, so the cut-off falls between 13 and 15 days.
        prefs().edit().putLong("evalDialogTime", start - 15 * DAY).commit();
        showDetail(activity, "Kaga Umebachi");
        assertTrue(reviewShown());
        Dialog review = ShadowDialog.getLatestDialog();
        review.findViewById(R.id.reviewButton).performClick();
        // The review button opens the store page. Closing the dialog restarts the clock at now,
        // and two more details bring the count to 6.
        assertOpened(activity, "market://details?id=net.obdefen.myojiCrest");
        review.findViewById(R.id.reviewCloseButton).performClick();
        assertFalse(review.isShowing());
        assertTrue(prefs().getLong("evalDialogTime", 0) >= start);
        assertEquals(6, prefs().getInt("SEARCH_COUNT", 0));

        ShadowActivity shadow = shadowOf(activity);
        // Share opens a chooser wrapping a text/plain intent that names the crest last shown.
        shadow.clickMenuItem(R.id.menu_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\"Kaga Umebachi\" information is here!"));
    }

    @Test
    public void saveImageNeedsPremiumAndStoragePermissionThenWritesPngToAlbum() throws Exception {
        // Premium is set before the activity starts, so the detail sees isPremium as "1".
        premiumMember();
        TopActivity activity = startTop();
        KamonDetailFragment detail = showDetail(activity, "Rokumonsen");
        View save = detail.getView().findViewById(R.id.downloadButton);
        // The working directory's file list is recorded now, to show later that saving writes
        // nothing there.
        File workingFolder = new File(System.getProperty("user.dir"));
        Set<String> workingFiles = new TreeSet<String>(Arrays.asList(workingFolder.list()));

        // Without permission, the tap only requests storage, with request code 1, and the kamon
        // folder is not even created (list is null).
        save.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        File folder = new File(Environment.getExternalStorageDirectory(), "kamon");
        assertNull(folder.list());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission, the confirm's positive button writes a PNG. Its first four bytes are
        // 0x89 'P' 'N' 'G', and its path is passed to the media scanner.
        save.performClick();
        assertEquals("Save image", latestDialogTitle());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.runFor(50);
        assertEquals("A kamon image saved to Photo Album.", latestDialogTitle());
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        byte[] head = Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 4);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        assertEquals(workingFiles, new TreeSet<String>(Arrays.asList(workingFolder.list())));

        // The membership has ended: the next start takes it, and saving leads to the premium page.
        StandInServer.accounts().get(DEMO).put("isPremium", "0");
        app().onCreate();
        await(() -> app().isPremium.equals("0"));
        save.performClick();
        StartApp.runFor(100);
        assertEquals(JoinPremiumFragment.class, shown(activity).getClass());
    }
}
