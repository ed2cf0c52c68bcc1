/*
 * Tests making a kamon charm after a purchase that succeeds, with ShadowPaidBilling standing in
 * for the billing library's classes. Tapping Create on the preview, confirming and closing the
 * purchase result leads to KamonOmamoriCreatedFragment, which shows a "Now creating" dialog until
 * the charm view is visible. The tests then inspect the charm through Recorder, the row written to
 * SqliteUserData, and the JPEG copies in the app's files and in the external "kamon" folder. They
 * also check that leaving the screen or recreating it still makes the charm exactly once, and that
 * the surname's text size depends on its length.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Charm creation behind a paid purchase. */
@Config(shadows = ShadowPaidBilling.class, instrumentedPackages = "com.android.billingclient.api")
// LEGACY graphics save a picture without pixels; NATIVE draws them, so the saved charm can be seen.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CharmCreationTest extends AppTestBase {

    /** Canvas that records what a view draws on it. */
    static class Recorder extends Canvas {
        /**
         * Filled in draw order. texts and sizes are parallel: sizes at index i is the paint size
         * used for texts at index i.
         */
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        final List<String> texts = new ArrayList<String>();
        final List<Float> sizes = new ArrayList<Float>();

        /**
         * The view is drawn here in the constructor, so the lists are complete when it returns.
         * The view must already be laid out, because Bitmap.createBitmap throws
         * IllegalArgumentException for a zero width or height.
         */
        Recorder(View view) {
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        /**
         * Records the bitmap without calling super, so nothing is painted. Only this overload is
         * recorded; pictures drawn through other drawBitmap overloads are not counted.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            bitmaps.add(bitmap);
        }

        /**
         * The size is read from the paint at draw time, so it is the pixel size after any scaling
         * the view applies, not a dp value.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            sizes.add(paint.getTextSize());
        }
    }

    /**
     * External folder where the app writes its copy of each charm picture; tests count the files
     * in it.
     */
    File kamonDir;

    /**
     * JUnit runs the superclass's bootPhone first. Granting storage here means Create goes
     * straight to the purchase, skipping the permission request that CharmTest covers.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        kamonDir = new File(Environment.getExternalStorageDirectory(), "kamon");
    }

    /**
     * Arguments read by both the preview and the created fragment: crest id, surname text and
     * design number, e.g. charm("45", "佐藤", 5).
     */
    static Bundle charm(String kamonId, String myoji, int omamoriId) {
        Bundle args = new Bundle();
        args.putString("kamonId", kamonId);
        args.putString("myojiKanji", myoji);
        args.putInt("omamoriId", omamoriId);
        return args;
    }

    /**
     * A charm counts as made once the created fragment is shown and its R.id.textView is visible.
     * Because instanceof is checked first, getView is only called on that class, and its view must
     * not be null.
     */
    static boolean created(Fragment fragment) {
        return fragment instanceof KamonOmamoriCreatedFragment
                && fragment.getView().findViewById(R.id.textView).getVisibility() == View.VISIBLE;
    }

    /**
     * The first child of R.id.linearLayout is the view the charm is drawn into.
     */
    static View drawing(Fragment created) {
        return ((LinearLayout) created.getView().findViewById(R.id.linearLayout)).getChildAt(0);
    }

    @Test
    public void paidCharmIsDrawnSavedAndRecorded() throws Exception {
        TopActivity activity = startTop();
        KamonOmamoriPreviewFragment preview = new KamonOmamoriPreviewFragment();
        preview.setArguments(charm("45", "佐藤", 5));
        open(activity, preview, 300);

        // Create opens a confirm dialog. Its positive button starts the purchase, which the shadow
        // completes, so the next dialog reports it finished.
        CharmTest.click(preview.getView().findViewById(R.id.omamoriImageButton));
        CharmTest.click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Purchase process is finished.", latestDialogMessage());
        // The neutral button closes the result and moves to the created screen, where making has
        // not finished yet.
        CharmTest.click(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(shown(activity) instanceof KamonOmamoriCreatedFragment);
        assertFalse(created(shown(activity)));
        assertEquals("Now creating", latestDialogTitle());
        // Runs the looper for up to 10 s until the charm view is visible and the progress dialog
        // has been dismissed.
        await(() -> created(shown(activity)));
        Fragment created = shown(activity);
        assertTrue(created(created));
        assertFalse(latestDialog().isShowing());

        // Two bitmaps (the design, then the downloaded crest) and one text, the surname.
        Recorder drawn = new Recorder(drawing(created));
        assertEquals(2, drawn.bitmaps.size());
        assertEquals("[佐藤]", drawn.texts.toString());

        List<Map<String, Object>> history = SqliteUserData.getInstance(activity, activity.getAssets()).getOmamoriHistory();
        assertEquals(1, history.size());
        Map<String, Object> row = history.get(0);
        assertEquals("佐藤", row.get("namae"));
        assertEquals(5, row.get("omamoriId"));
        // The product id here matches the id in the launchBillingFlow log that CharmTest checks.
        assertEquals("26210", row.get("productId"));
        String name = row.get("imageName").toString();
        // The name is fourteen digits beginning with 20 plus .jpg, the same shape as the names
        // used in CharmTest's history test.
        assertTrue(name, name.matches("20\\d{12}\\.jpg"));
        assertJpeg(new File(activity.getFilesDir(), name));
        // The picture is also copied to the external folder, so exactly one file is expected
        // there.
        File[] outside = kamonDir.listFiles();
        assertEquals(1, outside.length);
        assertJpeg(outside[0]);
        // The saved picture shows the design and, at the crest's place, the downloaded crest.
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(outside[0]));
        // The saved picture is 320×470 pixels whatever the screen size.
        assertEquals(320, saved.getWidth());
        assertEquals(470, saved.getHeight());
        // Point (200, 240) of the drawn design matches (100, 120) of the saved picture, so the
        // design is compared at twice the saved coordinates. The crest's sample lands at x 160,
        // the middle of the 320-pixel width.
        assertNear(drawn.bitmaps.get(0).getPixel(200, 240), saved.getPixel(100, 120));
        assertNear(drawn.bitmaps.get(1).getPixel(100, 100), saved.getPixel(160, 193));

        // Create on the created screen goes back to selection for the same crest, "45".
        CharmTest.click(created.getView().findViewById(R.id.omamoriImageButton));
        Fragment select = shown(activity);
        assertTrue(select instanceof KamonOmamoriSelectFragment);
        assertEquals("45", select.getArguments().getString("kamonId"));
    }

    @Test
    public void charmLeftWhileCreatingIsMadeOnReturnAndOnlyOnce() throws Exception {
        // The controller is kept so that recreate can be called later.
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
        TopActivity activity = controller.get();
        KamonOmamoriCreatedFragment created = new KamonOmamoriCreatedFragment();
        created.setArguments(charm("45", "佐藤", 5));
        // Opened with 0 ms of looper time, so the crest download is still pending when the user
        // leaves.
        open(activity, created, 0);
        // The user leaves before the crest has downloaded: nothing is made while the view is gone.
        open(activity, new HowToUseFragment(), 4000);
        SqliteUserData history = SqliteUserData.getInstance(activity, activity.getAssets());
        assertEquals(0, history.getOmamoriHistory().size());

        // Popping the back stack rebuilds the created fragment's view, and the pending charm is
        // made then: one row.
        activity.getSupportFragmentManager().popBackStack();
        await(() -> created(shown(activity)));
        assertEquals(1, history.getOmamoriHistory().size());

        // Turning the phone recreates the screen; the charm is shown again but not made a second time.
        controller.recreate();
        StartApp.runFor(4000);
        await(() -> created(shown(controller.get())));
        Fragment recreated = shown(controller.get());
        assertTrue(created(recreated));
        // Redrawn from the existing record: still two bitmaps, and still one history row and one
        // saved file.
        assertEquals(2, new Recorder(drawing(recreated)).bitmaps.size());
        assertEquals(1, history.getOmamoriHistory().size());
        assertEquals(1, kamonDir.listFiles().length);
    }

    /** Same colour within JPEG's loss. */
    static void assertNear(int expected, int actual) {
        // Sums the absolute red, green and blue differences and ignores alpha. For example,
        // channels off by 10, 12 and 15 give 37, which is under 40 and passes. The failure message
        // shows both colours in hex.
        int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), diff < 40);
    }

    /**
     * With hdpi (1.5) and 360 dp, the width is 540 px. 540 / 320 gives the 1.6875 scale asserted
     * below.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public void surnameSizeFollowsItsLength() throws Exception {
        String[] surnames = {"Yamada", "Kondo", "Sato", "佐々木", "武田"};
        // Expected size per surname in 320-width units: six Latin letters 25, four or five 50,
        // three kanji 70, two kanji 90.
        float[] units = {25, 50, 50, 70, 90};
        List<TopActivity> activities = new ArrayList<TopActivity>();
        // Each surname gets its own activity, so all five charms are made during a single wait.
        for (String surname : surnames) {
            TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
            KamonOmamoriCreatedFragment created = new KamonOmamoriCreatedFragment();
            created.setArguments(charm("70", surname, 2));
            open(activity, created, 0);
            activities.add(activity);
        }
        await(() -> activities.stream().allMatch(a -> created(shown(a))));
        float density = activities.get(0).getResources().getDisplayMetrics().widthPixels / 320f;
        assertEquals(1.6875f, density, 0.0001f);
        for (int i = 0; i < surnames.length; i++) {
            Recorder drawn = new Recorder(drawing(shown(activities.get(i))));
            assertEquals(surnames[i], drawn.texts.get(0));
            // Expected pixel size is unit times scale. For example, Sato gives 50 × 1.6875 =
            // 84.375, within 0.01.
            assertEquals(surnames[i], units[i] * density, drawn.sizes.get(0), 0.01f);
        }
    }

    /**
     * Checks the first two bytes for the JPEG start-of-image marker FF D8. The stream is closed in
     * finally, even when an assertion fails. CharmTest uses this too.
     */
    static void assertJpeg(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        try {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        } finally {
            in.close();
        }
    }
}
