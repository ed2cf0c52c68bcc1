/*
 * Shows the page for one kamon, named by the English name in the arguments. onStart starts an
 * AsyncTask that scrapes a notice text and link into message3 and url3, and a worker thread (run)
 * that fetches the kamon JSON through doGet and hands it to handler on the main thread via
 * responseText. The handler parses it with parseJSON, which also records kamonId, fills the views,
 * updates preference counters and closes the progress dialog. onActivityCreated loads banner links
 * and shows one at random; kamonId feeds the omamori screen and image sharing, and the download
 * button saves the shown image.
 */
package net.obdefen.myojiCrest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The fragment is also the Runnable for its own worker thread, so run executes off the main thread
 * and its result travels through instance fields rather than a return value; several fields here
 * are therefore shared between threads and callbacks.
 */
public class KamonDetailFragment extends Fragment implements Runnable{
    /**
     * Bundle key for the kamon's English name, used both to read the arguments in onCreate and to
     * write the saved state.
     */
    private static final String ARG_KAMON_NAME_ENG = "kamonNameEng";

    /**
     * Sent to the server as the kamonNameEng query parameter and inserted in the share text; it
     * comes from the arguments, not from the server reply.
     */
    private String kamonNameEng;
    /**
     * Written by run on the worker thread and read by handler on the main thread after the empty
     * message arrives; null when doGet failed.
     */
    String responseText;
    String yuraiStr;
    /**
     * Created and shown in onStart; the handler dismisses it once the detail reply has been
     * handled, whether or not the reply parsed.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code passed to requestPermissions for the storage permission.
     */
    static final int REQUEST_CODE = 1;
    /**
     * SAVE_TO_SD and SAVE_TO_LOCAL are the two codes sdcardWriteReady returns, and saveImage
     * compares them to pick where the file goes.
     */
    private final static int SAVE_TO_SD			= 0; 		// SDカードへの保存
    private final static int SAVE_TO_LOCAL		= 1;		// 内部ストレージへの保存
    /**
     * message3 and url3 are filled on a pool thread by the notice AsyncTask in onStart and read on
     * the main thread in its onPostExecute and in message3TextViewListener; an empty message3
     * hides the notice and an empty url3 makes a tap do nothing.
     */
    String message3 = "";
    String url3 = "";
    /**
     * Set by parseJSON from KAMONID; it stays "0" until a reply parses, and that is the value the
     * omamori button and shareInstagram use in the meantime.
     */
    String kamonId = "0";
    /**
     * Index into the banner list chosen in getButtonLink; the banner's click listener reads this
     * field at tap time.
     */
    int rand = 0;
    String selectId = "0";
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this constructor, so the kamon name must arrive
     * through setArguments under ARG_KAMON_NAME_ENG rather than as a constructor parameter.
     */
    public KamonDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the name stays null; onCreate does not read savedInstanceState.
        if (getArguments() != null) {
            kamonNameEng = getArguments().getString(ARG_KAMON_NAME_ENG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-null name is written; the saved bundle is not read back in onCreate, which
        // takes the name from the arguments bundle instead.
        if (kamonNameEng != null) {
            outState.putString(ARG_KAMON_NAME_ENG, kamonNameEng);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the view and wires the buttons; data loading starts later, in onActivityCreated and
     * onStart, so every view lookup there goes through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // アクションバーにアイコンを設定
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.kamon_detail, container, false);

        // The listener reads kamonId when tapped, not when it is wired here.
        ImageButton kamonOmamoriImageButton = view.findViewById(R.id.kamonOmamoriImageButton);
        kamonOmamoriImageButton.setOnClickListener(kamonOmamoriButtonListener);

        Button familyTreeAMButton = view.findViewById(R.id.familyTreeAMButton);
        familyTreeAMButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // キーボードを隠す
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // hideSoftInputFromWindow with flag 0 closes any open keyboard before the screen
                // is left.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                Uri uri = Uri.parse("https://familytree.example/familyTree/applicationManageVer2/en/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK together with MULTIPLE_TASK starts the browser in a separate task each
                // time instead of bringing an existing one forward.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        });

        LinearLayout kamonBasicKnowledgeLinearLayout = view.findViewById(R.id.kamonBasicKnowledgeLinearLayout);
        kamonBasicKnowledgeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces whatever fills R.id.fragment and pushes the step onto the back stack,
                // so Back returns to this screen; every fragment switch in this class follows the
                // same pattern.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                KamonBasicKnowledgeFragment kamonBasicKnowledgeFragment = new KamonBasicKnowledgeFragment();
                fragmentTransaction.replace(R.id.fragment, kamonBasicKnowledgeFragment, KamonBasicKnowledgeFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        Button downloadButton = view.findViewById(R.id.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // キーボードを隠す
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Saving is only offered when the application object's isPremium string equals
                // "1"; any other value routes to JoinPremiumFragment in the else branch.
                if (((MyojiCrestApplication)getActivity().getApplication()).isPremium.equals("1")) {
                    // If the user refused before, the rationale dialog sends them to this app's
                    // system settings page; otherwise the system permission prompt is requested.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // 権限の説明を確認するダイアログ表示
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Information")
                                    .setMessage("Please permit storage access.")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // アプリの詳細設定画面を開く
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The package: URI with this app's package name
                                            // selects its details page in system settings.
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    }).show();
                        } else {
                            //まだ許可を求める前の時、権限を求める
                            String[] permissions = {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            // The request goes through the activity, so its result is delivered to
                            // the activity's callback, not to this fragment.
                            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CODE);
                        }
                        // Returns after either branch, so the save dialog only appears on a later
                        // tap once the permission has been granted.
                        return;
                    }

                    // The save runs on the main thread inside the positive-button callback, and
                    // its boolean result picks the success or the failure dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Save image")
                            .setMessage("Save kamon image in photo album.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Save image", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (saveImage()) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("A kamon image saved to Photo Album.")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    } else {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("Information")
                                                .setMessage("Could not save kamon image.")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    }
                                }
                            })
                            .show();
                } else {
                    // Non-premium users are sent to the premium screen instead of saving.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();
                    fragmentTransaction.replace(R.id.fragment, joinPremiumFragment, JoinPremiumFragment.class.getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        return view;
    }

    // OnFragmentInteractionListener interface
    public interface OnFragmentInteractionListener {
        /**
         * Contract for a hosting activity; in the code here the fragment only clears its reference
         * in onDetach.
         */
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Positive opens settings, neutral opens the premium screen, negative and any other value do
     * nothing. The transaction is begun before the switch; in the do-nothing cases it is never
     * committed, so no fragment changes.
     */
    public  class  NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:	// positiveボタンを押したとき
                    PreferenceFragment preferenceFragment = new PreferenceFragment();
                    fragmentTransaction.replace(R.id.fragment, preferenceFragment, PreferenceFragment.class.getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:		// negativeボタンを押したとき
                    break;
                case DialogInterface.BUTTON_NEUTRAL:		// neutralボタンを押したとき
                    JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();
                    // Tagged "UserRegistSelectFragment" rather than with the class's simple name
                    // used elsewhere, so a findFragmentByTag lookup for this instance needs that
                    // string.
                    fragmentTransaction.replace(R.id.fragment, joinPremiumFragment, "UserRegistSelectFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Like NoLoginListener without the neutral case; here the transaction is only begun when the
     * positive button was pressed.
     */
    public class GoToPreferenceListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:	// positive
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    PreferenceFragment preferenceFragment = new PreferenceFragment();
                    fragmentTransaction.replace(R.id.fragment, preferenceFragment, PreferenceFragment.class.getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:		// negativeボタン
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs each time the fragment starts, including on return from a back-stack screen, so both
     * requests and the progress dialog repeat on every start.
     */
    @Override
    public void onStart(){
        super.onStart();

        try{
            // getActivity is null when the fragment is not attached, so the analytics call and
            // dialog below would fail without this guard.
            if (!isAdded()) {
                return;
            }

            // Reports this class's simple name as both the screen name and the class override to
            // Firebase Analytics.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

            // THREAD_POOL_EXECUTOR lets this task run in parallel with the banner task instead of
            // queuing on AsyncTask's serial default executor.
            new AsyncTask<Void, Void, Void>() {
                String result;

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... param) {
                    CloseableHttpClient httpClient = HttpClients.createDefault();
                    try {
                        // The notice page is fetched with a POST request; its body is read as
                        // UTF-8 and parsed as HTML, not JSON.
                        HttpPost httpPost = new HttpPost("https://www.maker.example/android/myojiCrest.html");
                        CloseableHttpResponse httpResponse = httpClient.execute(httpPost);

                        result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                        Document doc = Jsoup.parse(result);
                        // Every div is scanned: text is taken from ids message3 and url3, and if
                        // an id appears more than once the last one wins. A page with neither id
                        // leaves both fields as they were.
                        Elements elements = doc.select("div");
                        if(elements.size() != 0) {
                            for (Element el : elements) {
                                if(el.id().equals("message3")) {
                                    // Carriage-return/line-feed pairs become single line feeds
                                    // before display.
                                    message3 = el.text().replace("\r\n","\n");
                                } else if(el.id().equals("url3")) {
                                    url3 = el.text();
                                }
                            }
                        }
                    }catch(Exception e) {
                        // 何もしない
                        return null;
                    } finally {
                        // closeQuietly closes the client on both the success and failure paths
                        // without throwing.
                        HttpClientUtils.closeQuietly(httpClient);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {
                        // The request can outlive the screen; without this check getView() below
                        // would be null after the fragment is detached.
                        if (!isAdded()) {
                            return;
                        }

                        TextViewMarquee info3TextView = getView().findViewById(R.id.info3TextView);
                        // An empty or null message hides the notice view; otherwise it is set up
                        // as a scrolling marquee and made tappable.
                        if(message3 == null || message3.length() == 0) {
                            info3TextView.setVisibility(View.GONE);
                        } else {
                            // A marquee only scrolls on a single line with MARQUEE ellipsizing, so
                            // both are set before the text.
                            info3TextView.setSingleLine();
                            info3TextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            info3TextView.setVisibility(View.VISIBLE);
                            info3TextView.setText(message3);
                            // Alpha 170 of 255 makes the white background about two thirds opaque
                            // (170/255 ≈ 0.67).
                            info3TextView.setBackgroundColor(Color.argb(170, 255, 255, 255));
                            info3TextView.setClickable(true);
                            info3TextView.setOnClickListener(message3TextViewListener);
                        }
                    }catch(Exception e) {
                        // 何もしない
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // プログレスダイアログ 作成
            progressDialog = new ProgressDialog(getActivity());

            // プログレスダイアログ 設定
            progressDialog.setTitle("Connecting");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(false); // プログレスダイアログの種類を設定
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cancels the dialog but a touch outside does not. Cancelling only hides it: the
            // worker thread started next still delivers its reply and the handler still fills the
            // views.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // プログレスダイアログ 表示
            progressDialog.show();

            (new Thread(this)).start();
        }catch(Exception e) {
            // A failure here is only printed; the fragment stays on screen, possibly without the
            // dialog or the detail request.
            e.printStackTrace();
        }

    }

    /**
     * Banner loading starts here, after the view exists, because its onPostExecute looks up the
     * banner button through getView().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            getButtonLink();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent results) {
        // Only forwards to the superclass; no request code is handled in this fragment.
        super.onActivityResult(requestCode, resultCode, results);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments before inflating the share menu,
        // so only its items show.
        menu.clear();
        inflater.inflate(R.menu.menu_share, menu);
        // Item 0 is whichever item menu_share lists first. Its icon is tinted black with SRC_ATOP,
        // which keeps the icon's shape, and alpha 205 of 255 leaves it about 80% opaque.
        MenuItem item = menu.getItem(0);
        Drawable drawable = item.getIcon();
        drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        drawable.setAlpha(205);
        item.setIcon(drawable);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // メニューのアイテムが選択された時に呼び出される
        switch (item.getItemId()) {
            // The shared text is the subject, a space and the store link; with the name Mitsudomoe
            // the subject is Kamon between the escaped characters, then "Mitsudomoe" in quotes,
            // then " information is here! ".
            case R.id.menu_share:
                String title = "\u3010" + "Kamon" + "\u3011" + "\""+kamonNameEng + "\"" + " information is here! ";
                String space = " ";
                String URLStr = "https://play.google.com/store/apps/details?id=net.myojiyurai.myojiCrest";

                ShareCompat.IntentBuilder
                        // 引数のcontextはActivityのものを渡す
                        .from(getActivity())
                        .setChooserTitle("Share")
                        .setSubject(title)
                        .setText(title+space+URLStr)
                        .setType("text/plain")
                        .startChooser();
                break;
            default:
                break;
        }
        // Returns the superclass result rather than true, even after the share chooser was
        // started.
        return super.onOptionsItemSelected(item);
    }
    @Override

    public void run() {
        // Runs on the worker thread started in onStart. responseText is null when the request
        // fails. It is handed over through the field; the empty message 0 only signals that it is
        // ready.
        responseText = doGet(kamonNameEng);
        handler.sendEmptyMessage(0);
    }
    /**
     * A Handler built without a Looper argument is bound to the looper of the thread that
     * constructs the fragment, and handleMessage runs there; it is the one place the detail reply
     * reaches the views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try{
                // Empty bodies and the literal body "fail" are treated like a failed request:
                // nothing is rendered, but the progress dialog is still closed below.
                if(responseText != null && responseText.length() != 0 && !responseText.equals("fail")){
                    // parseJSON also stores kamonId as a side effect, which the omamori button and
                    // shareInstagram read later.
                    Map<String, Object> kamonInfo = parseJSON(responseText);

                    TextView kamonNameTextView = getView().findViewById(R.id.kamonNameTextView);

                    // The displayed name and the action bar title come from the server reply, not
                    // from the name in the arguments.
                    kamonNameTextView.setText(kamonInfo.get("kamonNameEng").toString());
                    getActivity().getActionBar().setTitle(kamonInfo.get("kamonNameEng").toString());

                    ImageView kamonImageView = getView().findViewById(R.id.kamonImageView);

                    try {
                        // Picasso loads asynchronously; fit() waits for the view's measured size
                        // and centerInside() scales the image to lie within it without cropping.
                        // With kamonId 123 the path ends in /images/kamon/123.png.
                        Picasso.get().load("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonInfo.get("kamonId").toString() + ".png").fit().centerInside().into(kamonImageView);
                    } catch (Exception e) {
                        // 何もしない
                    }

                    // kamon detail
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout kamonDetailLinearLayout = getView().findViewById(R.id.kamonDetailLinearLayout);
                    // Clears earlier rows so that a second reply, for example after onStart runs
                    // again, does not duplicate them.
                    kamonDetailLinearLayout.removeAllViews();


                    // Casts the list parseJSON stored under KAMONDETAIL; if the reply lacked that
                    // array the lookup is null and the exception path below handles it.
                    ListIterator<Map<String, Object>> iteratorKamonDetail = ((List<Map<String, Object>>) kamonInfo.get("KAMONDETAIL")).listIterator();

                    while (iteratorKamonDetail.hasNext()) {
                        String key = String.valueOf(iteratorKamonDetail.nextIndex());
                        // Inflated with a null parent, so the row's layout params are supplied at
                        // addView below.
                        View kamonDetailList = inflater.inflate(R.layout.kamon_detail_list, null);
                        TextView textView = kamonDetailList.findViewById(R.id.textView);

                        // detailMap is final so each row's click listener keeps that row's own
                        // entry and searches for its KAMONDETAILNAME.
                        final Map<String, Object> detailMap = iteratorKamonDetail.next();
                        // For name Ivy and description Leaves the row text is 【Ivy】, two line
                        // feeds, then Leaves.
                        textView.setText("【" + detailMap.get("KAMONDETAILNAME").toString() + "】" + "\n\n" + detailMap.get("KAMONDESCRIPTION").toString());

                        kamonDetailList.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putString("keyword", detailMap.get("KAMONDETAILNAME").toString());
                                KamonSearchResultFragment kamonSearchResultFragment = new KamonSearchResultFragment();
                                kamonSearchResultFragment.setArguments(bundle);
                                fragmentTransaction.replace(R.id.fragment, kamonSearchResultFragment, KamonSearchResultFragment.class.getSimpleName());
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        });

                        // FILL_PARENT is the older name for MATCH_PARENT, so each row spans the
                        // container's width.
                        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        kamonDetailLinearLayout.addView(kamonDetailList, linLayoutParam);
                    }

                    // FAMOUSENG is a comma-separated list split without trimming: "A,B" yields
                    // rows "the family of A" and "the family of B", while "A, B" keeps a leading
                    // space before B.
                    if(kamonInfo.get("famousEng") == null || kamonInfo.get("famousEng").toString().length() == 0) {
                        // 何もしない
                    } else {
                        // The famous section is only ever made visible here; when the list is
                        // empty, the layout's own default decides whether it shows.
                        getView().findViewById(R.id.famousLinearLayout).setVisibility(View.VISIBLE);
                        String[] famousList = kamonInfo.get("famousEng").toString().split(",");
                        LinearLayout famousListLinearLayout = getView().findViewById(R.id.famousListLinearLayout);
                        famousListLinearLayout.removeAllViews();

                        View famousMyoji;
                        for(int i = 0; i < famousList.length; i++) {
                            famousMyoji = inflater.inflate(R.layout.famous_myoji_list, null);
                            TextView col1 = famousMyoji.findViewById(R.id.col1);
                            col1.setText("the family of " + famousList[i]);
                            LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            famousListLinearLayout.addView(famousMyoji, linLayoutParam);
                        }
                    }

                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // 検索回数増やす
                    int searchCount = prefs.getInt("SEARCH_COUNT", 0);
                    // The count rises by one for every reply that renders and is written back at
                    // the end of this block.
                    searchCount ++;

                    // 評価ダイアログ表示判定
                    long now = System.currentTimeMillis();
                    // A stored time of 0 means nothing has been recorded yet, so the first
                    // rendered reply only records now and no review dialog appears.
                    if(prefs.getLong("evalDialogTime", 0) == 0) {
                        // 時間 0だったら保存のみ
                        editor.putLong("evalDialogTime", now);
                        editor.commit();
                    }else if((prefs.getLong("evalDialogTime", 0)+1000*60*60*24*14) < now) {
                        // 時間の差判定
                        final Dialog dialog = new Dialog(getActivity());
                        // Reached when more than 14 days have passed since the stored time:
                        // 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in an int before
                        // being added to the long. The dialog is shown and the time reset to now,
                        // so the next prompt is at least another 14 days away.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.review_dialog);
                        dialog.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The market: scheme URI names this app's own package.
                                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiCrest");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        });
                        dialog.findViewById(R.id.reviewCloseButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closing only dismisses the dialog; the time was already reset
                                // when it was shown, so closing and rating both postpone the next
                                // prompt.
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        editor.putLong("evalDialogTime", now);
                        editor.commit();
                    }
                    editor.putInt("SEARCH_COUNT", searchCount);
                    // commit writes synchronously on the main thread; the count is saved here,
                    // while evalDialogTime was already saved by the earlier commits.
                    editor.commit();
                }
                // ダイアログを止める
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Reached for usable and unusable replies alike, so the spinner closes once
                    // the reply is handled.
                    progressDialog.dismiss();
                }
            }catch(Exception e) {
                e.printStackTrace();
                // A reply missing a field throws above; the dialog is closed all the same.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Runs on the worker thread and appends the form-encoded name to the URL; "Maru ni Kiri"
     * becomes kamonNameEng=Maru+ni+Kiri. A non-200 status or any I/O error returns null, which the
     * handler treats as no data.
     */
    public String doGet(String kamonNameEng) {
        String url = "https://"+getText(R.string.serverUrl)+"/mapp/kamonDetailEngJSON.htm?";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            // Query params
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("kamonNameEng", kamonNameEng));
            String paramStr = URLEncodedUtils.format(params, "UTF-8");

            // Using GET method
            HttpGet get = new HttpGet(url + paramStr);
            // Every detail request carries a ClientName header naming the Android client.
            get.setHeader("ClientName", "myojiAndroid");

            CloseableHttpResponse resp = httpClient.execute(get);
            if(resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                throw new Exception("");
            }

            return EntityUtils.toString(resp.getEntity(), "UTF-8");
        } catch(Exception e) {
            return null;
        } finally {
            // The client is closed only after the body has been read fully into a string, so the
            // returned text does not depend on the connection.
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Top-level values are read as text, so numbers arrive as strings: KAMONID 42 becomes "42". A
     * JSONException stops filling midway and returns what was collected so far, so callers must
     * expect missing keys; a missing KAMONID returns an empty map and leaves kamonId unchanged.
     */
    public Map<String, Object> parseJSON(String jsonData) {
        Map<String, Object> kamonResult = new HashMap<String, Object>();
        try {
            JSONObject rootObject = new JSONObject(jsonData);

            // parseJSON is called from the handler, so kamonId is written on the main thread,
            // where the omamori listener also reads it.
            kamonId = rootObject.get("KAMONID").toString();
            kamonResult.put("kamonId", rootObject.get("KAMONID").toString());
            kamonResult.put("kamonNameEng", rootObject.get("KAMONNAMEENG").toString());
            kamonResult.put("genrePlants", rootObject.get("GENREPLANTS").toString());
            kamonResult.put("genreAnimals", rootObject.get("GENREANIMALS").toString());
            kamonResult.put("genreNature", rootObject.get("GENRENATURE").toString());
            kamonResult.put("genreBuildings", rootObject.get("GENREBUILDINGS").toString());
            kamonResult.put("genreItem", rootObject.get("GENREITEM").toString());
            kamonResult.put("genreCharacter", rootObject.get("GENRECHARACTER").toString());
            kamonResult.put("genrePattern", rootObject.get("GENREPATTERN").toString());
            kamonResult.put("famousEng", rootObject.get("FAMOUSENG").toString());

            // getJSONArray throws when KAMONDETAIL is missing or not an array, leaving that key
            // out of the result while the fields above remain.
            JSONArray kamonDetailArray = rootObject.getJSONArray("KAMONDETAIL");

            List<Map<String, Object>> kamonList = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < kamonDetailArray.length(); i++) {
                Map<String, Object> detailkamonItem = new HashMap<String, Object>();
                // Every entry needs both string keys; getString throws on a missing one, and then
                // the whole detail list is left out.
                detailkamonItem.put("KAMONDETAILNAME", kamonDetailArray.getJSONObject(i).getString("KAMONDETAILNAME"));
                detailkamonItem.put("KAMONDESCRIPTION", kamonDetailArray.getJSONObject(i).getString("KAMONDESCRIPTION"));
                kamonList.add(detailkamonItem);
            }
            kamonResult.put("KAMONDETAIL", kamonList);

        } catch (JSONException e) {
        }
        return kamonResult;
    }

    /**
     * Fetches and decodes a bitmap synchronously, so it must run off the main thread. Any status
     * below 400 is accepted; a higher status, an I/O error or data that cannot be decoded returns
     * null.
     */
    private Bitmap downloadImage(String url) {
        HttpResponse mHttpResponse = null;
        InputStream mInputStream = null;
        Bitmap mBitmap = null;
        try {
            HttpClient httpClient = HttpClients.createDefault();
            HttpGet mHttpGet = new HttpGet();
            mHttpGet.setURI(new URI(url));
            mHttpResponse = httpClient.execute(mHttpGet);
            if (mHttpResponse.getStatusLine().getStatusCode() < 400) {
                mInputStream = mHttpResponse.getEntity().getContent();
                mBitmap = BitmapFactory.decodeStream(mInputStream);
                mInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * A tap logs a SELECT_CONTENT event with item id Message3 and category Scroll, then opens url3
     * in a new task; an empty url3 ends the tap before logging.
     */
    View.OnClickListener message3TextViewListener = new View.OnClickListener(){
        public void onClick(View v){
            if(url3 == null || url3.length() == 0) { return; }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message3");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url3));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        }
    };

    /**
     * Fetches the banner page on a pool thread and reads up to three banners from div ids numbered
     * 1 to 3, each with image, analytics and url text. onPostExecute keeps only banners whose
     * image text is non-empty, picks one at random and shows it on kamonDetailBannerButton.
     */
    void getButtonLink() {
        new AsyncTask<Void, Void, Void>() {
            String result;
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs on the
            // main thread after the background step finishes.
            String bannerKamonDetail1image;
            String bannerKamonDetail1analytics;
            String bannerKamonDetail1url;
            String bannerKamonDetail2image;
            String bannerKamonDetail2analytics;
            String bannerKamonDetail2url;
            String bannerKamonDetail3image;
            String bannerKamonDetail3analytics;
            String bannerKamonDetail3url;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... param) {
                HttpClient client = HttpClients.createDefault();
                try {
                    HttpGet getRequest = new HttpGet(
                            "https://www.maker.example/android/myojiCrest/bannerLink.html"); //GETメソッド

                    HttpResponse response = client.execute(getRequest);

                    final int status = response.getStatusLine().getStatusCode();
                    // A non-200 status throws into the catch, which returns with every banner
                    // field still null, so no banner is shown.
                    if (status != HttpStatus.SC_OK) {
                        // サーバーエラー
                        throw new Exception("");
                    }

                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity, "UTF-8");

                    Document doc = Jsoup.parse(result);
                    Elements elements = doc.select("div");
                    if(elements.size() != 0) {
                        // Same matching as the notice page: the last div with a given id wins and
                        // other ids are skipped.
                        for (Element el : elements) {
                            if(el.id().equals("bannerKamonDetail1image")) {
                                bannerKamonDetail1image = el.text();
                            } else if(el.id().equals("bannerKamonDetail1analytics")) {
                                bannerKamonDetail1analytics = el.text();
                            } else if(el.id().equals("bannerKamonDetail1url")) {
                                bannerKamonDetail1url = el.text();
                            } else if(el.id().equals("bannerKamonDetail2image")) {
                                bannerKamonDetail2image = el.text();
                            } else if(el.id().equals("bannerKamonDetail2analytics")) {
                                bannerKamonDetail2analytics = el.text();
                            } else if(el.id().equals("bannerKamonDetail2url")) {
                                bannerKamonDetail2url = el.text();
                            } else if(el.id().equals("bannerKamonDetail3image")) {
                                bannerKamonDetail3image = el.text();
                            } else if(el.id().equals("bannerKamonDetail3analytics")) {
                                bannerKamonDetail3analytics = el.text();
                            } else if(el.id().equals("bannerKamonDetail3url")) {
                                bannerKamonDetail3url = el.text();
                            }
                        }
                    }
                }catch(Exception e) {
                    // 何もしない
                    return null;
                } finally {
                    HttpClientUtils.closeQuietly(client);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // Final because the click listener reads it after onPostExecute returns.
                    final List<Map<String, String>> bannerList = new ArrayList<Map<String, String>>();
                    // A banner is kept only if its image text is non-empty; its url and analytics
                    // may still be null and are checked where used. If banner 2 has no image,
                    // banners 1 and 3 sit at indexes 0 and 1.
                    if (bannerKamonDetail1image != null && bannerKamonDetail1image.length() != 0) {
                        Map<String, String> bannerData = new HashMap<String, String>();
                        bannerData.put("image", bannerKamonDetail1image);
                        bannerData.put("url", bannerKamonDetail1url);
                        bannerData.put("analytics", bannerKamonDetail1analytics);
                        bannerList.add(bannerData);
                    }
                    if (bannerKamonDetail2image != null && bannerKamonDetail2image.length() != 0) {
                        Map<String, String> bannerData = new HashMap<String, String>();
                        bannerData.put("image", bannerKamonDetail2image);
                        bannerData.put("url", bannerKamonDetail2url);
                        bannerData.put("analytics", bannerKamonDetail2analytics);
                        bannerList.add(bannerData);
                    }
                    if (bannerKamonDetail3image != null && bannerKamonDetail3image.length() != 0) {
                        Map<String, String> bannerData = new HashMap<String, String>();
                        bannerData.put("image", bannerKamonDetail3image);
                        bannerData.put("url", bannerKamonDetail3url);
                        bannerData.put("analytics", bannerKamonDetail3analytics);
                        bannerList.add(bannerData);
                    }

                    if (bannerList.isEmpty()) {
                        // 何もしない
                    } else {
                        // Math.random is in [0,1), so rand falls in 0..size-1; with three banners,
                        // 0.7 gives (int)2.1 = 2, the third entry.
                        rand = (int)(Math.random() * bannerList.size());
                        ImageButton kamonDetailBannerButton = getView().findViewById(R.id.kamonDetailBannerButton);
                        // The button is shown as soon as a banner exists, before its image
                        // finishes loading in getImageAsync.
                        kamonDetailBannerButton.setVisibility(View.VISIBLE);
                        if (bannerList.get(rand).get("image") != null && bannerList.get(rand).get("image").length() != 0) {
                            getImageAsync(bannerList.get(rand).get("image"), kamonDetailBannerButton);
                        }
                        // Without a url no click listener is set, so the shown banner does nothing
                        // when tapped.
                        if (bannerList.get(rand).get("url") != null && bannerList.get(rand).get("url").length() != 0) {
                            kamonDetailBannerButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Logging is skipped when the banner has no analytics id; the
                                    // link opens either way.
                                    if (bannerList.get(rand).get("analytics") != null && bannerList.get(rand).get("analytics").length() != 0) {
                                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bannerList.get(rand).get("analytics"));
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerKamonDetail");
                                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerList.get(rand).get("url")));
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }catch(Exception e) {
                    // A detached fragment makes getView() null here; the exception is printed and
                    // no banner appears.
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the image on a pool thread and sets it on the given button; imageUrl is captured
     * from the parameter rather than passed through execute.
     */
    public void getImageAsync(String imageUrl, final ImageButton image) {
        new AsyncTask<String, Integer, Bitmap>() {
            String result;
            protected void onPreExecute() {
            }

            protected Bitmap doInBackground(String... param) {
                try {
                    // try-with-resources closes the stream after decoding; decodeStream returns
                    // null for data it cannot decode, and any exception also yields null.
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                }catch(Exception e) {
                    // 何もしない
                    return null;
                }
            }

            protected void onPostExecute(Bitmap bitmap) {
                try {
                    // A null bitmap is set as is, which clears the button's image; the button is
                    // made visible in either case.
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens HowToUseOmamoriFragment with the current kamonId as its "kamonId" argument, which is
     * "0" if no detail reply has been parsed yet.
     */
    View.OnClickListener kamonOmamoriButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putString("kamonId", kamonId);
            HowToUseOmamoriFragment howToUseOmamoriFragment = new HowToUseOmamoriFragment();
            howToUseOmamoriFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment, howToUseOmamoriFragment, HowToUseOmamoriFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    /**
     * Picasso's synchronous get() may not be called on the main thread, so the download runs on a
     * plain thread and the result is posted back through mHandler, which is bound to the thread
     * that called shareInstagram.
     */
    private void shareInstagram() {
        try {
            final Handler mHandler = new Handler();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Bitmap kamonImage = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png").get();

                        // The canvas matches the downloaded image's size and first receives a
                        // white bitmap, so transparent areas come out white. Because the sizes
                        // match, the centring offsets are zero: for 256×256, (256-256)/2 = 0.
                        final int width = kamonImage.getWidth();
                        final int height = kamonImage.getHeight();
                        final Bitmap shareImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas= new Canvas(shareImage);
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        // ビットマップを描画
                        canvas.drawBitmap(bitmap, 0, 0, null);

                        canvas.drawBitmap(kamonImage, (width - kamonImage.getWidth()) / 2, (height - kamonImage.getHeight()) /2, null);

                        // メインスレッドの処理をハンドラのメッセージキューに追加
                        mHandler.post(new Runnable() {
                            public void run() {
                                shareInstagramImage(shareImage);
                            }
                        });
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareInstagramImage(Bitmap bitmap) {

        String fileName = System.currentTimeMillis() + ".jpg";
        String dirPath = Environment.getExternalStorageDirectory().getPath() + "/";
        String filePath = dirPath;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream( dirPath + fileName );
            // JPEG has no alpha channel; the white background drawn in shareInstagram has already
            // filled the transparent areas.
            bitmap.compress( Bitmap.CompressFormat.JPEG, 80, fileOutputStream );
            fileOutputStream.flush();
            fileOutputStream.close();
            filePath = dirPath + fileName;
        }catch (Exception e) {
            e.printStackTrace();
        }

        Intent shareintent = new Intent(Intent.ACTION_SEND);
        shareintent.setType("image/*");
        shareintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        startActivity(Intent.createChooser(shareintent,"\u5171\u6709"));
    }

    /**
     * Returns true when the PNG was written and a media scan requested, false when reading the
     * bitmap, drawing or writing threw. External storage is used when mounted, otherwise the app's
     * files folder.
     */
    private boolean saveImage() {
        // SDカードへ保存
        if (sdcardWriteReady() == SAVE_TO_SD) {
            // Only the last directory level is created; if that fails, opening the file below
            // throws and false is returned.
            File dir = new File (Environment.getExternalStorageDirectory().getPath() + "/kamon/");
            if(!dir.exists()){
                dir.mkdir();
            }
            // Names come from the current time in milliseconds; if a name exists, the loop
            // re-reads the clock until it yields one not yet taken, e.g. with 1000.png present it
            // moves on to 1001.png once the clock ticks.
            String filepath = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
            File file = null;
            // The loop also leaves file pointing at the chosen path, which the output stream opens
            // below.
            for( file = new File(filepath);file.exists();file = new File(filepath)){
                filepath = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
            }

            try {
                // The image view must already hold a BitmapDrawable. If the kamon image has not
                // loaded, the cast or getBitmap throws before any file is opened, the exception
                // is printed and false is returned.
                // オリジナルのビットマップを取得(1)

                Bitmap bitmap = ((BitmapDrawable)((ImageView)getView().findViewById(R.id.kamonImageView)).getDrawable()).getBitmap();
                FileOutputStream fos = new FileOutputStream(file);

                // 変換結果を格納する新しいビットマップを生成(2)
                Bitmap work = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

                // ビットマップをキャンバスにセット(3)
                Canvas canvas = new Canvas(work);

                // 背景色を設定
                canvas.drawColor(Color.parseColor("#ffffff"));

                // 新しいサイズに合わせられたビットマップを描画(4)
                canvas.drawBitmap(bitmap, 0, 0, null);

                // The copy was drawn over a white fill, so transparency is flattened: a fully
                // transparent pixel is saved as white. PNG is lossless, so the quality value 100
                // is ignored.
                work.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                ///////////////////////////////////////////////////////////
                //   ギャラリーに画像を登録し，自動的にギャラリーに表示    //
                ///////////////////////////////////////////////////////////
                // ギャラリーへ登録する Meida Scannerに通知する
                String[] paths = new String[1];
                // The scan adds the new file to the media store so gallery apps list it;
                // mScanCompletedListener only logs when it finishes.
                paths[0] = filepath;
                String[] mimeType    = new String[1];
                mimeType[0] = "image/png";

                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeType, mScanCompletedListener);

                // 保存成功.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 保存失敗.
            return false;
        } else if (sdcardWriteReady() == SAVE_TO_LOCAL) {
            // The app's own files folder: a bare name would resolve against the working directory.
            String saveFileName = new File(getActivity().getFilesDir(), System.currentTimeMillis() + ".png").getPath();
            // This branch compresses the displayed bitmap directly, without the white background,
            // so transparency is kept in the saved PNG.
            File file = new File(saveFileName);

            try {
                Bitmap bmp = ((BitmapDrawable)((ImageView)getView().findViewById(R.id.kamonImageView)).getDrawable()).getBitmap();
                FileOutputStream fos = new FileOutputStream(file);

                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.flush();
                fos.close();

                ///////////////////////////////////////////////////////////
                //   ギャラリーに画像を登録し，自動的にギャラリーに表示    //
                ///////////////////////////////////////////////////////////
                // ギャラリーへ登録する Meida Scannerに通知する
                String[] paths = new String[1];
                paths[0] = saveFileName;
                String[] mimeType    = new String[1];
                mimeType[0] = "image/png";
                // The scan is requested for this file too, even though it lies in the app's
                // private files folder.
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeType, mScanCompletedListener);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        } else {
            return true;
        }
    }
    // ギャラリーへの登録 Meida Scannerに通知
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
            new MediaScannerConnection.OnScanCompletedListener() {
                // uri is null when the file was not added to the media store; only the path is
                // logged.
                public void onScanCompleted(String path, Uri uri) {
                    Log.v("OnScanCompletedListener",  "Scan completed: path = " + path);
                }
            };

    /*
     * SDカードへ書き込めるか判定.
     */
    private int sdcardWriteReady() {
        // MEDIA_MOUNTED is the only state that selects external storage; a read-only mount or a
        // removed card selects SAVE_TO_LOCAL, and these two codes are the only values returned.
        String sdcardStatus = Environment.getExternalStorageState();

        // マウントされていなければ内部ストレージへ
        if (!Environment.MEDIA_MOUNTED.equals(sdcardStatus)) {
            return SAVE_TO_LOCAL;
        } else {
            return SAVE_TO_SD;
        }
    }
}
