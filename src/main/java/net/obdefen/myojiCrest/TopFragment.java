/*
 * Runs the app's top search screen: a keyword field and a genre spinner feed a search-result
 * fragment, six image buttons open other fragments or an external page, and each start fetches
 * server pages to fill two marquee messages, six badges, a one-time popup and a randomly chosen
 * banner. onStart launches three independent background tasks on the thread-pool executor:
 * content, popup and banner. They finish in any order, and each applies its results to views in
 * onPostExecute on the main thread. Fetched texts and links are kept in fields that click
 * listeners read later, so a tap uses whatever the most recent fetch stored. Network and parse
 * failures are swallowed, which leaves earlier field values and view states in place.
 */
package net.obdefen.myojiCrest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fragment for Search.<br>
 * download and display string array from internet on specific timing.<br>
 * display Popup Advertisement if necessary.<br>
 *
 */
public class TopFragment extends TemplateFragment {

    /**
     * Host callback reference, set to null in onDetach so the fragment holds no listener after it
     * leaves its activity.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Texts and links filled by the onStart content fetch from div elements with matching ids.
     * They start as empty strings, which onPostExecute treats as "hide this marquee". Only ids
     * found in the page are assigned, so a failed or partial fetch leaves each field at its
     * previous value.
     */
    String message = "";
    String url     = "";
    String message2 = "";
    String url2     = "";
    /**
     * Badge codes for the six image buttons, one per signImageView. "1", "2" and "3" select the
     * new, update and recommend drawables, and any other text leaves that badge as it was.
     */
    String sign01   = "";
    String sign02   = "";
    String sign03   = "";
    String sign04   = "";
    String sign05   = "";
    String sign06   = "";

    /**
     * Spinner entries in display order. The selected position, not the label, is sent to the
     * search result as the genre, so reordering or inserting entries changes the index that a
     * given label sends.
     */
    private String[] genres = {
            "Kamon Type"
            , "Plants"
            , "Animals"
            , "Nature"
            , "Buildings"
            , "Furniture & Tools"
            , "Letters"
            , "Patterns"
    };


    /**
     * Popup data parsed in getPopup's onPostExecute. popupImageUrl is read when the popup is
     * built, and popupLinkUrl when its image is tapped.
     */
    String popupId       = "";
    String popupImageUrl = "";
    String popupLinkUrl  = "";


    /**
     * Index of the banner chosen by the last banner fetch. It is overwritten by each fetch that
     * yields at least one banner with an image.
     */
    int rand = 0;

    private SerializableCookieStore store = new SerializableCookieStore();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    /**
     * Inflates the top layout and wires every input. No data is fetched here; onStart does that
     * each time the fragment starts, which may be several times for one view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // call onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        setHasOptionsMenu(true);

		/* set Layout */
        View view = inflater.inflate(R.layout.top, container, false);


		/* set Spinner */
        Spinner spinner = view.findViewById(R.id.spinner);
        // The adapter shows genres in array order, so spinner position 0 is the first entry and
        // position 7 the last.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genres);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        /* set SearchButton onClickListener */
        Button button = view.findViewById(R.id.searchButton);
        // searchListener is a field initialized when the fragment is constructed, so it already
        // exists when this listener is attached.
        button.setOnClickListener(searchListener);

        /* set EditText onKeyListener */
        EditText editText = view.findViewById(R.id.keywordEditText);
        // set Software Keyboard Enter Button
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter event is consumed: the keyboard is hidden and true stops
                // further handling of that event. Key-up events and other keys return false and
                // reach the EditText normally. Enter does not start a search; only the search
                // button does.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // hide Software Keyboard
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });


        // Each of the six image buttons first hides the soft keyboard, then navigates. The
        // fragment buttons replace the content of R.id.fragment and add the transaction to the
        // back stack, so Back returns to this screen.
        ImageButton imageButton01 = view.findViewById(R.id.imageButton01);
        imageButton01.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide Software Keyboard
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // The dialog item index maps to a ranking: 0 is Daily and 1 is Monthly. Any other
                // index commits nothing, and the transaction begun inside the item handler is left
                // uncommitted.
                final CharSequence[] items = { "Daily", "Monthly" };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Access Ranking")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                                // CASE Daily Access Ranking
                                if (which == 0) {

                                    Fragment fragment = new KamonAccessDailyFragment();
                                    fragmentTransaction.replace(R.id.fragment, fragment, "KamonAccessDailyFragment");
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();

                                // CASE Monthly Access Ranking
                                } else if (which == 1) {

                                    Fragment fragment = new KamonAccessMonthlyFragment();
                                    fragmentTransaction.replace(R.id.fragment, fragment, "KamonAccessMonthlyFragment");
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();

                                }

                            }
                        })
                        .setCancelable(true);
                builder.create().show();

            }
        });


        ImageButton imageButton02 = view.findViewById(R.id.imageButton02);
        imageButton02.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide Software Keyboard
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                Fragment fragment = new FamousKamonFragment();
                fragmentTransaction.replace(R.id.fragment, fragment, "FamousKamonFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });



        ImageButton imageButton03 = view.findViewById(R.id.imageButton03);
        imageButton03.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide Software Keyboard
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                Fragment fragment = new KamonBasicKnowledgeFragment();
                fragmentTransaction.replace(R.id.fragment, fragment, "KamonBasicKnowledgeFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });



        ImageButton imageButton04 = view.findViewById(R.id.imageButton04);
        imageButton04.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide Software Keyboard
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Opens the external page in whichever app handles ACTION_VIEW. NEW_TASK together
                // with MULTIPLE_TASK launches it as a separate task rather than on this activity's
                // stack.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://family-portal.example/familyTree/applicationManageVer2/en/"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
        });


        ImageButton imageButton05 = view.findViewById(R.id.imageButton05);
        imageButton05.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide Software Keyboard
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                Fragment fragment = new JoinPremiumFragment();
                fragmentTransaction.replace(R.id.fragment, fragment, "JoinPremiumFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });


        ImageButton imageButton06 = view.findViewById(R.id.imageButton06);
        imageButton06.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide Software Keyboard
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                Fragment fragment = new PreferenceFragment();
                fragmentTransaction.replace(R.id.fragment, fragment, "PreferenceFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });


        return view;

    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Runs on every start, so coming back to this screen re-fetches the content, popup and banner
     * pages and re-applies them to the views.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The outer try only guards launching the tasks and the analytics call. Failures inside
        // the background work are handled by each task's own catch blocks.
        try {

            // get HTML from server
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {

                    // A fresh client is created for each fetch and closed in finally, whether the
                    // request succeeds or throws.
                    HttpClient httpClient = HttpClients.createDefault();
                    try {
                        // Sent as a POST with no body. Unlike the popup and banner fetches, the
                        // status code is not checked, so any response body is parsed and its
                        // matching divs still assign fields.
                        HttpRequestBase httpRequestBase = new HttpPost("https://www.app-studio.example/android/myojiCrest.html");
                        HttpResponse httpResponse = httpClient.execute(httpRequestBase);
                        String result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");

                        Document document = Jsoup.parse(result);

                        // Every div is visited and matched by exact id. Divs with other ids are
                        // ignored, and when an id appears twice the later div's text wins.
                        Elements elements = document.select("div");

                        if (elements.size() != 0) {
                            for (Element element : elements) {
                                if (element.id().equals("message")) {
                                    // Converts CRLF pairs to LF before the text reaches the
                                    // marquee.
                                    message = element.text().replace("\r\n", "\n");
                                } else if (element.id().equals("url")) {
                                    url = element.text();
                                } else if (element.id().equals("message2")) {
                                    message2 = element.text().replace("\r\n", "\n");
                                } else if (element.id().equals("url2")) {
                                    url2 = element.text();
                                } else if (element.id().equals("sign01")) {
                                    sign01 = element.text();
                                } else if (element.id().equals("sign02")) {
                                    sign02 = element.text();
                                } else if (element.id().equals("sign03")) {
                                    sign03 = element.text();
                                } else if (element.id().equals("sign04")) {
                                    sign04 = element.text();
                                } else if (element.id().equals("sign05")) {
                                    sign05 = element.text();
                                } else if (element.id().equals("sign06")) {
                                    sign06 = element.text();
                                }
                            }
                        }

                    } catch (Exception e) {
                    } finally {
                        HttpClientUtils.closeQuietly(httpClient);
                    }

                    return null;

                }

                @Override
                protected void onPostExecute(Void result) {
                    try {

                        // check if this Fragment has been removed from a host Activity
                        if (isAdded() == false) {
                            return;
                        }

                        // An empty message hides the marquee. Otherwise the view becomes a
                        // single-line scrolling marquee that opens url on tap. The same variable
                        // is then reused for the second message view.
                        TextViewMarquee textViewMarquee = getView().findViewById(R.id.infoTextView);
                        if (message == null || message.length() == 0) {
                            textViewMarquee.setVisibility(View.GONE);
                        } else {
                            textViewMarquee.setSingleLine();
                            textViewMarquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            textViewMarquee.setVisibility(View.VISIBLE);
                            textViewMarquee.setText(message);
                            // Color.argb(170, 255, 255, 255) is white at alpha 170 of 255, about
                            // 67% opaque, so the content behind the text stays partly visible.
                            textViewMarquee.setBackgroundColor(Color.argb(170, 255, 255, 255));
                            textViewMarquee.setClickable(true);
                            textViewMarquee.setOnClickListener(messageTextViewListener);
                        }

                        // Second marquee, handled the same way but driven by message2 and opening
                        // url2 through its own listener.
                        textViewMarquee = getView().findViewById(R.id.info2TextView);
                        if (message2 == null || message2.length() == 0) {
                            textViewMarquee.setVisibility(View.GONE);
                        } else {
                            textViewMarquee.setSingleLine();
                            textViewMarquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            textViewMarquee.setVisibility(View.VISIBLE);
                            textViewMarquee.setText(message2);
                            textViewMarquee.setBackgroundColor(Color.argb(170, 255, 255, 255));
                            textViewMarquee.setClickable(true);
                            textViewMarquee.setOnClickListener(message2TextViewListener);
                        }

                        // Each badge changes only for "1", "2" or "3". The empty null branch and
                        // any unmatched value change nothing, so a badge made visible earlier on
                        // the same view stays visible if its code later becomes something else.
                        if (sign01 == null) {
                        } else if (sign01.equals("1") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView01)).setImageResource(R.drawable.new_sign);
                            getView().findViewById(R.id.signImageView01).setVisibility(View.VISIBLE);
                        } else if (sign01.equals("2") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView01)).setImageResource(R.drawable.update_sign);
                            getView().findViewById(R.id.signImageView01).setVisibility(View.VISIBLE);
                        } else if (sign01.equals("3") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView01)).setImageResource(R.drawable.recommend_sign);
                            getView().findViewById(R.id.signImageView01).setVisibility(View.VISIBLE);
                        }

                        if (sign02 == null) {
                        } else if (sign02.equals("1") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView02)).setImageResource(R.drawable.new_sign);
                            getView().findViewById(R.id.signImageView02).setVisibility(View.VISIBLE);
                        } else if (sign02.equals("2") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView02)).setImageResource(R.drawable.update_sign);
                            getView().findViewById(R.id.signImageView02).setVisibility(View.VISIBLE);
                        } else if (sign02.equals("3") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView02)).setImageResource(R.drawable.recommend_sign);
                            getView().findViewById(R.id.signImageView02).setVisibility(View.VISIBLE);
                        }

                        if (sign03 == null) {
                        } else if (sign03.equals("1") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView03)).setImageResource(R.drawable.new_sign);
                            getView().findViewById(R.id.signImageView03).setVisibility(View.VISIBLE);
                        } else if (sign03.equals("2") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView03)).setImageResource(R.drawable.update_sign);
                            getView().findViewById(R.id.signImageView03).setVisibility(View.VISIBLE);
                        } else if (sign03.equals("3") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView03)).setImageResource(R.drawable.recommend_sign);
                            getView().findViewById(R.id.signImageView03).setVisibility(View.VISIBLE);
                        }

                        if (sign04 == null) {
                        } else if (sign04.equals("1") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView04)).setImageResource(R.drawable.new_sign);
                            getView().findViewById(R.id.signImageView04).setVisibility(View.VISIBLE);
                        } else if (sign04.equals("2") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView04)).setImageResource(R.drawable.update_sign);
                            getView().findViewById(R.id.signImageView04).setVisibility(View.VISIBLE);
                        } else if (sign04.equals("3") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView04)).setImageResource(R.drawable.recommend_sign);
                            getView().findViewById(R.id.signImageView04).setVisibility(View.VISIBLE);
                        }

                        if (sign05 == null) {
                        } else if (sign05.equals("1") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView05)).setImageResource(R.drawable.new_sign);
                            getView().findViewById(R.id.signImageView05).setVisibility(View.VISIBLE);
                        } else if (sign05.equals("2") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView05)).setImageResource(R.drawable.update_sign);
                            getView().findViewById(R.id.signImageView05).setVisibility(View.VISIBLE);
                        } else if (sign05.equals("3") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView05)).setImageResource(R.drawable.recommend_sign);
                            getView().findViewById(R.id.signImageView05).setVisibility(View.VISIBLE);
                        }

                        if (sign06 == null) {
                        } else if (sign06.equals("1") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView06)).setImageResource(R.drawable.new_sign);
                            getView().findViewById(R.id.signImageView06).setVisibility(View.VISIBLE);
                        } else if (sign06.equals("2") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView06)).setImageResource(R.drawable.update_sign);
                            getView().findViewById(R.id.signImageView06).setVisibility(View.VISIBLE);
                        } else if (sign06.equals("3") == true) {
                            ((ImageView) getView().findViewById(R.id.signImageView06)).setImageResource(R.drawable.recommend_sign);
                            getView().findViewById(R.id.signImageView06).setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            // getPopup and getButtonLink start their own background tasks at once, in parallel
            // with the content fetch above, so the three pages may arrive in any order.
            getPopup();

            getButtonLink();

            // FirebaseAnalytics
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Records this screen under the class's simple name, for both screen name and class,
            // on every start.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If the activity has no framework action bar, getActionBar() returns null. The
            // exception this causes is caught and printed, and the title stays unchanged.
            getActivity().getActionBar().setTitle("Kamon");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    // display Popup Advertisement if necessary
    void getPopup() {

        // The page body is fetched in the background and kept in the task's result field. Parsing,
        // the preference check and building the popup all happen in onPostExecute on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {

            String result;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                HttpClient httpClient = HttpClients.createDefault();
                try {

                    HttpGet httpGet = new HttpGet("https://www.app-studio.example/popup/myojiCrestAndroid.html");

                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        // A non-200 status jumps to the catch, leaving result null, which
                        // onPostExecute treats as nothing to show.
                        throw new Exception("");
                    }

                    result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");

                } catch (Exception e) {
                } finally {
                    HttpClientUtils.closeQuietly(httpClient);
                }

                return null;

            }

            @Override
            protected void onPostExecute(Void param) {

                // show becomes true only when the served popupId differs from the id last stored
                // in preferences.
                boolean show = false;
                try {
                    // check if this Fragment has been removed from a host Activity
                    if (isAdded() == false) {
                        return;
                    }

                    if (result == null || result.length() == 0) {
                        return;
                    }

                    // Preferences are opened under the name held in the prefs_name string
                    // resource, so other code using that resource shares the lastPopupId entry.
                    SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                    Document document = Jsoup.parse(result);

                    Elements elements = document.select("div");

                    if (elements.size() != 0) {
                        for (Element element : elements) {
                            if (element.id().equals("popupId")) {

                                popupId = element.text();
                                // Example: with "A" stored and the page sending "A", nothing
                                // shows. If the page sends "B", the popup shows once and "B" is
                                // stored, so the next start shows nothing again.
                                if (!pref.getString("lastPopupId", "").equals(popupId)) {

                                    // Popup has not already shown
                                    show = true;

                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("lastPopupId", popupId);
                                    // commit writes synchronously, before the popup view is built,
                                    // so each new id gets exactly one display attempt, even if
                                    // building the popup then throws.
                                    editor.commit();
                                }

                            } else if (element.id().equals("popupImageUrl")) {
                                popupImageUrl = element.text();
                            } else if (element.id().equals("popupLinkUrl")) {
                                popupLinkUrl = element.text();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (show) {
                    try {
                        // put Popup image over the fragment
                        final FrameLayout topFrameLayout = getActivity().findViewById(R.id.topFrameLayout);
                        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        final FrameLayout newview = (FrameLayout) layoutInflater.inflate(R.layout.popup, null);

                        topFrameLayout.addView(newview);

                        ImageButton imageButton;
                        imageButton = newview.findViewById(R.id.popupImageButton);
                        // The image is requested after the popup is attached. Until it arrives, or
                        // if it fails, the button has no downloaded bitmap. popupImageUrl is
                        // already settled for this run because the parse loop finished above.
                        getImageAsync(popupImageUrl, imageButton);

                        // with Fade-in Animation
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        // Fades the popup from fully transparent to opaque over 300 ms.
                        anim.setDuration(300);
                        newview.startAnimation(anim);

                        topFrameLayout.invalidate();

                        // close Popup
                        imageButton = newview.findViewById(R.id.popupCloseImageButton);
                        // Closing removes only this popup instance. A popup for a newer id on a
                        // later start adds a new view.
                        imageButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                topFrameLayout.removeView(newview);
                            }
                        });

                        imageButton = newview.findViewById(R.id.popupImageButton);
                        imageButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With no link the image tap does nothing. The link is read at tap
                                // time, so a later fetch that changes popupLinkUrl changes the
                                // target.
                                if (popupLinkUrl != null && popupLinkUrl.length() != 0) {
                                    Uri uri = Uri.parse(popupLinkUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }



    // fill imageButton with downloaded Image
    public void getImageAsync(String imageUrl, final ImageButton imageButton) {

        // Downloads and decodes the image off the main thread. Any failure, such as an invalid
        // URL, a network error or undecodable data, yields a null bitmap.
        new AsyncTask<String, Integer, Bitmap>() {

            String result;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {

                try {

                    // try-with-resources closes the stream even when decoding throws. imageUrl
                    // comes from the method parameter, and the task's params array is not read.
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        return BitmapFactory.decodeStream(in);
                    }


                } catch (Exception e) {
                }

                return null;

            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                try {
                    // check if this Fragment has been removed from a host Activity
                    if (isAdded() == false) {
                        return;
                    }

                    // A null bitmap clears the button's image, yet the button is still made
                    // visible.
                    imageButton.setImageBitmap(bitmap);

                    imageButton.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

    }



    // open search result for entered keyword and selected genre
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The keyword text is passed through StringUtil.trimUni. An empty result is still sent
            // on, so the result fragment receives whatever remains.
            String keyword = StringUtil.trimUni(((EditText) getView().findViewById(R.id.keywordEditText)).getText().toString());
            Spinner spinner = getView().findViewById(R.id.spinner);

            // hide Software Keyboard
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putString("keyword", keyword);
            // Genre is the spinner position as a decimal string. Selecting "Animals" gives
            // position 2, so the value is "2".
            bundle.putString("genre", Integer.toString(spinner.getSelectedItemPosition()));

            Fragment fragment = new KamonSearchResultFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment, fragment, "KamonSearchResultFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    /**
     * Tapping the first marquee logs a SELECT_CONTENT event with item id "Message" and opens url
     * in a new task. With an empty url the tap does nothing. url is read at tap time, so a later
     * fetch that changes it also changes the target.
     */
    View.OnClickListener messageTextViewListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (url != null && url.length() != 0) {

                // FirebaseAnalytics
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }

        }

    };

    /**
     * Same as the first marquee listener, but logs item id "Message2" and opens url2.
     */
    View.OnClickListener message2TextViewListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (url2 != null && url2.length() != 0) {

                // FirebaseAnalytics
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }

        }

    };


    // get banner links from app Server
    void getButtonLink (){

        // The banner fields belong to this task instance, so each fetch starts with all nine null,
        // and a failed fetch leaves nothing to build banners from.
        new AsyncTask<Void, Void, Void>() {

            String result;

            String bannerTop1image;
            String bannerTop1analytics;
            String bannerTop1url;
            String bannerTop2image;
            String bannerTop2analytics;
            String bannerTop2url;
            String bannerTop3image;
            String bannerTop3analytics;
            String bannerTop3url;


            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                HttpClient httpClient = HttpClients.createDefault();
                try {

                    HttpGet      httpGet = new HttpGet("https://www.app-studio.example/android/myojiCrest/bannerLink.html");

                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // A non-200 status skips parsing, so every banner field stays null and
                    // onPostExecute returns early.
                    if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new Exception("");
                    }

                    result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");

                    Document document = Jsoup.parse(result);

                    Elements elements = document.select("div");

                    if (elements.size() != 0) {
                        for (Element element : elements) {
                            // These ifs are independent rather than chained, so each element is
                            // tested against all nine ids. When an id repeats, the later div's
                            // text wins.
                            if (element.id().equals("bannerTop1image"))       {bannerTop1image      = element.text();}
                            if (element.id().equals("bannerTop1analytics"))   {bannerTop1analytics  = element.text();}
                            if (element.id().equals("bannerTop1url"))         {bannerTop1url        = element.text();}
                            if (element.id().equals("bannerTop2image"))       {bannerTop2image      = element.text();}
                            if (element.id().equals("bannerTop2analytics"))   {bannerTop2analytics  = element.text();}
                            if (element.id().equals("bannerTop2url"))         {bannerTop2url        = element.text();}
                            if (element.id().equals("bannerTop3image"))       {bannerTop3image      = element.text();}
                            if (element.id().equals("bannerTop3analytics"))   {bannerTop3analytics  = element.text();}
                            if (element.id().equals("bannerTop3url"))         {bannerTop3url        = element.text();}
                        }
                    }

                } catch (Exception e) {
                } finally {
                    HttpClientUtils.closeQuietly(httpClient);
                }

                return null;

            }

            @Override
            protected void onPostExecute(Void param) {

                try {

                    // set random Image on ImageButton
                    final List< Map<String, String> > bannerList = new ArrayList< Map<String, String> >();
                    Map<String, String> bannerData;

                    // A banner is listed only when its image is non-empty; its url and analytics
                    // may be null. Slots are appended in order 1, 2, 3, so skipping slot 2 makes
                    // slot 3 index 1.
                    if (bannerTop1image != null && bannerTop1image.length() != 0) {
                        bannerData = new HashMap<String, String>();
                        bannerData.put("image"    , bannerTop1image);
                        bannerData.put("url"      , bannerTop1url);
                        bannerData.put("analytics", bannerTop1analytics);
                        bannerList.add(bannerData);
                    }
                    if (bannerTop2image != null && bannerTop2image.length() != 0) {
                        bannerData = new HashMap<String, String>();
                        bannerData.put("image"    , bannerTop2image);
                        bannerData.put("url"      , bannerTop2url);
                        bannerData.put("analytics", bannerTop2analytics);
                        bannerList.add(bannerData);
                    }
                    if (bannerTop3image != null && bannerTop3image.length() != 0) {
                        bannerData = new HashMap<String, String>();
                        bannerData.put("image"    , bannerTop3image);
                        bannerData.put("url"      , bannerTop3url);
                        bannerData.put("analytics", bannerTop3analytics);
                        bannerList.add(bannerData);
                    }
                    // With no banner that has an image, the button keeps its layout visibility and
                    // any listener set by an earlier start.
                    if (bannerList.isEmpty()) {
                        return;
                    }
                    // Picks a uniform index in [0, size - 1]: with three banners and Math.random()
                    // returning 0.7, (int)(0.7 * 3) = 2, so the third banner is shown. The click
                    // listener below keeps this choice, so a later start cannot change what it opens.
                    rand = (int)(Math.random() * bannerList.size());
                    final int chosen = rand;

                    // Any exception from here on, such as a missing view, is caught below and
                    // printed, leaving the button as it was.
                    ImageButton imageButton = getView().findViewById(R.id.bannerButton);
                    // The button is shown before its image arrives. Its bitmap is filled in later
                    // by getImageAsyncBanner.
                    imageButton.setVisibility(View.VISIBLE);

                    if (bannerList.get(rand).get("image") != null && bannerList.get(rand).get("image").length() != 0)
                        getImageAsyncBanner(bannerList.get(rand).get("image"), imageButton);

                    // The click listener is attached only when the chosen banner has a url.
                    // Without one, a listener of an earlier start is removed and a tap does nothing.
                    if (bannerList.get(rand).get("url") != null && bannerList.get(rand).get("url").length() != 0) {
                        imageButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Bundle for Analytics
                                if (bannerList.get(chosen).get("analytics") != null && bannerList.get(chosen).get("analytics").length() != 0) {
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bannerList.get(chosen).get("analytics"));
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerTop");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                }

                                // Unlike the marquee links, no task flags are set, so the viewer
                                // opens with the default launch behaviour.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerList.get(chosen).get("url")));
                                startActivity(intent);
                            }
                        });
                    } else {
                        imageButton.setOnClickListener(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // fill imageButton with downloaded Image
    public void getImageAsyncBanner(String imageUrl, final ImageButton imageButton) {
        // Performs the same download and decode as getImageAsync, returning null on any failure.
        // Its onPostExecute sets the bitmap without an isAdded check.
        new AsyncTask<String, Integer, Bitmap>() {

            String result;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {

                try {

                    try (InputStream in = new URL(imageUrl).openStream()) {
                        return BitmapFactory.decodeStream(in);
                    }


                } catch (Exception e) {
                }

                return null;

            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {

                try {
                    // A null bitmap from a failed download clears the banner image, while the
                    // button stays visible.
                    imageButton.setImageBitmap(bitmap);

                    imageButton.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

    }


    /**
     * Callback contract for a host to receive a Uri from this fragment. mListener holds such a
     * reference until onDetach clears it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
