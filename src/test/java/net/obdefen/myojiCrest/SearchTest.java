/*
 * Tests crest search from the top screen. search() fills in the keyword, picks a genre and taps
 * search, then waits either for result rows or for a new dialog. Results come 50 to a page; with
 * 77 crests in all, the second page holds 27. One test stops the server taken from system
 * properties to show that a failed request ends in the same no-result dialog, and then starts the
 * server again.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obdefen.standin.StandInServer;

import org.junit.Test;

/** Kamon search: keyword and genre from the top screen, result pages, no-result dialog, detail. */
public class SearchTest extends AppTestBase {

    /** Searches from the top screen as a user does and returns the result screen once it has answered. */
    static KamonSearchResultFragment search(TopActivity activity, String keyword, int genre, boolean rows) throws Exception {
        // The dialog already showing is remembered so the wait can recognise a new one.
        AlertDialog before = latestDialog();
        ((EditText) activity.findViewById(R.id.keywordEditText)).setText(keyword);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(genre);
        activity.findViewById(R.id.searchButton).performClick();
        StartApp.runFor(50);
        KamonSearchResultFragment result = (KamonSearchResultFragment) shown(activity);
        // Without rows, the test waits for a new dialog that is not the progress dialog shown
        // while the request runs.
        await(() -> rows ? names(result).size() > 0 : latestDialog() != before && !(latestDialog() instanceof ProgressDialog));
        return result;
    }

    static List<String> names(KamonSearchResultFragment result) {
        List<String> names = new ArrayList<String>();
        ViewGroup rows = result.getView().findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    static boolean enabled(KamonSearchResultFragment result, int button) {
        return result.getView().findViewById(button).isEnabled();
    }

    /** Taps a page button and waits until the first row changes. */
    static void page(KamonSearchResultFragment result, int button) throws Exception {
        // The page's rows are replaced, so a change in the first name marks the new page as
        // loaded.
        String first = names(result).get(0);
        result.getView().findViewById(button).performClick();
        await(() -> !names(result).isEmpty() && !names(result).get(0).equals(first));
    }

    @Test
    public void keywordAndGenreShowMatchingRowsAndARowOpensItsDetail() throws Exception {
        TopActivity activity = startTop();
        // Spaces around the keyword are trimmed in the condition text, and genre position 2 reads
        // as Animals.
        KamonSearchResultFragment result = search(activity, "  Maru ", 2, true);
        assertEquals("【Condition】Search term：Maru Type:Animals", text(result, R.id.searchConditionTextView));
        assertEquals(Arrays.asList("Maru ni Ageha-cho", "Tsuru Maru", "Maru ni Chigai Takanoha"), names(result));
        // Three hits fit on one page, so neither paging button is enabled.
        assertFalse(enabled(result, R.id.nextButton));
        assertFalse(enabled(result, R.id.previousButton));
        ViewGroup rows = result.getView().findViewById(R.id.linearLayout);
        // The test waits until the last row's image has loaded.
        await(() -> ((ImageView) rows.getChildAt(2).findViewById(R.id.kamonImageView)).getDrawable() != null);

        rows.getChildAt(1).performClick();
        StartApp.runFor(50);
        KamonDetailFragment detail = (KamonDetailFragment) shown(activity);
        await(() -> text(detail, R.id.kamonNameTextView).length() > 0);
        assertEquals("Tsuru Maru", text(detail, R.id.kamonNameTextView));
    }

    @Test
    public void emptyKeywordSearchesAllCrestsFiftyAPage() throws Exception {
        TopActivity activity = startTop();
        // An empty keyword with genre 0 searches every crest.
        KamonSearchResultFragment result = search(activity, "", 0, true);
        assertEquals("【Condition】Search term：none Type:All", text(result, R.id.searchConditionTextView));
        assertEquals(50, names(result).size());
        assertEquals("Maru ni Mitsu Aoi", names(result).get(0));
        assertTrue(enabled(result, R.id.nextButton));
        assertFalse(enabled(result, R.id.previousButton));

        page(result, R.id.nextButton);
        // 77 crests make 50 rows on page one and 27 on page two, the last being index 26.
        assertEquals(27, names(result).size());
        assertEquals("Torii", names(result).get(0));
        assertEquals("Shippou", names(result).get(26));
        assertFalse(enabled(result, R.id.nextButton));
        assertTrue(enabled(result, R.id.previousButton));

        page(result, R.id.previousButton);
        assertEquals(50, names(result).size());
        assertEquals("Maru ni Mitsu Aoi", names(result).get(0));
        // Back on the first page, the previous button is disabled again.
        assertFalse(enabled(result, R.id.previousButton));
    }

    @Test
    public void noHitAndAFailedRequestShowTheNoResultDialog() throws Exception {
        TopActivity activity = startTop();
        search(activity, "Hollyhock moon", 0, false);
        assertEquals("No result in this condition.", latestDialogMessage());
        assertEquals("Search for kamon", latestDialogTitle());
        AlertDialog noHit = latestDialog();
        noHit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The immediate pop returns to the top screen before the next search fills in its fields.
        activity.getSupportFragmentManager().popBackStackImmediate();
        StartApp.runFor(300);

        // The server cannot be reached (the stand-in is stopped, then started again): the same dialog, no crash.
        HttpServer server = (HttpServer) System.getProperties().remove("standin.server.instance");
        // With the instance removed from the system properties and stopped, every request fails
        // until ensureStarted runs in finally for the tests that follow.
        server.stop(0);
        try {
            KamonSearchResultFragment result = search(activity, "Kikyo", 1, false);
            // A new dialog must appear; the earlier one does not count.
            assertNotSame(noHit, latestDialog());
            assertEquals("No result in this condition.", latestDialogMessage());
            assertTrue(names(result).isEmpty());
            // The result screen stays attached after the failed request.
            assertTrue(result.isAdded());
        } finally {
            StandInServer.ensureStarted();
        }
    }
}
