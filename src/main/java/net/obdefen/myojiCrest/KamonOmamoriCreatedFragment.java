/*
 * Draws a charm image from three layers and stores it as a JPEG plus a history row. onCreate shows
 * a spinner and starts run() on a plain thread, and run() always ends by posting message 0. The
 * handler then adds a DrawingView and starts a pooled AsyncTask, whose onPostExecute reveals the
 * view and calls saveImage. Two flags tie these asynchronous steps to the lifecycle.
 * omamoriCreated is carried through the saved state so that a recreated screen does not save the
 * image again. createPending defers the whole path to onStart when a step finds no fragment view.
 */
package net.obdefen.myojiCrest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders a kamon charm and saves it as a JPEG. run() downloads the crest off the main thread, and
 * the handler then builds a DrawingView. After a 3-second wait the view is shown, saved, and a
 * history row is recorded; a charm that is already saved is only shown.
 */
public class KamonOmamoriCreatedFragment extends Fragment implements Runnable{
    /**
     * Return codes of sdcardWriteReady. saveImage compares against them to choose between the
     * external kamon folder and the app-private files directory.
     */
    private static final int SAVE_TO_SD = 0; // SDカードに保存
    private static final int SAVE_TO_LOCAL = 1; // 内部ストレージに保存
    private OnFragmentInteractionListener mListener;
    /**
     * These argument keys must match the strings the preview fragment writes into its bundle. A
     * renamed key on either side leaves the value at null or, for omamoriId, at 0.
     */
    private static final String ARG_KAMON_ID = "kamonId";
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_OMAMORI_ID = "omamoriId";
    private static final String ARG_PRODUCT_ID = "productId";
    /**
     * These defaults only hold when no arguments bundle is set. With a bundle, a missing string
     * key makes the field null, and myojiKanji must be non-null by the time onDraw calls length()
     * on it.
     */
    private String kamonId = "0";
    private String myojiKanji = "";
    /**
     * Picks the asset omamori/img_NN.png, with the number zero-padded to two digits. For example,
     * 7 gives img_07.png and 123 gives img_123.png.
     */
    private int omamoriId;
    private String productId = "";
    private ProgressDialog progressDialog;
    private boolean omamoriCreated = false;
    /**
     * Set when the handler or the post-wait step finds no fragment view. onStart clears it and
     * resends message 0, so the whole creation path runs again, including a fresh 3-second wait.
     */
    private boolean createPending = false;
    Typeface tKaisho;
    SqliteUserData sqliteUserData;
    /**
     * Copy of the view's drawing cache made in saveImage. The same bitmap is compressed twice:
     * once into private storage for the history row, and once as the output file.
     */
    Bitmap bmp;
    /**
     * Holds a full path in the external branch and a bare file name in the private branch. It is
     * assigned only after the output stream has been closed.
     */
    String imgFileName;
    /**
     * Replaced on each handler message. saveImage captures whichever view this field holds last.
     */
    View drawingView;
    /**
     * Written by the worker thread and read by onDraw on the main thread. It is null when the
     * download throws, returns a status of 400 or more, or cannot be decoded. In that case
     * onDraw's crest block throws into its catch and the crest layer is left out.
     */
    Bitmap kamonBmp;

    public KamonOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kamonId = getArguments().getString(ARG_KAMON_ID);
            myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
            omamoriId = getArguments().getInt(ARG_OMAMORI_ID);
            productId = getArguments().getString(ARG_PRODUCT_ID);
        }
        // Loaded once per instance and applied to the name paint in onDraw.
        tKaisho = Typeface.createFromAsset(
                getActivity().getAssets(), "TKaisho-GT01.ttc");
        // saveImage writes the history row through this shared instance.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

        // The flag is set only after a save succeeds, and a recreated instance takes it back from
        // the saved state, so a recreated screen draws the charm again but saves it only once.
        if (savedInstanceState != null) {
            omamoriCreated = savedInstanceState.getBoolean("omamoriCreated");
        }
        //ProgressDialogを生成
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Now creating");
        progressDialog.setMessage("Please wait・・・");

        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Started from onCreate, so each new instance, including a recreated one, downloads the
        // crest again. No reference to the thread is kept.
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The null checks keep nulls out of the bundle. onCreate restores only omamoriCreated from
        // this state; all other values come back from getArguments.
        if (kamonId != null) {
            outState.putString("kamonId", kamonId);
        }
        if (myojiKanji != null) {
            outState.putString("myojiKanji", myojiKanji);
        }
        outState.putInt("omamoriId", omamoriId);
        outState.putBoolean("omamoriCreated", omamoriCreated);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // 画面部品interface
        View view = inflater.inflate(R.layout.kamon_omamori_created, container, false);

        // Opens KamonOmamoriSelectFragment with only kamonId. The back-stack entry lets Back
        // return to this screen.
        ImageButton btnOmamori = view.findViewById(R.id.omamoriImageButton);
        btnOmamori.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // フラグメント生成
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Bundle args = new Bundle();
                args.putString(ARG_KAMON_ID, kamonId);
                KamonOmamoriSelectFragment fragment = new KamonOmamoriSelectFragment();
                fragment.setArguments(args);
                transaction.replace(R.id.fragment, fragment, "KamonOmamoriSelectFragment");

                transaction.addToBackStack(null);
                transaction.commit();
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
        // The charm whose creation found no view is created now that the view is back.
        if (createPending) {
            createPending = false;
            // Message 0 re-enters handleMessage. Now that a view exists, it builds a new
            // DrawingView and starts a new wait.
            handler.sendEmptyMessage(0);
        }
        try {
            // isAdded guards the getActivity call, which needs an attached fragment. Any analytics
            // exception is only logged.
            if (isAdded()) {
                FirebaseAnalytics fa = FirebaseAnalytics.getInstance(getActivity());
                fa.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Hides the activity's web view while this screen is resumed, and onPause shows it
            // again, so the two calls stay paired. If the view is missing, setVisibility throws on
            // null, and the catch logs it.
            getActivity().findViewById(R.id.appsWebView).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().findViewById(R.id.appsWebView).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // ActionBarのタイトルの表示変更
            getActivity().getActionBar().setTitle("Kamon charm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 他のスレッド(別スレッド)からメインスレッドへ通知する
     */
    private Handler handler = new Handler() {
        // The handler was built with no looper argument during fragment construction, so it runs
        // on the main thread, where view work is allowed. The message's what value is not read.
        public void handleMessage(Message msg) {
            // This needs the fragment's view. If the user left before the download ended, the
            // charm is created when the view is back (onStart).
            if (getView() == null) {
                createPending = true;
                return;
            }
            LinearLayout l = getView().findViewById(R.id.linearLayout);
            drawingView = new DrawingView(getActivity());
            // Starts invisible but is already in the layout, which sizes it through onMeasure to
            // the full screen width by 470 units while the spinner shows.
            drawingView.setVisibility(View.INVISIBLE);
            l.addView(drawingView);
            drawingView.refreshDrawableState();
            // This white fill is the backdrop of the captured JPEG. The external branch of
            // saveImage switches it to transparent only after the capture.
            drawingView.setBackgroundColor(Color.WHITE);
            drawingView.invalidate();

            // 生成中メッセージ表示(3秒)
            new AsyncTask<Void, Void, Void>(){
                @Override protected void onPreExecute() {}
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    // Checked again because the view can be destroyed during the wait.
                    // createPending then makes onStart rerun the whole path.
                    if (getView() == null) {
                        createPending = true;
                        return;
                    }
                    drawingView.setVisibility(View.VISIBLE);
                    TextView tv = getView().findViewById(R.id.textView);
                    tv.setVisibility(View.VISIBLE);
                    // A charm already saved is not saved again. The flag is set only when saving
                    // succeeded; a failure is told to the user.
                    boolean saved = omamoriCreated || saveImage();
                    // ProgressDialogを消す
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (saved) {
                        omamoriCreated = true;
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Information")
                                .setMessage("Could not save the charm image.")
                                .setNeutralButton("OK", null)
                                .show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    @Override
    public void run() {
        try {
            kamonBmp = downloadImage("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent whether or not the download succeeded, so the charm is still drawn and saved, just
        // without the crest layer.
        handler.sendEmptyMessage(0);
    }

    /**
     * Paints on a design grid 320 units wide, scaled to the screen width. From top to bottom it
     * draws the charm asset, a 145-unit crest square and the name text.
     */
    public class DrawingView extends View {
        float density = 0;
        public DrawingView(Context context) {
            super(context);
            setDrawingCacheEnabled(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int rWidth = metrics.widthPixels;
            // Maps the 320-unit design width to pixels, independent of the display's dpi. A
            // 1080-pixel-wide screen gives 1080 / 320 = 3.375.
            density = metrics.widthPixels / 320f;
            try {
                AssetManager as = getResources().getAssets();
                // The asset is reopened and decoded on every draw. It uses the same two-digit
                // pattern as the preview screen, without the _preview suffix.
                InputStream is = as.open("omamori/" + "img_" + String.format("%02d", omamoriId) + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                final SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dest = new Rect(
                        (int)((rWidth / density - bitmap.getWidth() / 2) / 2.0f * density), // 左座標
                        0, // 上座標
                        (int)(bitmap.getWidth() / 2 * density), // 右座標
                        (int)(bitmap.getHeight() / 2 * density)); // 下座標
                canvas.drawBitmap(softRef.get(), src, dest, null);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                final SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(kamonBmp);
                Rect src = new Rect(0, 0, kamonBmp.getWidth(), kamonBmp.getHeight());
                // The crest is a 145-unit square, centred horizontally and placed 121 units from
                // the top. At 1080 px and density 3.375: left = (320 - 145) / 2 × 3.375 = 295.3 →
                // 295, top = 408, right = 784, bottom = 266 × 3.375 = 897.75 → 897.
                Rect dest = new Rect(
                        (int)((rWidth / density - 145f) / 2.0f * density), // 左座標
                        (int)(121f * density), // 上座標
                        (int)((rWidth / density - 145f) / 2.0f * density + 145f * density), // 右座標
                        (int)(121f * density + 145f * density)); // 下座標
                canvas.drawBitmap(softRef.get(), src, dest, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Paint paint = new Paint();
            paint.setARGB(255, 0, 0, 0);
            paint.setAntiAlias(true);
            paint.setTypeface(tKaisho);
            paint.setColor(Color.WHITE);

            // Longer names get smaller text. 1 or 2 characters use 90 units, 3 use 70, 4 or 5 use
            // 50, and 6 or more use 25. length() counts UTF-16 units, so a kanji outside the Basic
            // Multilingual Plane counts as two.
            if (myojiKanji.length() > 5) {
                paint.setTextSize(density * 25f);
            } else if (myojiKanji.length() > 3) {
                paint.setTextSize(density * 50f);
            } else if (myojiKanji.length() > 2) {
                paint.setTextSize(density * 70f);
            } else {
                paint.setTextSize(density * 90f);
            }
            float width = paint.measureText(myojiKanji);
            // rWidth / 2 is integer division, and half the measured width is subtracted from it to
            // centre the text. The baseline sits at 365 units, below the crest square, which ends
            // at 266 units.
            float pos = rWidth / 2 - width / 2.0f;
            canvas.drawText(myojiKanji, pos, 365f * density, paint);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.widthPixels / 320f;
            // The parent's specs are ignored and the size is forced to the full screen width and
            // 470 units of height. A 1080-pixel-wide screen gives 470 × 3.375 = 1586.25, which
            // truncates to 1586 px.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (470f * density), MeasureSpec.EXACTLY));
        }
    }

    /**
     * Builds a new client for each call and closes it in finally on every path. It returns null
     * for any exception or for a status of 400 or more.
     */
    private Bitmap downloadImage(String url) {
        HttpClient httpClient = HttpClients.createDefault();
        try {
            // リクエスト作成
            HttpGet req = new HttpGet();
            req.setURI(new URI(url));
            // リクエスト発行
            HttpResponse res = httpClient.execute(req);

            // レスポンス取得
            if (res.getStatusLine().getStatusCode() < 400) {
                // Any status below 400 counts as success. The bitmap is null if the body cannot be
                // decoded.
                InputStream is = res.getEntity().getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
        return null;
    }

    /**
     * Returns false only when one of the two branches throws. Each branch copies the drawing
     * cache, writes a quality-80 JPEG named yyyyMMddHHmmss.jpg into private files, and records it
     * in the history. It then writes the same bitmap again as <millis>.jpg, either into a kamon
     * folder on external storage or, when storage is not mounted, into private files.
     */
    private boolean saveImage() {
        if(sdcardWriteReady() == SAVE_TO_SD){
            // SDカードに保存する

            // 保存先
            File sdDir = new File(Environment.getExternalStorageDirectory().getPath() + "/kamon/"); // path: /storage/emulated/0/kamon/
            if(!sdDir.exists()){
                sdDir.mkdir();
            }
            // ファイル名
            String fileName = sdDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            File file = new File(fileName);
            // 同じ名前のファイルがないか
            while(file.exists()){
                // 名前を作成し直す
                fileName = sdDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                // The name uses the current millisecond. On a clash the loop keeps rebuilding the
                // name until the clock has moved on and no file of that name exists.
                file = new File(fileName);
            }

            try {
                // 画像の取得
                drawingView.setDrawingCacheEnabled(true);
                // createBitmap copies the cache, so bmp stays valid after the cache is disabled
                // below. An exception here ends in return false before anything is written.
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                // 内部ストレージに保存
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                // The history row stores this private copy's name, not the external path.
                String localImgName = simpleDateFormat.format(date) + ".jpg";
                FileOutputStream localImgStream = getActivity().openFileOutput(localImgName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, localImgStream);
                localImgStream.close();
                // Dividing by 1000 stores whole Unix seconds: 1700000000123 ms becomes 1700000000.
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, localImgName, date.getTime() / 1000);
                // 画像の保存処理
                drawingView.setDrawingCacheEnabled(false);
                // Changed only after bmp was copied, so the saved image keeps its white background
                // while the view on screen turns transparent.
                drawingView.setBackgroundColor(Color.TRANSPARENT);
                FileOutputStream fos = new FileOutputStream(fileName);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
                // SDカード保存先フルパスの保持
                imgFileName = fileName;
                // ファイルの追加(media scanner)
                String[] paths = new String[1];
                paths[0] = fileName;
                String[] mimeTypes = new String[1];
                mimeTypes[0] = "image/jpeg";
                // Registers the external file with the media scanner so gallery apps can list it.
                // The completion callback only logs the path.
                MediaScannerConnection.scanFile(
                        getActivity().getApplicationContext(),
                        paths,
                        mimeTypes,
                        mScanCompletedListener);
            } catch (Exception e){
                // 保存失敗
                e.printStackTrace();
                return false;
            }
        } else if(sdcardWriteReady() == SAVE_TO_LOCAL){
            // ストレージに保存する

            // ファイル名
            String fileName = System.currentTimeMillis() + ".jpg";

            try {
                // 画像の取得
                drawingView.setDrawingCacheEnabled(true);
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                // 内部ストレージに保存
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                String localImgName = simpleDateFormat.format(date) + ".jpg";
                FileOutputStream localImgStream = getActivity().openFileOutput(localImgName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, localImgStream);
                localImgStream.close();
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, localImgName, date.getTime() / 1000);
                // 画像の保存処理
                drawingView.setDrawingCacheEnabled(false);
                // This second private write uses a millisecond name, while the history copy above
                // uses a seconds-based name, so the two are separate files.
                FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
                // 保持
                imgFileName = fileName;
                // ファイルの追加(media scanner)
                String[] paths = new String[1];
                paths[0] = fileName;
                String[] mimeTypes = new String[1];
                mimeTypes[0] = "image/jpeg";
                MediaScannerConnection.scanFile(
                        getActivity().getApplicationContext(),
                         paths,
                        mimeTypes,
                        mScanCompletedListener);
            } catch (Exception e){
                // 保存失敗
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts as writable. Read-only, removed and shared states all fall back to
     * private storage.
     */
    private int sdcardWriteReady(){
        // SDカードの状態取得
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){
            // 書き込み可能
            return SAVE_TO_SD;
        }
        // 書き込み不可
        return SAVE_TO_LOCAL;
    }

    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path,Uri uri){
            Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
        }
    };
}
