/*
 * Robolectric tests for how the app starts, for the four-tab bar of TopActivity, and for
 * SetFragmentActivity, which shows a fragment named in its intent extras. Each test builds an
 * activity and lets queued work run with StartApp.runFor. It then checks the shown fragment
 * through shown() and checks which entries of layoutList are selected.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launch, tab bar and SetFragmentActivity. */
public class LaunchTest extends AppTestBase {

    @Test
    public void splashHandsOverToTopWithTopFragment() throws Exception {
        // StartApp.launch already returns the TopActivity that the splash hands over to. Its
        // fragment is checked only after runFor has let the queued hand-over finish.
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof TopActivity);
        StartApp.runFor(300);
        assertTrue(shown((TopActivity) activity) instanceof TopFragment);
        // Entry 0 of layoutList is the top tab, so it is the one selected after start.
        assertTrue(((TopActivity) activity).layoutList.get(0).isSelected());
        WebView apps = activity.findViewById(R.id.appsWebView);
        // The apps strip loads a page bundled with the app's assets.
        assertEquals("file:///android_asset/html/app/apps.html", shadowOf(apps).getLastLoadedUrl());
        // The apps strip opens its links outside the app.
        shadowOf(apps).getWebViewClient().shouldOverrideUrlLoading(apps, "https://www.app-studio.example/");
        // The client's override starts a separate activity, and that activity's intent carries the
        // tapped URL as its data.
        assertEquals("https://www.app-studio.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachTabShowsItsScreenAndIsMarked() throws Exception {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        // expected[i] is the screen that tab i of layoutList must show.
        Class[] expected = {TopFragment.class, KamonAccessDailyFragment.class, OmamoriHistoryFragment.class, PreferenceFragment.class};
        // The walk runs from the last tab back to the first because the top tab starts out
        // selected. This way every click moves away from the tab that was selected before it.
        for (int i = expected.length - 1; i >= 0; i--) {
            activity.layoutList.get(i).performClick();
            StartApp.runFor(100);
            assertEquals(expected[i], shown(activity).getClass());
            for (int j = 0; j < expected.length; j++) {
                // Exactly one tab is selected, and it is the one just clicked.
                assertEquals(i == j, activity.layoutList.get(j).isSelected());
            }
        }
    }

    @Test
    public void setFragmentActivityShowsNamedFragmentWithArgumentsAndTab() throws Exception {
        // The map is passed whole under "extra". Its "keyword" entry must reach the fragment's
        // arguments, and "tabIndex" names the tab to mark.
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("keyword", "Aoi");
        extra.put("tabIndex", "2");
        // The "fragment" extra holds the fully qualified class name of the fragment to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class)
                .putExtra("fragment", KamonSearchResultFragment.class.getName())
                .putExtra("extra", extra);
        ActivityController<SetFragmentActivity> controller = Robolectric.buildActivity(SetFragmentActivity.class, intent).setup();
        SetFragmentActivity activity = controller.get();
        StartApp.runFor(300);
        Fragment fragment = shown(activity);
        assertTrue(fragment instanceof KamonSearchResultFragment);
        assertEquals("Aoi", fragment.getArguments().getString("keyword"));
        assertTrue(activity.layoutList.get(2).isSelected());

        // After a pause and resume, back on the named fragment still closes the activity.
        controller.pause().resume();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setFragmentActivityWithoutOrWithBadNameOpensTop() throws Exception {
        // With no extras at all, the activity starts TopActivity and finishes itself.
        SetFragmentActivity none = Robolectric.buildActivity(SetFragmentActivity.class).setup().get();
        assertEquals(TopActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        assertTrue(none.isFinishing());

        // A class name that cannot be loaded falls back the same way as a missing one.
        Intent bad = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class).putExtra("fragment", "no.such.Fragment");
        SetFragmentActivity badActivity = Robolectric.buildActivity(SetFragmentActivity.class, bad).setup().get();
        assertEquals(TopActivity.class.getName(), shadowOf(badActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(badActivity.isFinishing());
    }
}
