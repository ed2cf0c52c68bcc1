/*
 * Shows and edits the signed-in user's profile on a My Page screen. On start it checks the stored
 * credentials. A worker thread then fetches the profile as JSON over HTTPS and posts to a
 * main-thread handler, which fills the email, nickname, age, sex, job and mail checkbox views. The
 * update button copies the form into string fields, validates them and sends them from an
 * AsyncTask, together with the stored original email and password hash. A successful reply
 * rewrites the stored credentials and offers a move to the top screen.
 */
package net.obdefen.myojiCrest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that the fragment itself is the body of the load thread started in
 * onStart.
 */
public class UserMyPageFragment extends TemplateFragment implements Runnable {

    private OnFragmentInteractionListener mListener;

    /**
     * Shared by the load in onStart and the save in the AsyncTask; each assigns a new dialog here
     * and dismisses whichever one the field holds when it finishes.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Written by the load thread in run and read by handler on the main thread; null means the
     * request failed.
     */
    String responseText = null;
    /**
     * These form values are filled from the views by updateListener on the main thread and read by
     * doRegist on a background thread, so they must all be set before the task starts.
     */
    String email = "";
    String nickname = "";
    String password = "";
    String age = "";
    String sex = "";
    String job = "";
    String imageFileName = "";
    String userId = "";
    /**
     * Set from the loaded profile and overwritten from the checkbox on update; "1" stands for
     * checked.
     */
    String emailValidFlg = "";
    Bitmap bitmap = null;
    /**
     * Used as the request code for both the image picker and the storage permission request.
     */
    final static int REQUEST_CODE = 1;

    /**
     * Spinner position times ten is the age value sent to the server, and the loaded age divided
     * by ten picks the position, so the entry order must stay as it is.
     */
    private String[] ageStrings = {"~9", "teens", "20's", "30's", "40's", "50's", "60's", "70's", "80's", "90's~"};

    /**
     * Position plus one is the two-digit job code, but the last entry maps to code 99 instead of
     * 16; an entry added here must go before the last one, and the mappings in handler and
     * updateListener must change with it.
     */
    private String[] jobStrings = {
            "会社役員・団体役員",
            "会社員・団体職員",
            "自営業",
            "専門職",
            "教職員",
            "派遣社員",
            "アルバイト・パート",
            "大学・大学院生",
            "小・中・高校生",
            "主婦・主夫",
            "無職",
            "医師",
            "弁護士・会計士等",
            "地方公務員",
            "国家公務員",
            "その他"
    };

    public UserMyPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //メニューを表示する
        setHasOptionsMenu(true);

        // Inflated without attaching; getView later returns this view to handler and the
        // listeners.
        View view = inflater.inflate(R.layout.user_mypage, container, false);

        // 年齢のセットアップ
        Spinner ageSpinner = view.findViewById(R.id.age_spinner);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(
                getActivity(), android.R.layout.simple_spinner_item, ageStrings);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ageSpinner.setAdapter(spinnerArrayAdapter);

        // 職業のセットアップ
        Spinner jobSpinner = view.findViewById(R.id.job_spinner);

        // The adapter variable is reused for the job list, but each spinner gets its own adapter
        // instance.
        spinnerArrayAdapter = new ArrayAdapter(
                getActivity(), android.R.layout.simple_spinner_item, jobStrings);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        jobSpinner.setAdapter(spinnerArrayAdapter);

        Button updateButton = view.findViewById(R.id.updateButton);
        // Only the update button is wired here; the save flow starts in updateListener.
        updateButton.setOnClickListener(updateListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            // Returns early when the fragment has no host, because getActivity and getText need
            // one.
            if (!this.isAdded()) {
                return;
            }

            //Firebaseイベントのロギングの設定
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

            // Reports the class's simple name as both the screen name and the screen class.
            firebaseAnalytics.setCurrentScreen(getActivity()
                    , this.getClass().getSimpleName(), this.getClass().getSimpleName());

            // ログインチェック
            SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // The login prompt appears only when both the stored email and the stored password
            // hash are empty; if either one is present, the load proceeds.
            if (settings.getString(getText(R.string.email).toString(), "").length() == 0
                    && settings.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Information")
                        .setMessage("My Page needs app login. Please use after login.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Pops the back stack, so the user leaves this screen without any
                                // request being made.
                                getFragmentManager().popBackStack();
                            }
                        })
                        .show();
            } else {
                // データ取得
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Connecting");
                progressDialog.setMessage("Please wait...");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Shown before the thread starts, so it is already on screen when handler runs and
                // dismisses it.
                progressDialog.show();

                // Runs the blocking network call in run, off the main thread.
                Thread thread = new Thread(this);
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getActionBar returns null when the activity has no framework action bar; the catch
        // absorbs the resulting exception and the title stays as it was.
        try {
            // タイトル表示の設定
            getActivity().getActionBar().setTitle("My Page");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * スレッドの処理をする
     */
    @Override
    public void run() {
        // Blocks on the HTTP request in this worker thread and stores the body in the shared
        // field. It then hands over to the main thread through handler; the message code 0 is
        // never inspected.
        responseText = doGet();

        handler.sendEmptyMessage(0);
    }

    /**
     * 通信処理
     *
     * @return
     */
    public String doGet() {
        String resultContent = "";
        // The encoded query string is appended directly after the trailing question mark.
        String url = getText(R.string.https).toString() + getString(R.string.serverUrl) + "/mapp/userMyPageJSON.htm?";
        HttpClient httpClient = HttpClients.createDefault();

        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // Credentials come from preferences, so a save that rewrote them changes what later
            // loads send; a missing key is sent as an empty string.
            NameValuePair param = new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), ""));
            nvps.add(param);

            param = new BasicNameValuePair("hashedPassword", settings.getString(getText(R.string.hashedPassword).toString(), ""));
            nvps.add(param);

            // Percent-encodes each pair as UTF-8 and joins the pairs with ampersands, for example
            // email=a%40b.jp&hashedPassword=... .
            String paramString = URLEncodedUtils.format(nvps, "UTF-8");

            HttpGet method = new HttpGet(url + paramString);
            //方式一，直接添加header信息
            method.setHeader("ClientName", "myojiAndroid");

            // The request goes out with the ClientName header set just above.
            HttpResponse httpResponse = httpClient.execute(method);

            int status = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 is turned into an exception, so it ends in the same null
            // result as a network error.
            if (status == HttpStatus.SC_OK) {
                // The body is decoded as UTF-8 whatever charset the response declares.
                resultContent = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } else
                throw new Exception("");

        } catch (Exception e) {
            // Null, not an empty string, is the failure signal that handler checks for.
            resultContent = null;
        } finally {
            // Runs on every path, closing the client created at the top.
            HttpClientUtils.closeQuietly(httpClient);
        }

        return resultContent;
    }

    /**
     * Copies eight expected keys into a map under lower-case names, converting each value with
     * toString, so numbers arrive as text; for example, AGE 30 becomes "30". Invalid JSON or any
     * absent key makes the JSONObject calls throw, and the method returns null.
     */
    public Map<String, String> parseJSON(String jsonStr) {
        Map<String, String> resultMap = new HashMap<String, String>();

        try {
            JSONObject json = new JSONObject(jsonStr);

            resultMap.put("email", json.get("EMAIL").toString());
            resultMap.put("nickname", json.get("NICKNAME").toString());
            resultMap.put("age", json.get("AGE").toString());
            resultMap.put("sex", json.get("SEX").toString());
            resultMap.put("job", json.get("JOB").toString());
            resultMap.put("userId", json.get("USERID").toString());
            resultMap.put("isPremium", json.get("isPremium").toString());
            resultMap.put("emailValidFlg", json.get("EMAILVALIDFLG").toString());

        } catch (JSONException e) {
            // A reply missing a field is a failed load, not a partial page.
            return null;
        }

        return resultMap;
    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the fragment; handleMessage therefore runs on that thread and can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                // プログレスダイアログの終了
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Empty text, the literal reply "fail" and JSON that lacks a field all count as a
                // failed load; this parse only tests the reply, and it is repeated below to get
                // the map.
                if (responseText == null || responseText.length() == 0 || responseText.equals("fail") || parseJSON(responseText) == null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("Failed to load data. Please retry later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getFragmentManager().popBackStack();
                                }
                            })
                            .show();
                } else {
                    // The age is divided by ten to pick the spinner position; for example, "45"
                    // gives 4, the "40's" entry. Email and nickname go into their text fields
                    // unchanged.
                    Map<String, String> userInfo = parseJSON(responseText);
                    ((EditText) getView().findViewById(R.id.emailText)).setText(userInfo.get("email"));
                    ((EditText) getView().findViewById(R.id.nicknameText)).setText(userInfo.get("nickname"));
                    ((Spinner) getView().findViewById(R.id.age_spinner)).setSelection(Integer.parseInt(userInfo.get("age")) / 10);

                    // Only "0" selects the first radio button; any other sex value selects the
                    // second.
                    if (userInfo.get("sex").equals("0")) {
                        ((RadioButton) getView().findViewById(R.id.radio0)).setChecked(true);
                    } else {
                        ((RadioButton) getView().findViewById(R.id.radio1)).setChecked(true);
                    }

                    Spinner jobSpinner = getView().findViewById(R.id.job_spinner);
                    // Job codes start at one while positions start at zero. Code 99 becomes 98 and
                    // is moved to position 15, the last entry; for example, "05" gives position 4.
                    int jobNumber = Integer.parseInt(userInfo.get("job")) - 1;
                    if (jobNumber == 98)
                        jobNumber = 15;
                    jobSpinner.setSelection(jobNumber);

                    userId = userInfo.get("userId");

                    CheckBox checkBox = getView().findViewById(R.id.mailCheckBox);
                    // Only "1" checks the box; any other value clears it.
                    emailValidFlg = userInfo.get("emailValidFlg");
                    if (emailValidFlg.equals("1"))
                        checkBox.setChecked(true);
                    else
                        checkBox.setChecked(false);
                }

            } catch (Exception e) {
                // An error while filling the views, such as a non-numeric age or job, is printed,
                // and the views after that point keep their previous contents.
                e.printStackTrace();
            }
        }
    };

    /**
     * 裏でのデータの登録処理
     */
    public String doRegist() {
        // Runs on a background thread and reads the form fields set by updateListener; it returns
        // the server reply, or null if anything throws.
        String result = null;
        String url = getText(R.string.https).toString() + getString(R.string.serverUrl) + "/mapp/userMyPage.htm?";

        try {
            // パスワードのハッシュ化
            String hashedPassword = "";

            // An empty password field sends an empty hash, and a failed hash also leaves it empty.
            if (password.length() != 0) {
                try {
                    hashedPassword = StringUtil.encryptionPassword(password);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            // 変更後のデータ
            NameValuePair param = new BasicNameValuePair("email", email);
            nvps.add(param);

            param = new BasicNameValuePair("nickname", nickname);
            nvps.add(param);

            param = new BasicNameValuePair("hashedPassword", hashedPassword);
            nvps.add(param);

            param = new BasicNameValuePair("age", age);
            nvps.add(param);

            param = new BasicNameValuePair("sex", sex);
            nvps.add(param);

            param = new BasicNameValuePair("job", job);
            nvps.add(param);

            param = new BasicNameValuePair("emailValidFlg", emailValidFlg);
            nvps.add(param);

            // 変更前のデータ
            SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            // The currently stored credentials go along as originEmail and originHashedPassword;
            // they are read here, before onPostExecute overwrites them.
            param = new BasicNameValuePair("originEmail", settings.getString(getText(R.string.email).toString(), ""));
            nvps.add(param);

            param = new BasicNameValuePair("originHashedPassword", settings.getString(getText(R.string.hashedPassword).toString(), ""));
            nvps.add(param);

            // 通信処理
            NetworkUtil registrationNetworkUtil = new NetworkUtil();
            // Sends the pairs to the update URL through NetworkUtil; its reply text is returned as
            // is, for onPostExecute to classify.
            registrationNetworkUtil.doGetHttp(url, nvps);

            result = registrationNetworkUtil.getData();

        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    static public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * 更新完了後用の画面遷移処理
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Acts only on the neutral button, which is the button the success dialog sets.
            if (which == AlertDialog.BUTTON_NEUTRAL) {

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                TopFragment topFragment = new TopFragment();
                // Replaces this fragment in the R.id.fragment container without adding the change
                // to the back stack.
                fragmentTransaction.replace(R.id.fragment, topFragment, "TopFragment");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Reads every form view into the shared fields, checks the password confirmation and then the
     * email, and only after both pass starts the save task on the thread pool executor.
     */
    View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the soft keyboard for the window holding the tapped view before any dialog
            // appears.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            EditText editText = getView().findViewById(R.id.emailText);
            email = editText.getText().toString();

            editText = getView().findViewById(R.id.passwordText);
            password = editText.getText().toString();

            String passwordConf = ((EditText) getView().findViewById(R.id.passwordConfirmText)).getText().toString();

            editText = getView().findViewById(R.id.nicknameText);
            nickname = editText.getText().toString();

            Spinner agespinner = getView().findViewById(R.id.age_spinner);
            int ageint = agespinner.getSelectedItemPosition();
            // For example, position 2 ("20's") is sent as "20".
            age = Integer.toString(ageint * 10);

            RadioGroup sexRadioGroup = getView().findViewById(R.id.sexRadioGroup);
            int id = sexRadioGroup.getCheckedRadioButtonId();
            // Any state other than radio0 checked, including none checked, sends "1".
            if (id == R.id.radio0) {
                sex = "0";
            } else {
                sex = "1";
            }

            Spinner jobSpinner = getView().findViewById(R.id.job_spinner);
            // For example, position 0 is formatted as "01", and position 15 becomes 16, is
            // replaced by 99 and is formatted as "99".
            int jobNumber = jobSpinner.getSelectedItemPosition() + 1;
            if (jobNumber == 16)
                jobNumber = 99;
            job = String.format("%1$02d", jobNumber);

            CheckBox checkBox = getView().findViewById(R.id.mailCheckBox);
            if (checkBox.isChecked())
                emailValidFlg = "1";
            else
                emailValidFlg = "0";

            // The password match is checked before the email, so a mismatch is reported even when
            // the address is also bad; two empty fields count as a match and lead to an empty hash
            // in doRegist.
            if (password.equals(passwordConf)) {
                // The only email check is that an @ appears somewhere in the text.
                if (email.indexOf("@") == -1) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("This email address is incorrect.")
                            .setNeutralButton("OK", null)
                            .show();

                    return;
                }

            } else {

                new AlertDialog.Builder(getActivity())
                        .setTitle("Information")
                        .setMessage("Please input same password.")
                        .setNeutralButton("OK", null)
                        .show();
                return;
            }

            // 登録処理を実行
            new AsyncTask<Void, Void, Void>() {

                /** 結果を格納する変数（フィールド） */
                String result = "";

                /**
                 * バックグランド処理の直前にメインスレッドで実行される
                 */
                protected void onPreExecute() {
                    // Runs on the main thread before doRegist and puts the save dialog into the
                    // shared field.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("Connecting");
                    progressDialog.setMessage("Saving...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Back can dismiss the dialog while the request keeps running; taps outside it
                    // cannot.
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // An exception leaves result as its initial empty string, which
                        // onPostExecute treats as a failure.
                        result = doRegist();
                    } catch (Exception e) {
                    }

                    return null;
                }

                /**
                 * バックグランド処理の直後にメインスレッドで実行される
                 */
                protected void onPostExecute(Void unused) {
                    // A null, empty or "fail" reply is a general failure, "mailaddress-error" is a
                    // rejected address, and any other text counts as success.
                    if (result == null || result.length() == 0 || result.equals("fail")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Information")
                                .setMessage("User informations update failed. Please retry later.")
                                .setNeutralButton("OK", null)
                                .show();
                    } else if (result.equals("mailaddress-error")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Information")
                                .setMessage("This email address can not use here. Please input other email address.")
                                .setNeutralButton("OK", null)
                                .show();

                    } else {
                        // On success the stored email is replaced, and so is the hash when a new
                        // password was given, so the next load and the next save's origin values
                        // use the new credentials.
                        SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(getText(R.string.email).toString(), email);

                        if (password.length() != 0) {
                            try {
                                String hashedPassword = StringUtil.encryptionPassword(password);

                                editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);

                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }
                        // commit writes synchronously on the main thread before the success dialog
                        // appears.
                        editor.commit();

                        CompletedListener completedListener = new CompletedListener();

                        new AlertDialog.Builder(getActivity())
                                .setTitle("Information")
                                .setMessage("User informations updated.")
                                .setNeutralButton("OK", completedListener)
                                .show();
                    }

                    //プログレスダイアログの終了
                    try {
                        // Runs after whichever result dialog was shown, in every branch.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Opens the image picker when storage permission is granted. Otherwise it explains the need
     * and links to the app settings, or it asks the system for the permission directly.
     */
    View.OnClickListener imageListener = new View.OnClickListener() {
        public void onClick(View view) {
            int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 許可されている (バージョンが古い端末は、自動で許可されている)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // Requests an image chooser; the result comes back to this fragment under
                // REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                // パーミッションの許可ダイアログを表示する
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // ユーザーにパーミッションが必要な理由を説明する
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("Please permit storage access.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // Opens this app's details page in the system settings, where
                                    // the user can grant storage access by hand.
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    // Asks the system for the permission through the activity, using REQUEST_CODE.
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}),
                            REQUEST_CODE);
                }
            }
        }
    };
}
