/*
 * Deletes the user's account on the server after a confirmation, then clears the stored login.
 * onCreateView reads the stored email and hashed password; when either is empty, it shows a dialog
 * whose OK pops the back stack. Confirming in the click listener's dialog shows a spinner and
 * starts a new thread running this fragment. run calls doUnregist, which sends both credentials as
 * a GET query, stores the body or null in result, and posts an empty message to handler.
 * handleMessage dismisses the spinner and blanks the stored credentials only when result is
 * exactly "success"; any other result shows a retry message.
 */
package net.obdefen.myojiCrest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

import net.obdefen.util.network.NetworkUtil;

/**
 * Withdrawal: deletes the logged-in account on the server and the stored credentials.
 */
public class UserUnregistFragment extends TemplateFragment implements Runnable {

    /**
     * Written by the worker thread in run() and read in handleMessage.
     */
    String result;
    /**
     * Created only when the user confirms, so it is null until then; handleMessage checks for
     * that.
     */
    private ProgressDialog progressDialog;

    /**
     * The stored credentials, read when the view is created and sent by the worker thread.
     */
    String email = "";
    String hashedPassword = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_unregist, container, false);
        Button unregistButton = rootView.findViewById(R.id.unregistButton);
        unregistButton.setOnClickListener(unregistListener);

        SharedPreferences prefs = getActivity().getSharedPreferences(
                getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // Both values default to empty, and this code treats an empty value as not logged in.
        email = prefs.getString(getText(R.string.email).toString(), "");
        hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
        // Only a logged-in user can withdraw; anyone else is sent back.
        if (email.length() == 0 || hashedPassword.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Information")
                    .setMessage("You are not login.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK pops the back stack, returning to the screen that opened this
                            // one.
                            getFragmentManager().popBackStack();
                        }
                    })
                    .show();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            FirebaseAnalytics.getInstance(getActivity())
                    .setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("Withdrawal");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first click only asks for confirmation. Nothing is sent until Withdraw is pressed, and
     * Cancel just closes the dialog.
     */
    View.OnClickListener unregistListener = new View.OnClickListener() {
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Withdrawal")
                    .setMessage("Your account will be deleted. Are you sure?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Withdraw", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each confirmation makes a new dialog and keeps it in the field so
                            // handleMessage can dismiss it.
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("Connecting");
                            progressDialog.setMessage("Please wait...");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.show();
                            // The request runs on its own thread because NetworkUtil does blocking
                            // network I/O.
                            new Thread(UserUnregistFragment.this).start();
                        }
                    })
                    .show();
        }
    };

    /**
     * A Handler built with no Looper binds to the thread that created the fragment, and
     * handleMessage runs there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                // isShowing skips dismissing a dialog that is already closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The body must equal "success" exactly. A null from a failed request, or any
                // other answer, goes to the retry message.
                if (result != null && result.equals("success")) {
                    SharedPreferences prefs = getActivity().getSharedPreferences(
                            getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getText(R.string.email).toString(), "");
                    editor.putString(getText(R.string.hashedPassword).toString(), "");
                    // commit writes synchronously, so the blanked credentials are saved before the
                    // dialog appears.
                    editor.commit();
                    ((MyojiCrestApplication) getActivity().getApplication()).isPremium = "0";

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("Withdrawal completed.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    // This transaction is not added to the back stack, so Back
                                    // does not undo this swap.
                                    fragmentTransaction.replace(R.id.fragment, new TopFragment(), "TopFragment");
                                    fragmentTransaction.commit();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("Could not withdraw. Please retry later.")
                            .setNeutralButton("OK", null)
                            .show();
                }
            } catch (Exception e) {
                // Any exception while reading preferences or building dialogs is only printed.
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the worker thread started by the confirm dialog; the answer goes to handler.
     */
    public void run() {
        // result is set before the message is posted, so handleMessage reads this call's answer.
        result = doUnregist();
        handler.sendEmptyMessage(0);
    }

    /**
     * Asks the server to delete the account. Returns its answer, or null when the request fails.
     */
    public String doUnregist() {
        // The trailing "?" lets NetworkUtil append the encoded query directly, giving for example
        // .../mapp/userUnregist.htm?email=...&hashedPassword=...
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userUnregist.htm?";
        try {
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("email", email));
            nvps.add(new BasicNameValuePair("hashedPassword", hashedPassword));
            NetworkUtil http = new NetworkUtil();
            // Throws on a network error or a non-200 status, and the catch below turns that into
            // null.
            http.doGetHttp(url, nvps);
            return http.getData();
        } catch (Exception e) {
            return null;
        }
    }
}
