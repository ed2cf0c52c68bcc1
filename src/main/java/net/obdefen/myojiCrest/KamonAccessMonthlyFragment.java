/*
 * Shows a monthly ranking of kamon, fetched from the app's server, as a scrolling list with two
 * native ad slots mixed in. The work is split across two threads. onCreateView shows a progress
 * dialog and starts this fragment as a Runnable on a new thread. run calls doGet for the JSON
 * text, stores it in responseText and posts an empty message to the handler. The handler parses
 * the text and builds one row per entry, then dismisses the dialog and shows an interstitial if
 * one has loaded. onCreate starts loading both native ads and the interstitial, and each fills its
 * own container or field whenever it arrives.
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
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the Runnable for the fetch thread. The responseText field carries the result from
 * that thread to the handler.
 */
public class KamonAccessMonthlyFragment extends Fragment implements Runnable {
    private OnFragmentInteractionListener mListener;
    private InterstitialAd interstitial;
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate before any list exists, so an ad that loads early or late still lands in
     * the same container. That container is moved into the list at row 5 or 21 each time the list
     * is rebuilt.
     */
    FrameLayout adContainer1;
    FrameLayout adContainer2;
    NativeAd nativeAd1;
    NativeAd nativeAd2;

    String responseText;
    /**
     * Built with the no-argument constructor, so it runs handleMessage on the looper of the thread
     * that creates the fragment, not on the fetch thread that sends the message. Any exception
     * while building the list is caught and printed, and the rest of this handler (dialog
     * dismissal, interstitial) is then skipped.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // doGet returns null on any failure. In that case the list is left as it is, but
                // the dialog is still dismissed and the interstitial still shown below.
                if(responseText!=null && responseText.length()!=0 && !responseText.equals("fail")) {
                    List<Map<String, Object>> rankList = parseJSON(responseText);
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(displayMetrics);
                    float scale = displayMetrics.density;
                    LinearLayout monthlyLinearLayout = getView().findViewById(R.id.monthlyLinearLayout);
                    // Clears the old rows so a second fetch does not append to the previous list.
                    // The ad containers are re-added below.
                    monthlyLinearLayout.removeAllViews();
                    if (rankList != null) {
                        // Two extra rows for the native ads at positions 5 and 21
                        int viewSize = rankList.size();
                        // Example: 25 entries give 27 rows, with ads at index 5 and 21. Only 4
                        // entries give 4 rows and no ad. 12 entries give 13 rows with one ad at
                        // index 5.
                        if (viewSize >= 20) {
                            viewSize = viewSize + 2;
                        } else if (viewSize >= 5) {
                            viewSize = viewSize + 1;
                        }
                        for (int index = 0; index < viewSize; index++) {
                            if (index == 5) {
                                // A view can have only one parent, and the container may still sit
                                // in a layout from an earlier build, so it is detached before
                                // addView.
                                ViewGroup parent =(ViewGroup) adContainer1.getParent();
                                if(parent!=null) {
                                    parent.removeView(adContainer1);
                                }
                                monthlyLinearLayout.addView(adContainer1);
                            } else if (index == 21){
                                ViewGroup parent =(ViewGroup) adContainer2.getParent();
                                if(parent!=null) {
                                    parent.removeView(adContainer2);
                                }
                                monthlyLinearLayout.addView(adContainer2);
                            } else {
                                // Maps the row index back to a list index by skipping the ad rows
                                // before it. For example, index 6 maps to 5 after one subtraction.
                                // Index 22 becomes 21 after the first subtraction, which is at
                                // least 20, so it ends as 20. Index 26 ends as 24.
                                int viewIndex = index;
                                if(viewIndex>5) {
                                    viewIndex = viewIndex - 1;
                                }
                                if(viewIndex>=20) {
                                    viewIndex = viewIndex - 1;
                                }
                                View view = inflater.inflate(R.layout.kamon_access_list, null);
                                TextView rankTextView = view.findViewById(R.id.rankTextView);
                                TextView nameTextView = view.findViewById(R.id.nameTextView);
                                ImageView imageView = view.findViewById(R.id.kamonImageView);
                                Map<String, Object> rank = rankList.get(viewIndex);
                                // parseJSON stores every field as a String, so toString here
                                // simply returns the text. A missing key would throw a
                                // NullPointerException, which the outer catch handles.
                                rankTextView.setText(rank.get("rank").toString());
                                nameTextView.setText(rank.get("kamonNameEng").toString());
                                try {
                                    // Loads the crest image named by kamonId from the server,
                                    // sized to 60 dp in pixels using the display density; for
                                    // example, a density of 3.0 gives 180 px. Any exception while
                                    // building the request is ignored, so the row still shows with
                                    // no image.
                                    Picasso.get().load("https://" + getText(R.string.serverUrl) + "/images/kamon/" + rank.get("kamonId").toString() + ".png").resize((int) (60 * scale), (int) (60 * scale)).centerInside().into(imageView);
                                } catch (Exception e) {
                                }
                                // Captured per row so the click opens the entry this row was built
                                // from, not the loop's last value.
                                final int position = viewIndex;
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Map<String, Object> item = rankList.get(position);
                                        String kamonName = item.get("kamonNameEng").toString();
                                        FragmentManager fragmentManager = getFragmentManager();
                                        if (fragmentManager != null) {
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("kamonNameEng", kamonName);
                                            KamonDetailFragment fragment = new KamonDetailFragment();
                                            fragment.setArguments(bundle);
                                            // Replaces whatever occupies R.id.fragment with the
                                            // detail screen, passing only the English name. Adding
                                            // to the back stack lets Back return to this ranking.
                                            fragmentTransaction.replace(R.id.fragment, fragment, "KamonDetailFragment");
                                            fragmentTransaction.addToBackStack(null);
                                            fragmentTransaction.commit();
                                        }
                                    }
                                });
                                monthlyLinearLayout.addView(view);
                            }
                        }
                    }
                }
                // The dialog is cancelable, so the user may already have closed it; isShowing
                // avoids dismissing it twice.
                if(progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Shows the interstitial only if it has finished loading by the time the list is
                // built. Otherwise the list appears with no interstitial on this fetch.
                if(interstitial!=null){
                    showInterstitial();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Both containers need an Activity context, so they are created here, before the ad
        // callbacks that add into them can fire.
        adContainer1 = new FrameLayout(getActivity());
        adContainer2 = new FrameLayout(getActivity());

        AdLoader adLoader = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/NATIVE_AD_UNIT_1")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        try{
                            // If this loader delivers another ad, the previous one is destroyed
                            // before the field is overwritten. That way only one ad per slot is
                            // held.
                            if (nativeAd1 != null) {
                                nativeAd1.destroy();
                            }
                            nativeAd1 = nativeAd;
                            LayoutInflater nativeAdInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            ViewGroup adView = (ViewGroup) nativeAdInflater.inflate(R.layout.native_ad_list, null);
                            displayNativeAd(nativeAd, (NativeAdView) adView);
                            if(adContainer1!=null) {
                                // If the list is already on screen, the container is already in it
                                // and the ad appears in place. Otherwise it is shown the next time
                                // the handler adds the container.
                                adContainer1.addView(adView);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        // Loads asynchronously; onNativeAdLoaded runs later and may come before or after the
        // ranking fetch completes.
        adLoader.loadAd(new AdRequest.Builder().build());

        AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/NATIVE_AD_UNIT_2")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        try{
                            if (nativeAd2 != null) {
                                nativeAd2.destroy();
                            }
                            nativeAd2 = nativeAd;
                            LayoutInflater nativeAdInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            ViewGroup adView2 = (ViewGroup) nativeAdInflater.inflate(R.layout.native_ad_list, null);
                            displayNativeAd(nativeAd, (NativeAdView) adView2);
                            if(adContainer2!=null) {
                                adContainer2.addView(adView2);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        adLoader2.loadAd(new AdRequest.Builder().build());

        // Started here so the interstitial has the whole time of the network fetch to load before
        // the handler checks for it.
        loadInterstitial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the share item appears.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.kamon_access_monthly, container, false);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Connecting");
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before the thread starts, so the handler's dismiss always has a
        // dialog to close. Each call to onCreateView, such as returning from the detail screen,
        // starts a new fetch.
        progressDialog.show();
        new Thread(this).start();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releases both native ads when the fragment leaves its activity. The containers
        // themselves are not cleared.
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
            // Skips analytics if the fragment is no longer attached, since getActivity would
            // return null.
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Uses the framework action bar; if the activity has none, the NullPointerException is
            // caught and printed.
            getActivity().getActionBar().setTitle("Monthly Access Ranking");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Add share button
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_share, menu);
        // Assumes the share item is the first entry of menu_share. Its icon is tinted black and
        // set to alpha 205 of 255, about 80 percent opacity.
        MenuItem menuItem = menu.getItem(0);
        Drawable shareButton = menuItem.getIcon();
        shareButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        shareButton.setAlpha(205);
        menuItem.setIcon(shareButton);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.menu_share) {
            try {
                // The same subject text plus a store link makes up the shared body.
                String description = "【Kamon】" + "Monthly Kamon access ranking" + " #kamon "
                        + " " + "https://play.google.com/store/apps/details?id=net.myojiyurai.myojiCrest";
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                builder.setChooserTitle("Share");
                builder.setSubject("【Kamon】" + "Monthly Kamon access ranking" + " #kamon ");
                builder.setText(description);
                builder.setType("text/plain");
                builder.startChooser(); //ここでList表示してくれる
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // Any other item falls through to the default handling, which returns false unless a
        // superclass handles it.
        return super.onOptionsItemSelected(item);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The dismiss callback clears the field, so each loaded interstitial is shown at most once. A
     * new one is requested only when loadInterstitial runs again, which in this fragment is from
     * onCreate.
     */
    public void loadInterstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitial = null;
            }
        };

        InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/INTERSTITIAL_AD_UNIT",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // Stores the ad for the handler to show. The full-screen callback is
                        // attached before any show call can reach it.
                        interstitial = interstitialAd;
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                });
    }

    public void showInterstitial(){
        if(interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    /**
     * Runs on the background thread. The response is written to the shared field before the
     * message is sent, so the handler reads the finished value.
     */
    public void run() {
        responseText = doGet();
        handler.sendEmptyMessage(0);
    }

    public String doGet() {
        String responseString;
        // Called off the main thread, so getText only reads a string resource; the host is taken
        // from R.string.serverUrl.
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/kamonAccessMonthlyEngJSON.htm";
        HttpClient client = HttpClients.createDefault();
        try {
            HttpGet request = new HttpGet(url);
            request.setHeader("ClientName", "myojiAndroid");
            HttpParams httpParams = new BasicHttpParams();
            // Allows 10 seconds to connect and 20 seconds of socket inactivity while reading, both
            // in milliseconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            request.setParams(httpParams);
            HttpResponse response = client.execute(request);
            // Any status other than 200 is turned into an exception, so it takes the same
            // null-returning path as a network error.
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("");
            } else {
                responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            responseString = null;
        } finally {
            // Runs on success and on failure, so the client is always released before the method
            // returns.
            HttpClientUtils.closeQuietly(client);
        }
        return responseString;
    }

    /**
     * Expects an object whose "list" array holds items with RANK, KAMONID and KAMONNAMEENG, each
     * read with getString. On a JSON error it returns whatever items were collected so far,
     * possibly none, and never null.
     */
    public List<Map<String, Object>> parseJSON(String strJSON) {
        List<Map<String, Object>> rankAll = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(strJSON);
            JSONArray jsonArray = json.getJSONArray("list");
            for(int index = 0; index < jsonArray.length(); ++index) {
                Map<String, Object> item = new HashMap<>();
                item.put("rank", jsonArray.getJSONObject(index).getString("RANK"));
                item.put("kamonId", jsonArray.getJSONObject(index).getString("KAMONID"));
                item.put("kamonNameEng", jsonArray.getJSONObject(index).getString("KAMONNAMEENG"));
                rankAll.add(item);
            }
        } catch (JSONException e){
        }
        return rankAll;
    }

    /**
     * Each asset view is found in native_ad_list and registered with the NativeAdView so the SDK
     * can track clicks on it. setNativeAd is called last, after all asset views are set.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);
        TextView headlineView = adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);
        TextView bodyView = adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);
        Button callToActionView = adView.findViewById(R.id.button);
        callToActionView.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToActionView);
        adView.setNativeAd(nativeAd);
    }
}
