/*
 * Performs a blocking HTTP GET and keeps the response body for the caller to read afterwards.
 * doGetHttp appends the UTF-8 form-encoded parameters to url, sends a ClientName header, and
 * throws IOException on any status other than 200. Only then does it store the body, so getData
 * returns null until a call succeeds.
 */
package net.obdefen.util.network;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.List;

/**
 * サーバとの通信処理。ネットワーク処理なのでメインスレッド以外から呼ぶこと。
 */
public class NetworkUtil
{
    /** 最後に受け取ったレスポンスの本文 */
    private String data;

    /**
     * GETでリクエストする。url の後ろにUTF-8でエンコードしたパラメータを付ける。
     * 通信に失敗したときと、ステータスが200以外のときは例外を投げる。
     */
    public void doGetHttp(String url, List<NameValuePair> params) throws IOException
    {
        HttpGet httpGet = new HttpGet(url + URLEncodedUtils.format(params, "UTF-8"));
        httpGet.setHeader("ClientName", "myojiAndroid");

        HttpResponse response = HttpClients.createDefault().execute(httpGet);
        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK)
        {
            // Thrown before data is assigned, so a failed call leaves the body from any earlier
            // success in place.
            throw new IOException("HTTP status " + status);
        }
        data = EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /**
     * doGetHttp で受け取った本文を返す。
     */
    public String getData()
    {
        return data;
    }
}
