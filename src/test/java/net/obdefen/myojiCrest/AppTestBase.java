package net.obdefen.myojiCrest;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.obdefen.standin.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared set-up of the app's tests: the phone's part (stand-in servers, content provider) and a
 * fresh stand-in state for each test, plus small helpers to reach the screen the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void bootPhone() throws Exception {
        StartApp.bootPhone();
        StandInServer.reset();
        // The history database helper is a process-wide singleton; each test is a new app.
        Field instance = SqliteUserData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The app as the splash leaves it: TopActivity with TopFragment, network work done. */
    static TopActivity startTop() throws Exception {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        StartApp.runFor(500);
        return activity;
    }

    static final String DEMO = "demo@example.com";
    static final String DEMO_HASH = "41bd876b085d6031cb0e04de35b88d77f83a4ba39f879fee40805ac19e356023";

    static MyojiCrestApplication app() {
        return (MyojiCrestApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Test code only: makes the demo account premium on the stand-in, logs in with it and lets the
     * app take the state in MyojiCrestApplication.onCreate, as at a start.
     */
    static void premiumMember() throws Exception {
        StandInServer.accounts().get(DEMO).put("isPremium", "1");
        storeLogin(DEMO, DEMO_HASH);
        app().onCreate();
        await(() -> app().isPremium.equals("1"));
    }

    /** Runs the main looper until done holds (at most 10 s) while background work finishes. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            StartApp.runFor(20);
        }
    }

    /** Runs the main looper until the AsyncTasks of the pool have finished (at least 200 ms). */
    static void awaitTasks() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        StartApp.runFor(200);
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        StartApp.runFor(100);
    }

    /** Runs the main looper until a new dialog, not a progress dialog, is the newest. */
    static void awaitDialog(AlertDialog before) throws Exception {
        await(() -> latestDialog() != before && !(latestDialog() instanceof ProgressDialog));
    }

    /** Shows a fragment in R.id.fragment as the app's own navigation does, and lets it load. */
    static <T extends Fragment> T open(FragmentActivity activity, T fragment, long millis) throws Exception {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(null)
                .commit();
        StartApp.runFor(millis);
        return fragment;
    }

    /** The detail of a crest, as a search result row opens it. */
    static KamonDetailFragment detailOf(String name) {
        Bundle args = new Bundle();
        args.putString("kamonNameEng", name);
        KamonDetailFragment detail = new KamonDetailFragment();
        detail.setArguments(args);
        return detail;
    }

    /** The fragment shown in R.id.fragment. */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** The newest AlertDialog shown. */
    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the newest AlertDialog. */
    static String latestDialogMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    /** Clicks a button of the newest AlertDialog and lets what it starts run. */
    static void clickLatest(int button) throws Exception {
        latestDialog().getButton(button).performClick();
        StartApp.runFor(300);
    }

    /** The title of the newest AlertDialog. */
    static String latestDialogTitle() {
        return shadowOf(latestDialog()).getTitle().toString();
    }

    /** The app's preference file. */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /** A stored preference string ("" when absent), by its key's resource. */
    static String stored(int key) {
        return prefs().getString(RuntimeEnvironment.getApplication().getString(key), "");
    }

    /** Stores credentials as a login does. */
    static void storeLogin(String email, String hashedPassword) {
        Context app = RuntimeEnvironment.getApplication();
        prefs().edit()
                .putString(app.getString(R.string.email), email)
                .putString(app.getString(R.string.hashedPassword), hashedPassword)
                .commit();
    }

    /** The text of a TextView of the shown fragment's view. */
    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
