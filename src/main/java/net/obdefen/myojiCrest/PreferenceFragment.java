/*
 * Shows a fixed 14-row settings list and acts on row taps: it opens other fragments, logs in or
 * out, opens a contact page and restores purchases. The list rows come from an anonymous
 * BaseAdapter, and onItemClick dispatches on the row position, so the two must keep the same
 * position numbering. Login hashes the password on the UI thread, posts it to the server through
 * doLogin on a background thread, and stores email and hash in shared preferences only when the
 * reply body equals "success". The logged-in state is read back from those two preference values.
 * Restoring creates a BillingManager whose UpdateListener marks the application premium and
 * reports every returned purchase to the server.
 */
package net.obdefen.myojiCrest;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.string.StringUtil;

/**
 * Preferences screen: membership, login/logout, app information and purchase restore.
 */
public class PreferenceFragment extends TemplateFragment implements AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_SHOW_LOGIN = "showLogin";

    /**
     * Read once from the fragment arguments in onCreate; when true, change() opens the login
     * dialog each time the view is created.
     */
    boolean showLogin;

    private OnFragmentInteractionListener mListener;
    /**
     * Created only when the restore row is tapped while logged in; its callbacks arrive on
     * mUpdateListener.
     */
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;

    /**
     * 商品SKu
     */
    // SKUs for our products: the premium upgrade
    static final String SKU_PREMIUM_MONTH = "26201";
    /**
     * Both SKUs are compared in UpdateListener.onPurchasesUpdated, and either one sets the
     * application's isPremium to "1".
     */
    static final String SKU_PREMIUM_YEAR = "26202";

    String email;
    String hashedPassword;
    String str;
    ListView listView;
    /**
     * Prefills the email field of the login dialog; set after a successful login and cleared to ""
     * on logout.
     */
    String prefsEmail = "";
    String oldregId = "";

    /**
     * Shared by both login tasks and the restore flow; each new dialog overwrites the reference,
     * and later dismiss checks test for null and isShowing on whichever dialog was stored last.
     */
    private ProgressDialog progressDialog;

    /**
     * Set to true only by UpdateListener.onBillingClientSetupFinished.
     */
    boolean isBillingManagerActive = false;

    public PreferenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is checked first, so showLogin stays false when there are no arguments or the
        // key is absent.
        if (getArguments() != null && getArguments().containsKey(ARG_SHOW_LOGIN)) {
            showLogin = getArguments().getBoolean(ARG_SHOW_LOGIN);
        }

        // permitAll lifts every StrictMode check for the thread that runs onCreate, which is the
        // main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.preference, container, false);
        listView = view.findViewById(R.id.preferenceListView);
        // change() needs listView, so it must run after the findViewById above; it also opens the
        // login dialog when showLogin is set.
        change();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onStart() {
        super.onStart();
        try {
            // Reports this screen under the class simple name, used as both screen name and class
            // override; any exception is printed so analytics cannot stop onStart.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(
                    getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns null when the activity has no platform action bar; the
            // resulting NullPointerException is caught and the title is left as it was.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("Preferences");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Interaction callback interface for this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Sets the adapter and click listener, then shows the login dialog when showLogin is true; the
     * dialog runs the same login flow as row 3 in onItemClick.
     */
    private void change() {

        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public int getCount(){
                // The fixed count must match the positions handled in getView and onItemClick: 0
                // to 13, with headers at 0, 2, 7 and 12.
                return 14;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                View view;

                // Each branch inflates a new view, header layout for section titles and list
                // layout for tappable rows; with a count of 14, the final else serves only
                // position 13, the restore row.
                if(position == 0) {
                    view = layoutInflater.inflate(R.layout.preference_header_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Membership");
                } else if (position == 1) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Premium membership");
                } else if (position == 2) {
                    view = layoutInflater.inflate(R.layout.preference_header_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Configuration");
                } else if (position == 3) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Login");
                } else if (position == 4) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Logout");
                } else if (position == 5) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("My page");
                } else if (position == 6) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Withdrawal");
                } else if (position == 7) {
                    view = layoutInflater.inflate(R.layout.preference_header_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("App information");
                } else if (position == 8) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("How to use & FAQ");
                } else if (position == 9) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("About this app");
                }  else if (position == 10) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Contact us");
                } else if (position == 11) {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    String version = "";
                    try {
                        // If the package lookup fails, version stays "" and the row reads
                        // "version：" with no number.
                        version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("version：" + version);
                } else if (position == 12) {
                    view = layoutInflater.inflate(R.layout.preference_header_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Payment information");
                } else {
                    view = layoutInflater.inflate(R.layout.preference_list, null);
                    TextView textView = view.findViewById(R.id.preferenceTitle);
                    textView.setText("Restore purchases");
                }
                return view;
            }
        };
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(this);

        // The dialog is built here and not kept in a field, so the click handlers reach it through
        // the final local loginDialog.
        if(showLogin) {
            final Dialog loginDialog = new Dialog(getActivity());
            loginDialog.setContentView(R.layout.login_dialog);
            loginDialog.setTitle("Login");

            ((TextView) loginDialog.findViewById(R.id.emailText)).setText(prefsEmail);

            // Reads email and password when the button is tapped, not when the dialog opens, so
            // edits made before tapping are used.
            loginDialog.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final String email = ((TextView) loginDialog.findViewById(R.id.emailText)).getText().toString();
                    final String password = ((TextView) loginDialog.findViewById(R.id.passwordText)).getText().toString();

                    new AsyncTask<Void, Void, Void>() {

                        String result = "";
                        String hashedPassword = "";

                        protected void onPreExecute() {

                            // onPreExecute runs on the UI thread, so the spinner appears and the
                            // hash is computed before doInBackground starts.
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage("Please wait...");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.show();
                            try {
                                // If the hash algorithm is missing, the exception is printed and
                                // hashedPassword stays "", which is then sent to the server.
                                hashedPassword = StringUtil.encryptionPassword(password);
                            } catch (java.security.NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // doLogin returns null on a non-200 status or any error, so result
                                // can be null here as well as "" or the server's reply text.
                                result = doLogin(email, hashedPassword);
                            } catch (Exception e) {

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param) {
                            try {
                                // Only the exact body "success" counts as a login; any other text,
                                // "" or null leaves the stored credentials unchanged.
                                if (result != null && result.equals("success")) {

                                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(getText(R.string.email).toString(), email);
                                    editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
                                    // commit writes synchronously, so the new email and hash are
                                    // in preferences before the success alert appears and before
                                    // LoginOkListener switches fragments.
                                    editor.commit();

                                    prefsEmail = email;

                                }

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // The same test is repeated after the spinner is dismissed so the
                                // spinner goes away in both outcomes before either alert shows.
                                if (result != null && result.equals("success")) {
                                    (new AlertDialog.Builder(getActivity()))
                                            .setTitle("Login")
                                            .setMessage("Login successful")
                                            .setPositiveButton("OK", new LoginOkListener())
                                            .show();
                                    // The login dialog closes only on success; on failure it stays
                                    // open behind the alert so the user can correct the input and
                                    // retry.
                                    loginDialog.dismiss();
                                } else {
                                    (new AlertDialog.Builder(getActivity()))
                                            .setTitle("Login failed")
                                            .setMessage("Your email or password is incorrect.")
                                            .setPositiveButton("OK", null)
                                            .show();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            });

            loginDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginDialog.dismiss();
                }
            });

            loginDialog.show();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // The same preferences file name and the same key resources are used here, in the login
        // tasks and in PrefDelListener, so all of them read and write the same stored credentials.
        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        switch(position) {
            // Positions follow the adapter layout: headers (0, 2, 7, 12) and the version row (11)
            // have no case and do nothing when tapped.
            case 1 :
                // Premium
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                final JoinPremiumFragment fragment = new JoinPremiumFragment();
                transaction.replace(R.id.fragment, fragment, fragment.getClass()
                        .getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();

                break;
            // Counts as logged in only when both the stored email and the stored hash are
            // non-empty; otherwise it opens a login dialog identical to the one in change().
            case 3 :
                // Login
                if (prefs.getString(getText(R.string.email).toString(), "").length() != 0 && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() != 0) {
                    (new AlertDialog.Builder(getActivity()))
                            .setTitle("Login")
                            .setMessage("You are already logged in.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }else {
                    // Already login is false.
                    final Dialog loginDialog = new Dialog(getActivity());
                    loginDialog.setContentView(R.layout.login_dialog);
                    loginDialog.setTitle("Login");

                    ((TextView) loginDialog.findViewById(R.id.emailText)).setText(prefsEmail);

                    loginDialog.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final String email = ((TextView) loginDialog.findViewById(R.id.emailText)).getText().toString();
                            final String password = ((TextView) loginDialog.findViewById(R.id.passwordText)).getText().toString();

                            new AsyncTask<Void, Void, Void>() {

                                String result = "";
                                String hashedPassword = "";

                                // Same sequence as the dialog in change(): spinner and hash on the
                                // UI thread, doLogin in the background, then preferences saved and
                                // alerts shown in onPostExecute.
                                protected void onPreExecute() {

                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage("Please wait...");
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.show();

                                    try {
                                        hashedPassword = StringUtil.encryptionPassword(password);
                                    } catch (java.security.NoSuchAlgorithmException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        result = doLogin(email, hashedPassword);
                                    } catch (Exception e) {

                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void param) {
                                    try {
                                        if(result != null && result.equals("success")) {

                                            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString(getText(R.string.email).toString(), email);
                                            editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
                                            editor.commit();

                                            prefsEmail = email;

                                        }

                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        if(result != null && result.equals("success")) {
                                            (new AlertDialog.Builder(getActivity()))
                                                    .setTitle("Login")
                                                    .setMessage("Login successful")
                                                    .setPositiveButton("OK", new LoginOkListener())
                                                    .show();
                                            loginDialog.dismiss();
                                        }else{
                                            (new AlertDialog.Builder(getActivity()))
                                                    .setTitle("Login failed")
                                                    .setMessage("Your email or password is incorrect.")
                                                    .setPositiveButton("OK", null)
                                                    .show();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });

                    loginDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loginDialog.dismiss();
                        }
                    });

                    loginDialog.show();
                }
                break;
            // Reports "not login" only when both stored values are empty; if either one is
            // non-empty, the logout confirmation is shown and PrefDelListener clears both.
            case 4:
                // logout
                if (prefs.getString(getText(R.string.email).toString(), "").length() == 0 && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                    (new AlertDialog.Builder(getActivity()))
                            .setTitle("Information")
                            .setMessage("You are not login.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    // logout if email and password are not 0.
                    (new AlertDialog.Builder(getActivity()))
                            .setTitle("Logout")
                            .setMessage("Logs you out of this app.\n※You need User ID and password in next login. If you did not set User ID and password, please configure these information in My page.")
                            .setPositiveButton("OK", new PrefDelListener())
                            .setNegativeButton("Cancel", null)
                            .show();
                }
                break;

            // Cases 5, 6, 8 and 9 each replace the R.id.fragment container with a new fragment
            // tagged by its class simple name and add the change to the back stack, so Back
            // returns to this list.
            case 5:
                transaction = getFragmentManager().beginTransaction();
                final UserMyPageFragment userMyPageFragment = new UserMyPageFragment();
                transaction.replace(R.id.fragment, userMyPageFragment, userMyPageFragment.getClass()
                        .getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 6:
                transaction = getFragmentManager().beginTransaction();
                final UserUnregistFragment userUnregistFragment = new UserUnregistFragment();
                transaction.replace(R.id.fragment, userUnregistFragment, userUnregistFragment.getClass()
                        .getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 8:
                transaction = getFragmentManager().beginTransaction();
                final HowToUseFragment howToUseFragment = new HowToUseFragment();
                transaction.replace(R.id.fragment, howToUseFragment, howToUseFragment.getClass()
                        .getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 9:
                transaction = getFragmentManager().beginTransaction();
                final AboutFragment aboutFragment = new AboutFragment();
                transaction.replace(R.id.fragment, aboutFragment, aboutFragment.getClass()
                        .getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 10:
                // ACTION_VIEW on an https Uri is handled by a browser; NEW_TASK with MULTIPLE_TASK
                // launches it in a separate task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-maker.example/en/contact_app.html"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
                break;
            case 13:
                // Uses the same both-empty test as logout, so restore runs when either stored
                // credential is non-empty, and those stored values are later sent with each
                // purchase.
                if (prefs.getString(getText(R.string.email).toString(), "").length() == 0 && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                    (new AlertDialog.Builder(getActivity()))
                            .setTitle("Information")
                            .setMessage("You are not login.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    // Dialog
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // The spinner is dismissed only in UpdateListener.onPurchasesUpdated; the
                    // BillingManager below is expected to deliver that callback.
                    progressDialog.show();

                    // Purchase
                    mUpdateListener = new UpdateListener();
                    // The listener is created first because BillingManager receives it in the
                    // constructor and reports setup and purchases back through it.
                    mBillingManager = new BillingManager(getActivity(), mUpdateListener);
                }

                break;
        }
    }

    public String doLogin(String email, String hashedPassword) {
        // The endpoint is built from two string resources plus a fixed path, so the scheme and
        // host come from resources and only the path is set here.
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userLogin.htm";
        HttpClient hc = new DefaultHttpClient();
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));

            // The credentials go in the POST body, not in the URL.
            HttpPost httpPost = new HttpPost(url);
            // Email and hash are sent form-encoded in UTF-8 in the request body.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");

            HttpResponse httpResponse = hc.execute(httpPost);

            int statusCode= httpResponse.getStatusLine().getStatusCode();

            // Only status 200 returns the body; any other status throws, which the catch below
            // turns into null. For example, a 200 reply with body "success" logs in, while a 500
            // reply returns null and the caller shows "Login failed".
            if(statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                return EntityUtils.toString(entity, "UTF-8");
            } else {
                throw new Exception("");
            }
        } catch(Exception e) {
            // Every failure, including network errors and the non-200 case, becomes null, so
            // callers must treat null as a failed login.
            return null;
        } finally {
            // Runs on every path, including the return statements, so the client is closed after
            // each attempt.
            HttpClientUtils.closeQuietly(hc);
        }
    }

    /**
     * After a successful login, OK replaces the container with a new TopFragment tagged
     * "TopFragment" and adds that change to the back stack.
     */
    public class LoginOkListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int button){
            if(button == DialogInterface.BUTTON_POSITIVE) {
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                final TopFragment topFragment = new TopFragment();
                transaction.replace(R.id.fragment, topFragment, "TopFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }
    /**
     * Same navigation as LoginOkListener, used for the OK button of the "Logout completed." alert.
     */
    public class PrefDelOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE){
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                final TopFragment topFragment = new TopFragment();
                transaction.replace(R.id.fragment, topFragment, "TopFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    /**
     * Only BUTTON_POSITIVE logs out; the Cancel button was given a null listener and only closes
     * the dialog.
     */
    public class PrefDelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE){
                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The keys are overwritten with "" instead of removed; the login, logout and
                // restore checks all test for empty strings, so both forms read as logged out.
                editor.putString(getText(R.string.email).toString(), "");
                editor.putString(getText(R.string.hashedPassword).toString(), "");
                editor.commit();

                // Clearing prefsEmail means the next login dialog opens with an empty email field.
                prefsEmail = "";

                (new AlertDialog.Builder(getActivity()))
                        .setTitle("")
                        .setMessage("Logout completed.")
                        .setPositiveButton("OK", new PrefDelOkListener())
                        .show();
            }
        }
    }

    /**
     * 課金管理クラスからのコールバック
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener{
        @Override
        public void onBillingClientSetupFinished() {
            // Only records that setup finished; purchase results come through onPurchasesUpdated.
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {

        }
        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {

            // Closes the spinner shown by the restore row before any purchase is processed or any
            // alert appears.
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            for (Purchase purchasedItem : purchaseList) {
                // Only the two premium SKUs set isPremium; a purchase with any other SKU leaves it
                // as it was but is still sent to the server below.
                switch (purchasedItem.getSku())
                {
                    // 商品を区別して落とす
                    case SKU_PREMIUM_MONTH:
                        ((MyojiCrestApplication) getActivity().getApplication()).isPremium = "1";
                        break;
                    case SKU_PREMIUM_YEAR:
                        ((MyojiCrestApplication) getActivity().getApplication()).isPremium = "1";
                        break;
                }

                // The credentials are read from preferences for each purchase, so each server
                // report carries the account that is stored at that moment.
                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String email = prefs.getString(getText(R.string.email).toString(), "");
                String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
                String orderId = purchasedItem.getOrderId();
                String productId = purchasedItem.getSku();
                long purchaseTime = purchasedItem.getPurchaseTime();
                // The purchase's original JSON and its signature are sent together so the server
                // receives the signed data along with its signature.
                String signedData = purchasedItem.getOriginalJson();
                String signature = purchasedItem.getSignature();

                // One background task is started per purchase; none is awaited, so the alert below
                // can appear before any report has finished.
                new AsyncTask<Void, Void, Void>() {
                    String result = "";

                    protected void onPreExecute() {

                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {

                            // Same host resources as doLogin, with a different path; unlike
                            // doLogin, the response status is not checked and the body is read
                            // whatever the status.
                            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/purchaseCrestGooglePlay.htm";

                            HttpClient hc = new DefaultHttpClient();
                            HttpPost post = new HttpPost(url);

                            List<NameValuePair> list = new ArrayList<NameValuePair>();
                            list.add(new BasicNameValuePair("email", email));
                            list.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                            list.add(new BasicNameValuePair("orderId", orderId));
                            list.add(new BasicNameValuePair("productId", productId));
                            list.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                            list.add(new BasicNameValuePair("signedData", signedData));
                            list.add(new BasicNameValuePair("signature", signature));

                            try {
                                // If UTF-8 encoding is unsupported, the exception is printed and
                                // the post is still executed without a body.
                                post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
                            } catch (java.io.UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // Any network or read exception is caught by the outer catch, leaving
                            // result as "".
                            HttpResponse response = hc.execute(post);

                            HttpEntity entity = response.getEntity();

                            result = EntityUtils.toString(entity, "UTF-8");

                        } catch (Exception e) {

                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param) {

                        try {
                            if (result == null || result.length() == 0) {
                            } else if (result.equals("fail")) {
                            } else {
                            }
                        } catch (Exception e) {

                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // The message depends on the application's isPremium after the loop; with an empty
            // purchase list it reflects whatever value isPremium already held, since the loop sets
            // nothing.
            if (((MyojiCrestApplication) getActivity().getApplication()).isPremium.equals("1")) {
                (new AlertDialog.Builder(getActivity()))
                        .setTitle("Restore")
                        .setMessage("Restored purchase informations.")
                        .setNeutralButton("OK", null)
                        .show();
            }else{
                (new AlertDialog.Builder(getActivity()))
                        .setTitle("Restore")
                        .setMessage("Could not restore purchase informations. If you are already restored, you can use premium functions after app restart.")
                        .setNeutralButton("OK", null)
                        .show();
            }

        }
    }
}
