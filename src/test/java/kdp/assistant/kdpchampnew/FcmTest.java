/*
 * Tests the FCM messaging service by feeding it data messages and reading back the notifications,
 * channels and widget broadcasts it produces. receive calls onMessageReceived directly and runs
 * the main looper briefly; opens and widgetUpdates inspect the results through Robolectric
 * shadows. The notification and broadcast lists grow over a test, so checks compare counts before
 * and after each message.
 */
package kdp.assistant.kdpchampnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

public class FcmTest extends AppCase {
    FCM fcm;
    NotificationManager notifications;

    @Before
    public void createService() {
        fcm = Robolectric.buildService(FCM.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a data message in a new millisecond, as each notification's id is the clock's. */
    Notification receive(String type) {
        // Returns null when the message posted nothing, otherwise the new notification, picked by
        // its title rather than by its position in the list.
        int before = shadowOf(notifications).size();
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.onSpinWait();
        }
        fcm.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("type", type).addData("title", type + " title").addData("body", type + " body").build());
        // One millisecond of looper time runs work the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.size() == before ? null : all.stream()
                .filter(n -> (type + " title").equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    static String opens(Notification notification) {
        // The activity the notification's PendingIntent would start, read from the intent its
        // shadow saved.
        return className(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /**
     * Every ACTION_APPWIDGET_UPDATE broadcast sent so far that targets CustomWidget; the list
     * keeps growing within a test.
     */
    List<Intent> widgetUpdates() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                        && CustomWidget.class.getName().equals(className(i)))
                .toList();
    }

    @Test
    public void salesReadsReviewsAndNeutralPostOnTheirChannelsAndOpenLogs() {
        String[][] types = {{"book_sales", "KDP_CHAMP_SALES"}, {"page_reads", "KDP_CHAMP_READS"},
                {"reviews", "KDP_CHAMP_REVIEWS"}, {"neutral", "KDP_CHAMP_NEUTRAL"}};
        // Each of the four types must post on its own channel, carry its body text, open
        // LogsActivity and send exactly one widget update.
        for (String[] type : types) {
            int updates = widgetUpdates().size();
            Notification notification = receive(type[0]);
            assertEquals(type[1], notification.getChannelId());
            assertEquals(type[0] + " body", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(LogsActivity.class.getName(), opens(notification));
            assertEquals(updates + 1, widgetUpdates().size());
        }
        // Four notifications remain because receive's wait for a new millisecond gave each a
        // distinct id, so none replaced another.
        assertEquals(4, shadowOf(notifications).size());
    }

    @Test
    public void expiredCookiesOpenTheCookiesScreen() {
        Notification notification = receive("cookies_expired");
        assertEquals("KDP_CHAMP_COOKIES", notification.getChannelId());
        assertEquals(CookiesActivity.class.getName(), opens(notification));
    }

    @Test
    public void aChangedPasswordPostsANoticeAndForgetsTheLogin() {
        // Saving a login first lets the test see that the message removes both keys.
        saveLogin("alice", "wonderland");
        Notification notification = receive("change_password");
        assertEquals("KDP_CHAMP_CHANGE_PASSWORD", notification.getChannelId());
        assertNull(prefs.getString("username", null));
        assertNull(prefs.getString("password", null));
    }

    @Test
    public void updateWidgetsOnlyRefreshesTheWidgets() {
        // This type posts no notification, only one widget broadcast.
        assertNull(receive("update_widgets"));
        assertEquals(1, widgetUpdates().size());
    }

    @Test
    public void theSixChannelsExistWithSoundsForSalesAndReads() {
        receive("neutral");
        // Channels are counted after a message has been handled, whichever step creates them.
        assertEquals(6, notifications.getNotificationChannels().size());
        Uri sales = notifications.getNotificationChannel("KDP_CHAMP_SALES").getSound();
        Uri reads = notifications.getNotificationChannel("KDP_CHAMP_READS").getSound();
        // The sales and reads channels play the app's own raw sounds, addressed by resource id
        // under the package name.
        assertEquals("android.resource://kdp.assistant.kdpchampnew/" + R.raw.kdp_champ_sales, sales.toString());
        assertEquals("android.resource://kdp.assistant.kdpchampnew/" + R.raw.kdp_champ_reads, reads.toString());
        NotificationChannel reviews = notifications.getNotificationChannel("KDP_CHAMP_REVIEWS");
        // KDP_CHAMP_REVIEWS has either no sound or one outside the app's resources.
        assertTrue(reviews.getSound() == null || !reviews.getSound().toString().startsWith("android.resource://"));
    }
}
