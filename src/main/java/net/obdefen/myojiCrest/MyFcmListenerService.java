/*
 * Handles Firebase Cloud Messaging events for the app. When a new token arrives, onNewToken
 * reports it with the app name to the server through NetworkUtil and then saves it in the app's
 * preferences. When a message arrives, its "message" data value becomes the text of a
 * notification, and tapping that notification opens TopActivity.
 */
package net.obdefen.myojiCrest;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getSimpleName();
    /**
     * Sent with every token so the server can tell which app a registration belongs to.
     */
    String appName = "myojiCrest";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Runs each time Firebase issues a token, on first start and after any refresh.
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        String from = message.getFrom();
        Map data = message.getData();

        Log.d(TAG, "from:" + from);
        Log.d(TAG, "data:" + data.toString());

        // The data payload must contain a "message" entry; its string form becomes the
        // notification body and part of the ticker text.
        sendNotification(data.get("message").toString());
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, TopActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing TopActivity in the task
        // instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String contentTitle = getResources().getString(R.string.app_name);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and each new one updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // 通知を作成
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channelId")
                .setContentTitle(contentTitle)
                .setSmallIcon(R.drawable.notification_transparent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setContentText(messageBody)
                .setTicker(contentTitle + ":" + messageBody)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later drop a notification whose channel does not exist, so "channelId" is
        // registered before it is used (registering it again changes nothing).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel("channelId", contentTitle, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed id 0 makes each new message replace the notification already showing, so they
        // do not stack.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Sends the registration token to the server and stores it in the preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        String key = "oldregId"; //登録ID
        // The prefix comes from R.string.https, and the trailing "?" leaves room for the
        // parameters passed to NetworkUtil.
        String url = getText(R.string.https).toString() + "app-server.example/mapp/userPushRegist.htm?";
        try {
            //	HTTPリクエストパラメータ作成
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("regId", token));
            params.add(new BasicNameValuePair("appName", appName));
            Log.v("regId", "regId POST!");
            // 送信
            NetworkUtil network = new NetworkUtil();
            // The token is saved only after this call returns. If it throws, the catch skips the
            // save and the preferences keep the earlier token.
            network.doGetHttp(url, params);

            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, token);
            // Clears "unRegCheck" in the same edit that stores the new token, so both change
            // together.
            editor.putString("unRegCheck", "");
            // commit() writes to storage synchronously before returning; its boolean result is not
            // checked.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
