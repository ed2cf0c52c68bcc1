/*
 * Tests the daily and monthly access rankings. The test first opens detail pages so the server
 * counts views, then opens each ranking from the top screen's button 1 dialog. It reads the rows
 * as "rank name" strings, with "ad" for native-ad slots, and taps a row to reach its detail. Child
 * indexes include the ad slot, so a row's child index can differ from its rank.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Daily and monthly access rankings. */
public class RankingTest extends AppTestBase {

    /** Opens a ranking from the top screen's button 1 and waits for its rows. */
    static Fragment ranking(TopActivity activity, int item, int rowsId) throws Exception {
        // Selecting the top tab first makes sure button 1 is on screen, even when the test is
        // coming from a detail page.
        activity.layoutList.get(0).performClick();
        StartApp.runFor(50);
        activity.findViewById(R.id.imageButton01).performClick();
        assertEquals("Access Ranking", latestDialogTitle());
        // Item 0 of the dialog opens the daily ranking and item 1 the monthly one.
        shadowOf(latestDialog()).clickOnItem(item);
        StartApp.runFor(50);
        Fragment shown = shown(activity);
        // The rows arrive in the background, so the test waits until at least one is laid out.
        await(() -> ((ViewGroup) shown.getView().findViewById(rowsId)).getChildCount() > 0);
        return shown;
    }

    /** "rank name" per row, "ad" for an empty native-ad slot. */
    static List<String> rows(Fragment ranking, int rowsId) {
        List<String> rows = new ArrayList<String>();
        ViewGroup list = ranking.getView().findViewById(rowsId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView rank = row.findViewById(R.id.rankTextView);
            // A row without a rank view counts as "ad" only if it is an empty FrameLayout. Any
            // other row gives "?", so that unexpected rows make the comparison fail.
            rows.add(rank != null ? rank.getText() + " " + ((TextView) row.findViewById(R.id.nameTextView)).getText()
                    : row instanceof FrameLayout && ((FrameLayout) row).getChildCount() == 0 ? "ad" : "?");
        }
        return rows;
    }

    static void tapRowOpensDetail(TopActivity activity, Fragment ranking, int rowsId, int row, String name) throws Exception {
        ((ViewGroup) ranking.getView().findViewById(rowsId)).getChildAt(row).performClick();
        StartApp.runFor(50);
        KamonDetailFragment detail = (KamonDetailFragment) shown(activity);
        await(() -> text(detail, R.id.kamonNameTextView).length() > 0);
        assertEquals(name, text(detail, R.id.kamonNameTextView));
    }

    @Test
    public void rankingsOrderCrestsByDetailViewsAndRowsOpenTheirDetail() throws Exception {
        TopActivity activity = startTop();
        // Detail views: Takeda Bishi 3, Rokumonsen 2, and Kikusui, Tsuru Maru, Kikyo and Kaga
        // Umebachi 1 each.
        for (String name : new String[] {"Takeda Bishi", "Rokumonsen", "Kikusui", "Takeda Bishi", "Tsuru Maru",
                "Kikyo", "Rokumonsen", "Kaga Umebachi", "Takeda Bishi"}) {
            DetailTest.showDetail(activity, name);
        }

        Fragment daily = ranking(activity, 0, R.id.dailyLinearLayout);
        assertEquals(KamonAccessDailyFragment.class, daily.getClass());
        // Takeda Bishi (3) and Rokumonsen (2) lead, and the four single views follow in crest-id
        // order. The ad slot sits after the fifth row, which pushes "6 Tsuru Maru" to child index
        // 6.
        assertEquals(Arrays.asList("1 Takeda Bishi", "2 Rokumonsen", "3 Kikyo", "4 Kaga Umebachi", "5 Kikusui", "ad", "6 Tsuru Maru"),
                rows(daily, R.id.dailyLinearLayout));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // Sharing starts a chooser, and the shared text sits in the intent it wraps.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("\u3010Kamon\u3011Daily Kamon access ranking"));
        tapRowOpensDetail(activity, daily, R.id.dailyLinearLayout, 6, "Tsuru Maru");

        // That detail view counts too: Tsuru Maru now has two views, and ties go by crest id.
        Fragment monthly = ranking(activity, 1, R.id.monthlyLinearLayout);
        assertEquals(KamonAccessMonthlyFragment.class, monthly.getClass());
        // Tsuru Maru and Rokumonsen both have 2 views, and the crest id puts Tsuru Maru first.
        assertEquals(Arrays.asList("1 Takeda Bishi", "2 Tsuru Maru", "3 Rokumonsen", "4 Kikyo", "5 Kaga Umebachi", "ad", "6 Kikusui"),
                rows(monthly, R.id.monthlyLinearLayout));
        // Child index 3 is the row "4 Kikyo", as the ad slot comes later.
        tapRowOpensDetail(activity, monthly, R.id.monthlyLinearLayout, 3, "Kikyo");
    }
}
