/*
 * Tests the path from a crest detail through the how-to, select and preview screens to the request
 * for a charm purchase, and the list of charms made before. Navigation goes through click, which
 * runs the looper after each tap so the new fragment or dialog exists before the next check.
 * Without storage permission, both Create and a history tap ask for WRITE_EXTERNAL_STORAGE. Once
 * permission is granted, Create reaches the billing library, seen through its log, and a history
 * tap copies the picture to the external "kamon" folder. No billing shadow is configured here, so
 * the purchase does not finish.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Kamon charm (detail -> how to use -> select -> preview -> Create) and charm history. */
public class CharmTest extends AppTestBase {

    /**
     * Gives the fragment transaction or dialog the tap starts 300 ms of looper time.
     * CharmCreationTest shares this helper.
     */
    static void click(View view) throws Exception {
        view.performClick();
        StartApp.runFor(300);
    }

    /**
     * The return type is inferred from the declared ImageView, so an id that is not an ImageView
     * throws ClassCastException.
     */
    static ImageView image(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    @Test
    public void detailLeadsThroughSelectAndPreviewToPurchase() throws Exception {
        TopActivity activity = startTop();
        // The crest "Tachibana" is passed on by its id "16" to every later screen.
        KamonDetailFragment detail = open(activity, detailOf("Tachibana"), 1500);

        click(detail.getView().findViewById(R.id.kamonOmamoriImageButton));
        Fragment howTo = shown(activity);
        assertTrue(howTo instanceof HowToUseOmamoriFragment);
        assertEquals("16", howTo.getArguments().getString("kamonId"));

        click(howTo.getView().findViewById(R.id.omamoriStartButton));
        Fragment select = shown(activity);
        assertTrue(select instanceof KamonOmamoriSelectFragment);
        // The crest picture loads in the background, so the test waits for it before checking the
        // design rows.
        await(() -> image(select, R.id.kamonImageView).getDrawable() != null);
        assertNotNull(image(select, R.id.kamonImageView).getDrawable());
        LinearLayout rows = select.getView().findViewById(R.id.linearLayout1);
        // Eight design rows, each with its own picture already set.
        assertEquals(8, rows.getChildCount());
        for (int i = 0; i < 8; i++) {
            assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.omamoriImageView)).getDrawable());
        }

        click(select.getView().findViewById(R.id.historyButton));
        assertTrue(shown(activity) instanceof OmamoriHistoryFragment);
        // The immediate pop plus looper time brings back the same select fragment instance, with
        // the typed surname field still usable.
        activity.getSupportFragmentManager().popBackStackImmediate();
        StartApp.runFor(300);
        assertEquals(select, shown(activity));

        ((EditText) select.getView().findViewById(R.id.myojiKanjiEditText)).setText("橘");
        // The row at index 2 opens design 3, so designs are numbered from one.
        click(((LinearLayout) select.getView().findViewById(R.id.linearLayout1)).getChildAt(2));
        Fragment preview = shown(activity);
        assertTrue(preview instanceof KamonOmamoriPreviewFragment);
        assertEquals("16", preview.getArguments().getString("kamonId"));
        assertEquals(3, preview.getArguments().getInt("omamoriId"));
        TextView myoji = preview.getView().findViewById(R.id.myojiTextView);
        assertEquals("橘", myoji.getText().toString());
        assertEquals("TKaisho-GT01.ttc", shadowOf(myoji.getTypeface()).getFontDescription().getFamilyName());
        assertNotNull(image(preview, R.id.omamoriImageView).getDrawable());
        await(() -> image(preview, R.id.kamonImageView).getDrawable() != null);
        assertNotNull(image(preview, R.id.kamonImageView).getDrawable());

        // Create without storage permission: the fragment asks for it, nothing is bought.
        View create = preview.getView().findViewById(R.id.omamoriImageButton);
        // Without permission, Create still shows the "Kamon charm" confirm. Its positive button
        // only requests storage, and the empty BillingClient log shows no purchase started.
        click(create);
        assertEquals("Kamon charm", latestDialogTitle());
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertTrue(ShadowLog.getLogsForTag("BillingClient").isEmpty());

        // With permission the purchase of the charm starts; the unpaid store declines it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(create);
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The log line starts with the product id that a completed charm records. The purchase
        // does not finish, so the confirm title remains and the preview stays shown.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").get(0).msg.startsWith("launchBillingFlow 26210 "));
        assertEquals("Kamon charm", latestDialogTitle());
        assertEquals(preview, shown(activity));
    }

    @Test
    public void historyListsNewestFirstAndSavesToAlbum() throws Exception {
        TopActivity activity = startTop();
        // The third entry of layoutList opens the history, which starts empty.
        click(activity.layoutList.get(2));
        assertEquals(0, ((OmamoriHistoryFragment) shown(activity)).listView.getCount());

        // Two charms made before: the older one's picture is in the app's files, the newer one's is gone.
        FileOutputStream out = activity.openFileOutput("20240102030405.jpg", Context.MODE_PRIVATE);
        // A blank 64×94 JPEG exists only for the older charm; the newer row's file is never
        // written.
        Bitmap.createBitmap(64, 94, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        SqliteUserData db = SqliteUserData.getInstance(activity, activity.getAssets());
        // Times are in seconds and are multiplied by 1000 below for Date. Rows are inserted after
        // the first visit, so reopening must read them again.
        db.insertOmamoriHistory("田中", 2, "26210", "20240102030405.jpg", 1704164645L);
        db.insertOmamoriHistory("Kikuchi", 7, "26210", "20240506070809.jpg", 1714979289L);

        click(activity.layoutList.get(2));
        ListView list = ((OmamoriHistoryFragment) shown(activity)).listView;
        // Waits for both rows and for the picture of row 1, the older charm, because the list is
        // newest first.
        await(() -> list.getChildCount() == 2 && ((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        // Formatted in the default time zone with a full-width colon. For example, row 0 is
        // Kikuchi's charm, the later time.
        String[] expected = {"Date：" + format.format(new Date(1714979289000L)) + "\nSurname：Kikuchi",
                "Date：" + format.format(new Date(1704164645000L)) + "\nSurname：田中"};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
            // Only row 1 has a picture, because only its file exists.
            assertEquals(i == 1, ((ImageView) list.getChildAt(i).findViewById(R.id.imageView)).getDrawable() != null);
        }

        // Without storage permission a tap asks for it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Copy image", latestDialogTitle());
        // Confirming copies the picture. The single new file is a JPEG with the source's 64×94
        // size.
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("A charm image saved to Photo Album.", latestDialogTitle());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "kamon").listFiles();
        assertEquals(1, saved.length);
        CharmCreationTest.assertJpeg(saved[0]);
        Bitmap copy = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        assertEquals(64, copy.getWidth());
        assertEquals(94, copy.getHeight());
    }
}
