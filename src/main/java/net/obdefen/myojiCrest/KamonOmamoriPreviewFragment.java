/*
 * Previews a charm and sells its creation as an in-app product before handing over to the creation
 * screen. onCreateView fills the preview from a bundled asset, the crest URL through Picasso, and
 * the name in the brush font. The Create button confirms the price, checks the external-storage
 * write permission, and starts the purchase flow only when it is held. UpdateListener consumes
 * each SKU_OMAMORI purchase. A consume result of 0 shows a dialog whose OK button, through
 * CompletedListener, replaces this screen with KamonOmamoriCreatedFragment.
 */
package net.obdefen.myojiCrest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

public class KamonOmamoriPreviewFragment extends Fragment {
    /**
     * These must match the keys KamonOmamoriCreatedFragment reads in onCreate.
     */
    private static final String ARG_KAMON_ID = "kamonId";
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_OMAMORI_ID = "omamoriId";
    private String kamonId = "0";
    private String myojiKanji = "";
    private int omamoriId;
    private ProgressDialog progressDialog;
    private OnFragmentInteractionListener mListener;
    /**
     * Created in onCreate and released in onDestroy. Its purchase and consume events arrive at
     * mUpdateListener.
     */
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    Typeface tKaisho;
    boolean isBillingManagerActive = false;

    public KamonOmamoriPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kamonId = getArguments().getString(ARG_KAMON_ID);
            myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
            omamoriId = getArguments().getInt(ARG_OMAMORI_ID);
        }
        mUpdateListener = new UpdateListener();
        // Built with getActivity(), so this must run while the fragment is attached.
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);

        tKaisho = Typeface.createFromAsset(
                getActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // 画面部品interface
        View view = inflater.inflate(R.layout.kamon_omamori_preview, container, false);

        // お守り表示
        ImageView imageViewOmamori = view.findViewById(R.id.omamoriImageView);
        try {
            AssetManager as = getResources().getAssets();
            // The _preview variant of the asset the creation screen draws. Any failure is
            // swallowed and leaves the image view empty.
            InputStream is = as.open("omamori/" + "img_" + String.format("%02d", omamoriId) + "_preview.png");
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            final SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
            imageViewOmamori.setImageBitmap(softRef.get());
            is.close();
        } catch (Exception e) {}
        // 家紋表示
        ImageView imageViewKamon = view.findViewById(R.id.kamonImageView);
        try {
            // Picasso loads asynchronously. fit() waits for the view to be laid out to learn its
            // size, and centerInside keeps the crest's aspect ratio.
            Picasso.get().load("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png").fit().centerInside().into(imageViewKamon);
        } catch (Exception e) {}
        // 名字表示
        FontFitTextView myojiPreview = view.findViewById(R.id.myojiTextView);
        // Uses the same brush typeface the creation screen paints the name with.
        myojiPreview.setTypeface(tKaisho);
        myojiPreview.setText(myojiKanji);
        // 作成ボタン
        ImageButton btnCreate = view.findViewById(R.id.omamoriImageButton);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 作成ボタン
                new AlertDialog.Builder(getActivity())
                        .setTitle("Kamon charm")
                        .setMessage("Create a charm(2.99 USD)")
                        .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked on every confirmation. If the permission is held, the
                                // purchase starts at once. If a rationale should be shown, the
                                // dialog offers the app's settings page. Otherwise the system
                                // request is made with REQUEST_CODE, and no purchase starts on
                                // this tap.
                                int permissionCheck = ActivityCompat.checkSelfPermission(
                                        getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("Information")
                                                .setMessage("Please permit storage access.")
                                                .setNegativeButton("Cancel", null)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent();
                                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        // The package: scheme URI opens the settings details
                                                        // page for this app.
                                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                                        startActivity(intent);
                                                    }
                                                })
                                                .show();
                                    } else {
                                        final String[] PERMISSIONS_STORAGE = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        // Calls the fragment's requestPermissions, so the result
                                        // is delivered to this fragment rather than to the
                                        // activity.
                                        requestPermissions(PERMISSIONS_STORAGE, REQUEST_CODE);
                                    }
                                } else {
                                    // SKU_OMAMORI is the product id, and it is bought as a
                                    // one-time in-app item.
                                    mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });

        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // ActionBarのタイトルの表示変更
            getActivity().getActionBar().setTitle("Kamon charm preview");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 処理を終了
    @Override
    public void onDestroy() {
        // Release the billing manager
        if (mBillingManager != null) {
            // Counterpart of the construction in onCreate. It is skipped when construction never
            // happened.
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    public class CompletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the neutral OK button proceeds. The dialog is not cancelable, so that button is
            // its only way out.
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // フラグメント生成
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Bundle args = new Bundle();
                args.putString(ARG_KAMON_ID, kamonId);
                args.putString(ARG_MYOJI_KANJI, myojiKanji);
                args.putInt(ARG_OMAMORI_ID, omamoriId);
                // This key must match ARG_PRODUCT_ID in KamonOmamoriCreatedFragment. It becomes the
                // productId stored in the history.
                args.putString("productId", SKU_OMAMORI);
                KamonOmamoriCreatedFragment fragment = new KamonOmamoriCreatedFragment();
                fragment.setArguments(args);
                // The back-stack entry lets Back return to this preview from the created charm.
                transaction.replace(R.id.fragment, fragment);

                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    /**
     * Listener for billing setup, purchase and consume events
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Every reported purchase is scanned. Items with other SKUs are left untouched, while
            // SKU_OMAMORI is consumed so that the same item can be bought again.
            for (Purchase purchase : purchases) {
                switch (purchase.getSku()) {
                    case SKU_OMAMORI:
                        // 消費
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // イベント通知ダイアログ (0: OK)
            if (result == 0) {
                KamonOmamoriPreviewFragment.CompletedListener cl = new KamonOmamoriPreviewFragment.CompletedListener();
                // The builder chain ends with show(), and setCanceledOnTouchOutside is applied to
                // the dialog it returns.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Purchase")
                        .setMessage("Purchase process is finished.")
                        .setNeutralButton("OK", cl)
                        .setCancelable(false)
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        }
    };

    // アイテムが購入可能か調べるときに使用するユニークID
    final static String SKU_OMAMORI = "26210"; // お守りSKUID
    // パーミッションリクエストのid
    static final int REQUEST_CODE = 1;
    static final int RC_REQUEST = 10001; // 任意の整数
}
