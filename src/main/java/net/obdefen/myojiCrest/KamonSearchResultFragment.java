/*
 * Shows a crest search in pages, with the keyword and genre taken from the arguments. Each onStart
 * and each paging click shows a progress dialog and starts a new thread on run(). run() fetches
 * the current page with doGet, stores the body in responseText and signals handler on the main
 * thread. handler turns the JSON into rows with parseJSON, redraws the list and sets the Previous
 * and Next buttons. Tapping a row opens a detail screen keyed by the crest's English name. The
 * page, responseText and progressDialog fields are shared by the listeners, the worker thread and
 * the handler.
 */
package net.obdefen.myojiCrest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KamonSearchResultFragment extends TemplateFragment implements Runnable {
    private OnFragmentInteractionListener mListener;
    private static final String ARG_KEYWORD = "keyword";
    private static final String ARG_GENRE = "genre";
    /**
     * Kept as a decimal string because it is sent as the "page" query value. The paging listeners
     * parse it, add or subtract one, and turn it back into a string.
     */
    String page = "1";
    String keyword = "";
    /**
     * "0" is shown as "All" in the condition line and is sent to the server unchanged.
     */
    String genre = "0";
    private String[] genres = {"Type", "Plants", "Animals", "Nature", "Buildings", "Furniture & Tools", "Letters", "Patterns"};
    private ProgressDialog progressDialog;
    /**
     * Written by the worker thread and read by handler. A null value means doGet failed.
     */
    String responseText;

    public KamonSearchResultFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            keyword = getArguments().getString(ARG_KEYWORD);
            // The genre is optional and keeps "0" when absent; the keyword is read whether or not
            // the key is present.
            if (getArguments().containsKey(ARG_GENRE)) {
                genre = getArguments().getString(ARG_GENRE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (keyword != null) {
            outState.putString("keyword", keyword);
        }
        if (genre != null) {
            outState.putString("genre", genre);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.kamon_search_result, container, false);

        // Builds HTML that Html.fromHtml renders with the values in red. An empty keyword with
        // genre "2" gives "【Condition】Search term：none Type:Animals".
        String conditionStr = "【Condition】" + "Search term：";
        if (keyword.length() == 0) {
            conditionStr = conditionStr + "<font color=#ff0000>none</font> ";
        } else {
            conditionStr = conditionStr + "<font color=#ff0000>" + keyword + "</font> ";
        }
        // Each genre is tested on its own. A value outside "0" to "7" adds no Type part, and the
        // line ends after the search term.
        if (genre.equals("0")) {
            conditionStr = conditionStr + "Type:<font color=#ff0000>All</font>";
        }
        if (genre.equals("1")) {
            conditionStr = conditionStr + "Type:<font color=#ff0000>Plants</font>";
        }
        if (genre.equals("2")) {
            conditionStr = conditionStr + "Type:<font color=#ff0000>Animals</font>";
        }
        if (genre.equals("3")) {
            conditionStr = conditionStr + "Type:<font color=#ff0000>Nature</font>";
        }
        if (genre.equals("4")) {
            conditionStr = conditionStr + "Type:<font color=#ff0000>Buildings</font>";
        }
        if (genre.equals("5")) {
            conditionStr = conditionStr + "Type:<font color=#ff0000>Furniture & Tools</font>";
        }
        if (genre.equals("6")) {
            conditionStr = conditionStr + "Type:<font color=#ff0000>Letters</font>";
        }
        if (genre.equals("7")) {
            conditionStr = conditionStr + "Type:<font color=#ff0000>Patterns</font>";
        }
        TextView searchConditionTextView = view.findViewById(R.id.searchConditionTextView);
        searchConditionTextView.setText(Html.fromHtml(conditionStr));

        // The two listeners are fields defined further down; both change page and then start a new
        // fetch.
        Button nextButton = view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);
        Button previousButton = view.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Stops early when the fragment is not attached, because the dialog and analytics both
            // need getActivity().
            if (!isAdded()) return;
            FirebaseAnalytics.getInstance(getActivity())
                    .setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            // onStart runs again when Back returns from the detail screen, so the current page is
            // fetched again with the same page value.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Connecting");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user can dismiss the spinner with Back, but the worker thread keeps going and
            // handler still runs when it finishes.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // スレッド処理開始
            Thread t = new Thread(this);
            // The request runs on a separate thread because network calls are not allowed on the
            // main thread; handler brings the result back to it.
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            //ActionBarにアクションバーにタイトル文字を設定
            getActivity().getActionBar().setTitle("Search Results");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // responseText is shared with the handler, which reads it only after this message arrives.
        responseText = doGet();
        // Hands control to the main thread, where views may be changed. The what value 0 is not
        // checked by handleMessage.
        handler.sendEmptyMessage(0);
    }

    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs this
     * fragment, so its messages are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Three results count as no result: null (a network error or a non-200 status), an
                // empty body and the literal "fail". A body that does not parse still takes this
                // branch, with an empty or partial list from parseJSON.
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    List<Map<String, Object>> list = parseJSON(responseText);

                    //レイアウト定義
                    LayoutInflater mInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout linearLayout = getView().findViewById(R.id.linearLayout);
                    // Clears the old rows so a page change replaces the list instead of adding to
                    // it.
                    linearLayout.removeAllViews();
                    WindowManager mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    mWindowManager.getDefaultDisplay().getMetrics(metrics);
                    // Used to size the images to 60dp. At density 2.0 Picasso resizes to 120×120
                    // pixels.
                    float density = metrics.density;
                    for (int i = 0; i < list.size(); i++) {
                        final int position = i;
                        View layout = mInflater.inflate(R.layout.kamon_search_result_list, null);
                        TextView nameTextView = layout.findViewById(R.id.nameTextView);
                        ImageView kamonImageView = layout.findViewById(R.id.kamonImageView);
                        // Each map has the four keys that parseJSON writes; this screen uses only
                        // kamonNameEng and kamonId.
                        Map map = list.get(i);
                        nameTextView.setText(map.get("kamonNameEng").toString());
                        try {
                            Picasso.get()
                                    .load("https://" + getText(R.string.serverUrl) + "/images/kamon/" + map.get("kamonId").toString() + ".png")
                                    .resize((int) (60 * density), (int) (60 * density))
                                    .centerInside()
                                    .into(kamonImageView);
                        } catch (Exception e) {
                        }
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // position was captured per row, so a tap on the fourth row reads
                                // list entry 3. The detail screen gets the English name, not the
                                // id.
                                String kamonNameEng = list.get(position).get("kamonNameEng").toString();
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putString("kamonNameEng", kamonNameEng);
                                KamonDetailFragment kamonDetailFragment = new KamonDetailFragment();
                                kamonDetailFragment.setArguments(bundle);
                                fragmentTransaction.replace(R.id.fragment, kamonDetailFragment, "KamonDetailFragment");
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        });
                        linearLayout.addView(layout);
                    }

                    ScrollView kamonSearchResultScrollView = getView().findViewById(R.id.kamonSearchResultScrollView);
                    // Scrolls back to the top so a new page starts at its first row.
                    kamonSearchResultScrollView.scrollTo(0, 0);

                    Button previousButton = getView().findViewById(R.id.previousButton);
                    Button nextButton = getView().findViewById(R.id.nextButton);
                    // Previous is enabled on every page except "1", so the previous listener
                    // cannot take page below 1.
                    if (!page.equals("1")) {
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                    // A page holding exactly 50 rows is taken to mean more may follow. 50 rows
                    // enable Next; 49 disable it.
                    if (list.size() == 50) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                } else {
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Search for kamon")
                                .setMessage("No result in this condition.")
                                .setNeutralButton("OK", null)
                                .show();
                    }
                }
                // The spinner is closed on both branches, and again in the catch, so a failure in
                // the rendering code does not leave it showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // Any exception while rendering, such as getView() returning null after the view
                // is gone, ends here. A failure dialog is shown only if the fragment still has an
                // activity.
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Search for kamon")
                            .setMessage("Failed to get kamon data. Please retry later.")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
    };

    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // page moves forward before the fetch, from "1" to "2", and keeps the new value even
            // if the request then fails.
            page = Integer.toString(Integer.parseInt(page) + 1);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Connecting");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // スレッド処理開始
            Thread t = new Thread(KamonSearchResultFragment.this);
            t.start();
        }
    };

    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Moves back one page, from "3" to "2". The button is enabled only when page is above
            // "1".
            page = Integer.toString(Integer.parseInt(page) - 1);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Connecting");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // スレッド処理開始
            Thread t = new Thread(KamonSearchResultFragment.this);
            t.start();
        }
    };

    // リクエスト送信(GET)
    public String doGet() {
        String json = "";
        // Ends in "?" because the encoded query string is added directly after it.
        String getUrl = "https://" + getText(R.string.serverUrl) + "/mapp/kamonSearchResultEngJSON.htm?";
        HttpEntity entity;
        HttpResponse response;
        HttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("keyword", keyword));
            params.add(new BasicNameValuePair("genre", genre));
            // This flag is always sent as "false"; only page, keyword and genre change between
            // requests.
            params.add(new BasicNameValuePair("kamonYuraiImageContain", "false"));

            // GETデータを設定
            String getStr = URLEncodedUtils.format(params, "UTF-8");
            httpGet = new HttpGet(getUrl + getStr);
            // Header指定
            httpGet.setHeader("ClientName", "myojiAndroid");

            BasicHttpParams httpParams = new BasicHttpParams();
            //接続のタイムアウト
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            //データ取得のタイムアウト
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            httpGet.setParams(httpParams);

            response = httpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                entity = response.getEntity();
                json = EntityUtils.toString(entity, "UTF-8");
            } else {
                // A non-200 status is turned into an exception so that it reaches the same catch
                // as network errors, and callers get null in both cases.
                throw new Exception("");
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including after the catch returns null, so the client created
            // for this call is always closed.
            HttpClientUtils.closeQuietly(httpClient);
        }
        return json;
    }

    /**
     * Expects an object whose "list" array holds elements with KAMONID, KAMONNAME, KAMONNAMEENG
     * and FAMOUSENG. It copies each value as a string under a camel-case key. A JSONException ends
     * the loop and returns the rows read so far. If element 3 lacks a key, the list holds elements
     * 0 to 2.
     */
    public List<Map<String, Object>> parseJSON(String jsonStr) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // 配列から各要素を取り出す
            JSONArray jsonObjArray = jsonObj.getJSONArray("list");
            for (int i = 0; i < jsonObjArray.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("kamonId", jsonObjArray.getJSONObject(i).getString("KAMONID"));
                map.put("kamonName", jsonObjArray.getJSONObject(i).getString("KAMONNAME"));
                map.put("kamonNameEng", jsonObjArray.getJSONObject(i).getString("KAMONNAMEENG"));
                map.put("famousEng", jsonObjArray.getJSONObject(i).getString("FAMOUSENG"));

                list.add(map);
            }
        } catch (JSONException e) {
        }

        return list;
    }

    /**
     * Callback type of the mListener field; this class declares it but never calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
