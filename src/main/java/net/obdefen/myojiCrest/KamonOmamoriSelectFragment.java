/*
 * Shows one crest image, fetched by id from the server, above a field for a surname and a row of
 * eight charm templates read from the app's assets. Tapping a template opens a preview screen and
 * passes it three things: the crest id, the text typed so far and the template number from 1 to 8.
 * The history button opens a history screen instead. Both moves use replace with a back-stack
 * entry, so Back returns here. While this screen is in the foreground the host activity's
 * appsWebView is hidden, and onPause shows it again.
 */
package net.obdefen.myojiCrest;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class KamonOmamoriSelectFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private static final String ARG_KAMON_ID = "kamonId";
    /**
     * Defaults to "0" so the image URL always has an id segment; onCreate replaces it with the id
     * the caller put in the arguments.
     */
    private String kamonId = "0";
    private ProgressDialog progressDialog;
    String str;
    String yuraiStr;
    String selectId = "0";

    public KamonOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only the arguments bundle is read here; the value written in onSaveInstanceState is
            // not read back in this class.
            kamonId = getArguments().getString(ARG_KAMON_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the id only when it is non-null, under the same "kamonId" key the arguments use.
        if (kamonId != null) {
            outState.putString("kamonId", kamonId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.kamon_omamori_select, container, false);

        // ソフトキーボード制御
        EditText myojiKanjiEditText = view.findViewById(R.id.myojiKanjiEditText);
        // Acts only on the key-down of ENTER: it closes the soft keyboard, and returning true
        // stops the view from handling that key further. Every other key, and the key-up, returns
        // false and is handled normally.
        myojiKanjiEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // ソフトキーボード非表示
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            return true;
                    }
                }
                return false;
            }
        });

        ImageView kamonImageView = view.findViewById(R.id.kamonImageView);
        // Picasso loads the image in the background. For id "12" the URL ends in
        // /images/kamon/12.png under the host in R.string.serverUrl. The empty catch covers only
        // errors while building the request, and the view then stays blank.
        try {
            Picasso.get()
                    .load("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png")
                    .fit()
                    .centerInside()
                    .into(kamonImageView);
        } catch (Exception e) {
        }

        Button historyButton = view.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addToBackStack(null) lets Back undo the replace and return to this selection
                // screen.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment, new OmamoriHistoryFragment(), "OmamoriHistoryFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        LayoutInflater mInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = view.findViewById(R.id.linearLayout1);
        // Builds exactly eight entries. Each value of i from 1 to 8 is both the asset file number
        // and the omamoriId sent to the preview.
        for (int i = 1; i <= 8; i++) {
            View layout = mInflater.inflate(R.layout.kamon_omamori_select_list, null);
            ImageView omamoriImageView = layout.findViewById(R.id.omamoriImageView);
            try {
                // %02d pads with a zero, so i = 3 opens omamori/img_03.png.
                InputStream is = getResources().getAssets().open("omamori/img_" + String.format("%02d", i) + ".png");
                Bitmap originalImg = BitmapFactory.decodeStream(is);
                Bitmap imgBitmap = new SoftReference<Bitmap>(originalImg).get();
                omamoriImageView.setImageBitmap(imgBitmap);
                // The stream is closed only after a successful decode. If open or decode throws,
                // the empty catch leaves that entry with no image, but it is still added and can
                // still be tapped.
                is.close();
            } catch (Exception e) {
            }
            // Copies the loop counter into a final local so each listener keeps its own number;
            // the third entry always sends 3.
            final int position = i;
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ソフトキーボード非表示
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Looks up the field at click time through getView(), so the preview gets the
                    // text as it is at the moment of the tap, including an empty string.
                    EditText myojiKanjiEditText = getView().findViewById(R.id.myojiKanjiEditText);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("kamonId", kamonId);
                    bundle.putString("myojiKanji", myojiKanjiEditText.getText().toString());
                    bundle.putInt("omamoriId", position);
                    KamonOmamoriPreviewFragment kamonOmamoriPreviewFragment = new KamonOmamoriPreviewFragment();
                    kamonOmamoriPreviewFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, kamonOmamoriPreviewFragment, "KamonOmamoriPreviewFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            linearLayout.addView(layout);
        }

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
            // Reports the class's simple name as both the screen name and the class override. A
            // failure is printed and does not stop onStart.
            FirebaseAnalytics.getInstance(getActivity())
                    .setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // WebView非表示
            WebView webView = getActivity().findViewById(R.id.appsWebView);
            webView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // WebView表示
            WebView webView = getActivity().findViewById(R.id.appsWebView);
            webView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            //ActionBarにアクションバーにタイトル文字を設定
            getActivity().getActionBar().setTitle("Kamon charm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback type of the mListener field; this class declares it but never calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
