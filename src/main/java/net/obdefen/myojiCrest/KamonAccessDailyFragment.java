/*
 * Shows a daily ranking of crests fetched as JSON from the app's server, with two native ads
 * placed inside the list and a full-screen interstitial. onCreate starts loading both native ads
 * into frame containers and the interstitial. onCreateView shows a progress dialog and starts a
 * worker thread that runs run(). run() stores the HTTP result from doGet in responseText and posts
 * to the handler, which parses it with parseJSON on the handler's thread and rebuilds the list.
 * While rebuilding, it moves the ad containers into rows 5 and 21, then dismisses the dialog and
 * shows the interstitial if it has loaded.
 */
package net.obdefen.myojiCrest;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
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

/**
 * Implements Runnable so that the fragment itself is the task for the worker thread started in
 * onCreateView.
 */
public class KamonAccessDailyFragment extends Fragment implements Runnable {
    /**
     * Set when the interstitial finishes loading and cleared when it is dismissed, so a non-null
     * value means an ad is ready to show.
     */
    private InterstitialAd interstitial;

    /**
     * The current native ads are kept so each one can be destroyed when a newer ad replaces it or
     * when the fragment detaches.
     */
    NativeAd nativeAd1;
    NativeAd nativeAd2;

    /**
     * Stays on screen from onCreateView until the handler finishes, whether or not the download
     * succeeded.
     */
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate, before any view exists, so ads that load early have somewhere to go;
     * the handler later moves these containers into the ranking list.
     */
    FrameLayout adContainer1;
    FrameLayout adContainer2;

    /**
     * Written by the worker thread and read by the handler; it is null when doGet fails.
     */
    String responseText;

    private OnFragmentInteractionListener mListener;

    public KamonAccessDailyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both containers use the activity as context, so getActivity() must already be non-null
        // when onCreate runs.
        adContainer1 = new FrameLayout(getActivity());
        adContainer2 = new FrameLayout(getActivity());
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().build();
        AdLoader adLoader = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        try {
                            // The ad being replaced is destroyed before the field is overwritten,
                            // so if the listener fires again the old ad's resources are released.
                            if (nativeAd1 != null) {
                                nativeAd1.destroy();
                            }
                            nativeAd1 = nativeAd;
                            // The ad layout is inflated without a parent because it is attached to
                            // the container just below.
                            LayoutInflater nativeAdInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            NativeAdView adView = (NativeAdView) nativeAdInflater.inflate(R.layout.native_ad_list, null);
                            displayNativeAd(nativeAd, adView);
                            if (adContainer1 != null) {
                                adContainer1.addView(adView);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    // A load failure is ignored, so the container stays empty and its list slot
                    // shows as an empty frame.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                })
                .withNativeAdOptions(nativeAdOptions)
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());

        // This second loader repeats the first but fills nativeAd2 and adContainer2, which the
        // handler places at row 21.
        nativeAdOptions = new NativeAdOptions.Builder().build();
        AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        try {
                            if (nativeAd2 != null) {
                                nativeAd2.destroy();
                            }
                            nativeAd2 = nativeAd;
                            LayoutInflater nativeAdInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            NativeAdView adView = (NativeAdView) nativeAdInflater.inflate(R.layout.native_ad_list, null);
                            displayNativeAd(nativeAd, adView);
                            if (adContainer2 != null) {
                                adContainer2.addView(adView);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                })
                .withNativeAdOptions(nativeAdOptions)
                .build();

        adLoader2.loadAd(new AdRequest.Builder().build());
        // The interstitial starts loading here, alongside the list download, so it may be ready
        // when the handler finishes.
        loadInterstitial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets this fragment add the share item through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.kamon_access_daily, container, false);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Connecting");
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back can cancel the dialog but a touch outside cannot; cancelling only hides the dialog,
        // and the worker thread keeps running.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();

        // Each call to onCreateView starts a new download, so the list is fetched again whenever
        // the view is recreated, for example after returning from the detail fragment.
        Thread th = new Thread(this);
        th.start();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Both native ads are destroyed when the fragment leaves its activity.
        if (nativeAd1 != null) {
            nativeAd1.destroy();
        }
        if (nativeAd2 != null) {
            nativeAd2.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Skips the analytics call when the fragment is not attached, because getActivity()
            // would then be null.
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics.getInstance(getActivity())
                    .setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // This uses the platform action bar, so any exception here, such as a missing bar, is
            // caught and printed and the title is left unchanged.
            getActivity().getActionBar().setTitle("Daily Access Ranking");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first removes items added by the activity or other fragments, so only
        // the share item remains.
        menu.clear();
        inflater.inflate(R.menu.menu_share, menu);

        // The first item is assumed to be the share item from menu_share; its icon is tinted
        // black.
        MenuItem shareItem = menu.getItem(0);
        Drawable shareIcon = shareItem.getIcon();
        shareIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        // An alpha of 205 out of 255 makes the icon about 80% opaque.
        shareIcon.setAlpha(205);
        shareItem.setIcon(shareIcon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_share) {
            try {
                // The shared text is the fixed subject followed by the store link, and it is sent
                // as plain text through the system chooser.
                String text = "\u3010Kamon\u3011Daily Kamon access ranking #kamon " + " " + "https://play.google.com/store/apps/details?id=net.myojiyurai.myojiCrest";

                ShareCompat.IntentBuilder builder =
                        ShareCompat.IntentBuilder.from(getActivity());
                builder.setChooserTitle("Share");
                builder.setSubject("\u3010Kamon\u3011Daily Kamon access ranking #kamon ");
                builder.setText(text);
                builder.setType("text/plain");
                builder.startChooser();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads one interstitial; when it is dismissed the field is cleared so the same ad is not
     * shown twice, and nothing here loads another.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitial = null;
                    }
                };

        InterstitialAd.load(getActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitial = interstitialAd;
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                });
    }

    public void showInterstitial() {
        // Show the ad if it's ready.
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    /**
     * A Handler made with the no-argument constructor binds to the looper of the thread that
     * builds the fragment, so handleMessage runs there and can touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // Null, empty and "fail" responses all skip building the list, but the dialog is
                // still dismissed below.
                if (responseText == null || (responseText != null && (responseText.length() == 0 || responseText.equals("fail")))) {
                } else {
                    List<Map<String, Object>> list = parseJSON(responseText);
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Density turns 60 dp into pixels for the images; for example a density of 2.0
                    // gives 120 by 120 pixels.
                    float scale = metrics.density;

                    LinearLayout dailyLinearLayout = getView().findViewById(R.id.dailyLinearLayout);
                    // Old rows are cleared so that another message does not append a second copy
                    // of the list.
                    dailyLinearLayout.removeAllViews();
                    if(list != null) {
                        // Extra rows for the two native ad slots
                        int count = list.size();
                        // Row count includes the ad slots: 30 items give 32 rows, with ads at rows
                        // 5 and 21; 10 items give 11 rows, with an ad at row 5; 3 items give 3
                        // rows and no ads.
                        if(count >= 20) {
                            count += 2;
                        } else if(count >= 5) {
                            count += 1;
                        }

                        for (int i = 0; i < count; i++) {
                            if(i == 5) {
                                // A view may have only one parent, and after the view is recreated
                                // the container can still sit in the old layout, so it is detached
                                // before being added.
                                ViewGroup parent = (ViewGroup) adContainer1.getParent();
                                if(parent != null) {
                                    parent.removeView(adContainer1);
                                }
                                dailyLinearLayout.addView(adContainer1);
                                continue;
                            }
                            if(i == 21) {
                                ViewGroup parent = (ViewGroup) adContainer2.getParent();
                                if(parent != null) {
                                    parent.removeView(adContainer2);
                                }
                                dailyLinearLayout.addView(adContainer2);
                                continue;
                            }

                            // Converts a row number to a list index by skipping the ad rows: rows
                            // 0 to 4 map to 0 to 4, rows 6 to 20 map to 5 to 19, and row 22 maps
                            // to 20 (22 minus 1 is 21, which is at least 20, minus 1 again).
                            int j = i;
                            if(i > 5) {
                                j = i-1;
                            }
                            if(j >= 20) {
                                j = j-1;
                            }

                            // Inflating without a parent drops the layout parameters of the row
                            // layout's root element.
                            View view = inflater.inflate(R.layout.kamon_access_list, null);

                            TextView rankTextView = view.findViewById(R.id.rankTextView);
                            TextView nameTextView  = view.findViewById(R.id.nameTextView);
                            ImageView kamonImageView  = view.findViewById(R.id.kamonImageView);

                            // parseJSON puts all three keys into every map it adds, so the
                            // toString calls below find values.
                            Map<String, Object> map = list.get(j);
                            rankTextView.setText(map.get("rank").toString());
                            nameTextView.setText(map.get("kamonNameEng").toString());
                            try {
                                // The image URL joins the server host from resources with the
                                // crest id; the image is scaled to fit inside a 60 dp square.
                                String url = "https://" + getText(R.string.serverUrl) + "/images/kamon/" + map.get("kamonId").toString() + ".png";

                                Picasso.get().load(url).resize((int) (60 * scale), (int) (60 * scale)).centerInside().into(kamonImageView);
                            } catch(Exception ex){
                            }

                            // Captures the list index, not the row number, so a click opens the
                            // item that the row displays.
                            final int positionF = j;

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Replaces the view in R.id.fragment with the detail fragment,
                                    // passing the crest's English name; because the transaction is
                                    // on the back stack, Back returns here.
                                    String kamonNameEng = list.get(positionF).get("kamonNameEng").toString();
                                    FragmentManager manager = getFragmentManager();
                                    if (manager != null) {
                                        FragmentTransaction transaction = manager.beginTransaction();
                                        Bundle bnd = new Bundle();
                                        bnd.putString("kamonNameEng", kamonNameEng);
                                        KamonDetailFragment kamonDetailFragment = new KamonDetailFragment();
                                        kamonDetailFragment.setArguments(bnd);
                                        transaction.replace(R.id.fragment, kamonDetailFragment, "KamonDetailFragment");
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    }
                                }
                            });

                            dailyLinearLayout.addView(view);
                        }
                    }
                }

                // Dismissed in every case, including failure, so the user is not left waiting.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Only an interstitial that loaded before this moment is shown; one that loads
                // later is not shown by this code.
                if(interstitial != null) {
                    showInterstitial();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public void run() {
        // This runs on the worker thread; the network call must stay off the main thread.
        // responseText is written before the message is sent, so the handler sees the result.
        responseText = doGet();
        // The message carries no data; the handler reads responseText and does not check the
        // message's what value.
        handler.sendEmptyMessage(0);
    }

    /**
     * Returns the response body decoded as UTF-8 for status 200, and null for any other status or
     * for any exception; the client is always closed in finally.
     */
    public String doGet() {
        // getText reads a string resource from the worker thread and needs the fragment to be
        // attached.
        String serverUrl = "https://" + getText(R.string.serverUrl);
        String url = serverUrl + "/mapp/kamonAccessDailyEngJSON.htm";

        HttpClient httpClient = HttpClients.createDefault();
        try {
            HttpGet httpGet = new HttpGet(url);

            //ヘッダー設定
            httpGet.setHeader("ClientName", "myojiAndroid");

            //接続タイムアウト（単位：ミリ秒）
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);

            //読み込みタイムアウト（単位：ミリ秒）
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            httpGet.setParams(httpParams);

            //GETリクエスト送信

            HttpResponse response = httpClient.execute(httpGet);

            // A non-200 status is routed to the catch block, so callers only ever see a body or
            // null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            return null;
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Expects an object with a "list" array whose elements have RANK, KAMONID and KAMONNAMEENG; it
     * returns an empty list, never null, if the JSON cannot be read.
     */
    public List<Map<String, Object>> parseJSON(String json) {

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray listJSON = jsonObject.getJSONArray("list");

            // A JSONException stops the loop but keeps the elements already added; for example, if
            // the third element lacks KAMONID, the result holds two maps.
            for (int i = 0; i < listJSON.length(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("rank", listJSON.getJSONObject(i).getString("RANK"));
                map.put("kamonId", listJSON.getJSONObject(i).getString("KAMONID"));
                map.put("kamonNameEng", listJSON.getJSONObject(i).getString("KAMONNAMEENG"));
                list.add(map);
            }

        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Fills the ad layout's headline, body and button from the ad and registers each view with the
     * NativeAdView so that the ad SDK handles the ad's display and clicks; the ad layout must
     * contain these view ids.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);

        // Locate the view that will hold the headline, set its text, and use the
        // NativeAdView's headlineView property to register it.
        TextView headlineView = adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        TextView bodyView = adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);

        Button cta = adView.findViewById(R.id.button);
        cta.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(cta);

        // The ad is attached last, after every asset view has been registered.
        adView.setNativeAd(nativeAd);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives a Uri describing the interaction that the fragment reports to its activity.
         */
        void onFragmentInteraction(Uri uri);
    }

}
