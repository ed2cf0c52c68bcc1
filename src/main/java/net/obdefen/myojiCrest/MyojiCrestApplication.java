/*
 * Keeps the app-wide premium flag and, when a login is stored, refreshes it from the server. At
 * startup, onCreate checks the shared preferences for a non-empty email and, if there is one,
 * calls getUserData. getUserData sends the stored email and hashed password as a form-encoded POST
 * body on a pool thread and copies the response's "isPremium" value into the public field. The
 * request runs asynchronously, so code that reads isPremium right after startup sees "0" until the
 * task finishes. Every failure only logs a stack trace and leaves the field as it was.
 */
package net.obdefen.myojiCrest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.multidex.MultiDexApplication;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * <p>
 * アプリケーションクラス
 */
public class MyojiCrestApplication extends MultiDexApplication
{
    /**
     * Holds the server's value as a string. It is written only by the background task in
     * getUserData, and every failed or skipped response keeps the previous value.
     */
    public String isPremium = "0";

    /**
     * アプリケーション初期化の際に呼ばれる
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        //サーバからユーザデータを取得してユーザ設定データを取得する
        //Sharedを取得
        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(),
                Context.MODE_PRIVATE);
        // The default of "" stands for no stored email, so a logged-out user causes no network
        // request at all.
        if(sharedPreferences.getString(getText(R.string.email).toString(),"").length()!=0)  //ログインしていた時のみ
        {
            // Returns as soon as the task is queued; the premium value arrives later on another
            // thread.
            getUserData();
        }
    }

    /**
     * サーバからユーザデータを取得する
     */
    public void getUserData()
    {
        try
        {
            // onPreExecute and onPostExecute are empty, so the only effect of this task is the
            // assignment to isPremium made on the background thread.
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected void onPreExecute()
                {

                }

                @Override
                protected Void doInBackground(Void... params)
                {
                    // Declared outside the try so the finally block can disconnect it whether the
                    // request succeeds or throws.
                    HttpURLConnection con = null;
                    try
                    {
                        //Sharedを取得
                        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(),
                                Context.MODE_PRIVATE);

                        // The encoded pairs go in the POST body, so the credentials stay out of the URL.
                        String urlStr = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/isCrestPremiumJSON.htm";
                        ArrayList<NameValuePair> nvps = new ArrayList<>();
                        // A missing preference is sent as an empty value rather than being left
                        // out.
                        nvps.add(new BasicNameValuePair("email", sharedPreferences.getString(getText(R.string.email).toString(), "")));
                        nvps.add(new BasicNameValuePair("hashedPassword", sharedPreferences.getString(getText(R.string.hashedPassword).toString(), "")));

                        // format URL-encodes each name and value in UTF-8 and joins them as
                        // name=value pairs separated by '&', for example
                        // "email=a%40b&hashedPassword=xyz".
                        String data = URLEncodedUtils.format(nvps, "UTF-8");
                        URL url = new URL(urlStr);
                        con = (HttpURLConnection) url.openConnection();
                        //httpヘッダをつける
                        con.setRequestProperty("ClientName", "myojiAndroid");
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // With HttpURLConnection, asking for an output body makes the request a
                        // POST.
                        con.setDoOutput(true);
                        OutputStream os = con.getOutputStream();
                        os.write(data.getBytes("UTF-8"));
                        os.close();

                        // For HTTP error statuses this throws an IOException, which the catch
                        // below logs, so isPremium stays unchanged.
                        InputStream is = con.getInputStream();

                        // InputStreamをInputStreamReaderに関連付けます。
                        InputStreamReader isr = new InputStreamReader(is);
                        // StringBuilderを生成します。
                        StringBuilder sb = new StringBuilder();
                        // 読み起こしバッファを生成します。
                        char[] buf = new char[1024];
                        // バッファ内の文字列を指す変数を生成します。
                        int offset=0;
                        // バッファ内の文字数を指す変数を生成します。
                        int length=0;
                        // ストリームを最後まで読み込みます。
                        while ((length = isr.read(buf)) >= 0)
                        {
                            // バッファにある文字列をStringBuilderに追加します。
                            sb.append(buf,offset,length);
                        }

                        // バッファをStringに変換します。
                        String result = sb.toString();

                        // An empty body or the literal "fail" skips parsing and leaves isPremium
                        // as it is. Any other body must be valid JSON, otherwise JSONException is
                        // caught below. Its "isPremium" becomes the application's isPremium.
                        if(result != null && result.length() != 0 && !result.equals("fail"))
                        {
                            JSONObject jsonObject = new JSONObject(result);
                            // getString throws if the key is absent and turns a non-string value
                            // into its string form, so a numeric 1 is stored as "1".
                            isPremium = jsonObject.getString("isPremium");
                        }
                    } catch (Exception e)
                    {
                        // Network, read and JSON failures all end here and are only logged.
                        e.printStackTrace();
                    } finally
                    {
                        if (con != null)
                        {
                            // Releases the connection on both the success path and the failure
                            // path.
                            con.disconnect();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {

                }
            };
            // The pool executor lets this task run alongside other AsyncTasks instead of waiting
            // on the default serial executor.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e)
        {
            // Only a failure to create or queue the task reaches here.
            e.printStackTrace();
        }
    }
}
