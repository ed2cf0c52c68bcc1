/*
 * Tests push handling by handing intents to MyFcmListenerService the way the messaging service
 * delivers them. A new token must be sent to the server and stored, and a message must raise a
 * notification that opens TopActivity. Both steps run in the background, so the test polls with
 * await before checking.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import net.obdefen.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push: token registration and notifications. */
public class PushTest extends AppTestBase {

    /** Hands an intent to the app's messaging service as the push service does. */
    static void push(Intent intent) {
        // create() followed by startCommand with flags 0 and start id 1 delivers the intent to the
        // service's start handling.
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void newTokenIsRegisteredAndStoredAndAMessageNotifiesWithALinkToTop() throws Exception {
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-kamon-77"));
        // Registration runs in the background, so the test polls until the token is saved under
        // "oldregId".
        await(() -> "fcm-token-kamon-77".equals(prefs().getString("oldregId", null)));
        assertEquals("fcm-token-kamon-77", prefs().getString("oldregId", null));
        // The server records the token against the app name "myojiCrest".
        assertEquals("myojiCrest", StandInServer.pushTokens().get("fcm-token-kamon-77"));

        push(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890").putExtra("message", "New crests: Mitsu Uroko and Wachigai"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        await(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        // The notification's channel must exist.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("New crests: Mitsu Uroko and Wachigai", shadowOf(notification).getContentText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        // The content intent wraps the intent that opens TopActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TopActivity.class.getName(), open.getComponent().getClassName());
    }
}
