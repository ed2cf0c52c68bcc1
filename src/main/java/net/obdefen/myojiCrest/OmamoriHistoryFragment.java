/*
 * Shows this device's history of created charms and lets the user copy a charm's image out of app
 * storage. onCreate gets the shared SqliteUserData helper. onCreateView loads up to 100 history
 * rows from it and binds them to a list that shows each row's creation time, surname and a
 * thumbnail read from the app's files folder. Tapping a row first checks the
 * write-external-storage permission. Without it, the code either shows a dialog that leads to the
 * app settings or requests the permission, and returns. With it, a confirmation dialog calls
 * saveImage. saveImage decodes the stored image, writes it again as a JPEG either to a "kamon"
 * folder on external storage or to the app's files folder, and asks the media scanner to index the
 * new file.
 */
package net.obdefen.myojiCrest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 御守り詳細履歴
 */
public class OmamoriHistoryFragment extends Fragment
{
    /**
     * Cleared in onDetach so a detached fragment holds no listener.
     */
    private OnFragmentInteractionListener mListener;
    ListView listView;
    /**
     * Replaced in onCreateView with the database result. The adapter and the click handler both
     * index into it by list position.
     */
    List<Map<String,Object>> history = new ArrayList<>();                                            //取得した履歴データ

    private ProgressDialog progressDialog;

    /**
     * Request code passed to requestPermissions when asking for storage write access.
     */
    static final int REQUEST_CODE = 1;                                                       //パーミッション要求のリクエストコード

    /**
     * saveImage compares these two return values of sdcardWriteReady to pick where the copy is
     * written.
     */
    private static final int SAVE_TO_SD = 0;                                                 //本体のSDカードに保存する
    private static final int SAVE_TO_LOCAL = 1;                                              //端末内に保存する

    /**
     * Set in onCreate, which runs before onCreateView reads the history through it.
     */
    SqliteUserData sqliteUserData;

    /**
     * ギャラリーへの反映（メディアスキャン）が完了した場合に呼ばれる
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener()
    {
        public void onScanCompleted(String path, Uri uri)
        {
            // Only logs the scanned path. The returned Uri is not used.
            Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
        }
    };

    public OmamoriHistoryFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }

        // getInstance hands back the same helper on every call, so this fragment shares one
        // database helper with the rest of the process.
        sqliteUserData = SqliteUserData.getInstance(getActivity(),getResources().getAssets());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.omamori_history,
                container, false);

        /**
         * 一覧の画像表示用に画面の密度を取得する
         */
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp = wm.getDefaultDisplay();
        // Fills metrics so that metrics.density can turn the 84 dp thumbnail size into pixels.
        disp.getMetrics(metrics);

        //現在の画面の比率
        final float scaledDensity = metrics.density;

        //以前この端末で作成された御守り一覧を取得
        history = sqliteUserData.getOmamoriHistory();

        listView = v.findViewById(R.id.list);

        // The row views are inflated from this service in getView.
        final LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The adapter reads the history field directly, so getCount, getItem and getView always
        // reflect the list loaded above.
        listView.setAdapter(new BaseAdapter()
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                //取得した履歴データをListViewの行に貼り付け
                View rowView = layoutInflater.inflate(R.layout.omamori_history_list, null);
                try
                {
                    // A new row view is inflated on every call because convertView is ignored.
                    // createdDate is stored in seconds, so it is multiplied by 1000L to get Date's
                    // milliseconds, turning 60 into 60000.
                    TextView textView = rowView.findViewById(R.id.textView);

                    //作成日時を変換
                    Date createdDate = new Date(Long.parseLong(history.get(position).get("createdDate").toString()) * 1000L);
                    // Formats in the device's default time zone and locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

                    // If a row has no surname, toString throws here before setText runs. The catch
                    // then returns the row with the layout's default text.
                    textView.setText("Date：" + sdf.format(createdDate)
                            + "\n"
                            + "Surname：" + history.get(position).get("namae").toString());

                    ImageView imageView = rowView.findViewById(R.id.imageView);

                    //作成画像のファイル
                    File file = new File(getActivity().getFilesDir(), history.get(position).get("imageName").toString());

                    //ファイルが存在すれば読み込みを行う
                    if (file.exists())
                    {
                        // Scales the image into a square of 84 dp, for example 168 px at a density
                        // of 2.0, keeping its aspect ratio. When the file is missing, the image
                        // view keeps its layout default.
                        Picasso.get().load(file).resize((int) (84 * scaledDensity), (int) (84 * scaledDensity)).centerInside().into(imageView);
                    }
                }catch (Exception e)
                {
                    // Any bad row field is only logged, and the row is still returned with
                    // whatever was already filled in.
                    e.printStackTrace();
                }
                return rowView;
            }

            @Override
            public Object getItem(int position)
            {
                return history.get(position);
            }

            @Override
            public int getCount()
            {
                return history.size();
            }

            @Override
            public long getItemId(int position)
            {
                // The row position doubles as the item id.
                return position;
            }
        });

        // The storage permission is checked before any dialog, so without it no image is ever
        // saved from this tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //端末のストレージへの書き込み権限を確認
                if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    //以前にパーミッションが拒否されていた時
                    if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        //アラートダイアログの設定
                        new AlertDialog.Builder(getActivity()).setTitle("Information").setMessage("Please permit storage access.")
                                .setNegativeButton("Cancel",null).setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // アプリの詳細設定画面に遷移するIntentを発行
                                Intent i = new Intent();
                                i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                // Opens this app's system settings page, where the user can grant
                                // the permission by hand.
                                startActivity(i);
                            }
                        }).show();
                    }

                    //1回もパーミッションが設定されていないか、「ダイアログで二度と表示しない」がチェックされていた時
                    else
                    {
                        //パーミッションを設定してもらうように要求する
                        ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE);
                    }
                    // Nothing is saved on this tap. The user has to tap the row again once the
                    // permission is granted.
                    return;
                }

                //選択された履歴のMapを取得
                final Map<String,Object> item = history.get(position);

                //保存確認を行わないと保存されないようにする
                new AlertDialog.Builder(getActivity()).setTitle("Copy image").setMessage("You can use charm image for wallpaper if you save image in photo album.")
                        .setNegativeButton("Cancel",null)
                        .setPositiveButton("Save image", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // saveImage runs on the main thread inside the dialog callback,
                                // and its boolean selects the success dialog or the failure
                                // dialog.
                                if(saveImage(item.get("imageName").toString()))
                                {
                                    //アラートダイアログの設定
                                    new AlertDialog.Builder(getActivity()).setTitle("A charm image saved to Photo Album.")
                                            .setPositiveButton("OK",null).show();
                                }
                                //失敗した場合
                                else
                                {
                                    //アラートダイアログの設定
                                    new AlertDialog.Builder(getActivity()).setTitle("Information")
                                            .setMessage("Could not save charm image.").setPositiveButton("OK", null).show();
                                }
                            }
                        }).show();
            }
        });

        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            //このFragmentが有効かチェック
            if(!isAdded())
            {
                return;
            }

            //FirebaseのAnalyticsを利用する
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class's simple name as both the screen name and the screen class.
            analytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            // If the activity has no framework action bar, the call throws, the exception is only
            // logged, and the title stays unchanged.
            getActivity().getActionBar().setTitle("Creation History");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean saveImage(String filename)
    {
        try
        {
            FileOutputStream fos = null;

            // SAVE_TO_SD writes the copy to the kamon folder on shared external storage.
            if (sdcardWriteReady() == SAVE_TO_SD)
            { // 本体のSDカードに保存する
                File saveDir = new File(Environment.getExternalStorageDirectory().getPath() + "/kamon/");
                if (!saveDir.exists())
                { // ディレクトリが存在しないとき新規で作成する
                    // mkdir creates only the last folder level and its result is not checked. A
                    // failure shows up later when the file is opened.
                    saveDir.mkdir();
                }

                // 保存先ファイルオブジェクト
                String filePath = saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                File file = new File(filePath);
                // Names come from the current time in milliseconds. While a file with that name
                // exists, a fresh timestamp is tried until a free name is found.
                while (file.exists())
                { // 同名ファイルが存在しないか
                    filePath = saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    file = new File(filePath);
                }

                // decodeStream returns null for data it cannot decode. The image is read before
                // the file is opened, so a missing or undecodable one leaves no empty file behind;
                // the exception is caught and false is returned.
                InputStream in = getActivity().openFileInput(filename);
                // filename is resolved inside the app's private files folder, the same place the
                // list thumbnails are read from.
                Bitmap bmp = BitmapFactory.decodeStream(in,null,null);
                in.close();
                if (bmp == null) throw new IOException("Cannot decode " + filename);

                // ファイルに保存する
                fos = new FileOutputStream(file);

                // Re-encodes as JPEG at quality 70 out of 100, whatever format the source image
                // was in.
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();

                // ギャラリーに反映
                String[] paths = new String[1];
                paths[0] = filePath;
                String[] mimeTypes = new String[1];
                mimeTypes[0] = "image/jpeg";

                // Scanning runs asynchronously. true is returned before it finishes, and the
                // listener only logs the result.
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
                // SAVE_TO_LOCAL is used when external storage is not mounted for writing.
                return true;
            }else if (sdcardWriteReady() == SAVE_TO_LOCAL) {

                // The app's own files folder: a bare name would resolve against the working directory.
                String filePath = new File(getActivity().getFilesDir(), System.currentTimeMillis()+ ".jpg").getPath();
                // The copy stays in the app's private files folder, and only the timestamp tells
                // copies apart.
                File file = new File(filePath);

                InputStream in = getActivity().openFileInput(filename);
                Bitmap bmp = BitmapFactory.decodeStream(in,null,null);
                in.close();
                if (bmp == null) throw new IOException("Cannot decode " + filename);

                // ファイルに保存する
                fos = new FileOutputStream(file);

                bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();

                // ギャラリーに反映
                String[] paths = new String[1];
                paths[0] = filePath;
                String[] mimeTypes = new String[1];
                mimeTypes[0] = "image/jpeg";

                // The same scan request is made for this private path as for the external one.
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
                return true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any open, decode or write failure makes the dialog show "Could not save charm
            // image."
            return false;
        }
        return true;
    }

    /**
     * SDカードに書き込みが可能かチェックする
     * @return書き込み可能な時は0を返し、そうでない時は1を返す
     */
    private int sdcardWriteReady()
    {
        // Defaults to SAVE_TO_LOCAL for every state other than MEDIA_MOUNTED, including
        // MEDIA_MOUNTED_READ_ONLY.
        int ret = SAVE_TO_LOCAL;

        // The state is read again on every call, so each call in saveImage reflects the storage
        // state at that moment.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            ret = SAVE_TO_SD;
        }
        return(ret);
    }

    /**
     * このフラグメントからの通知を受け取るためのリスナー
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * Callback for passing a Uri to the hosting activity.
         */
        void onFragmentInteraction(Uri uri);
    }

}
