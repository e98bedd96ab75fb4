/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a home-screen widget
 * refresh and, for most message types, a system notification. onMessageReceived first registers
 * the six notification channels on API 26 and up. It then reads the "type" key of the data payload
 * and runs whichever branch's literal matches it, ignoring case. Each branch calls updateWidgets
 * and then builds a notification from the payload's "title" and "body" values; tapping it opens an
 * activity chosen by the type. The channel id fields tie each branch's builder to the channel, and
 * the channel's sound, that createNotificationChannel sets up.
 */
package kdp.assistant.kdpchampnew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Registered as a FirebaseMessagingService, so the messaging library calls onMessageReceived for
 * incoming messages; the class holds no state between calls besides the constant-valued channel id
 * fields.
 */
public class FCM extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Channel ids shared by createNotificationChannel and the API 26+ builders; a builder naming
     * an id that was never registered as a channel would not be shown, so each id must be used in
     * both places.
     */
    String CHANNEL_ID_FOR_SALES="KDP_CHAMP_SALES";
    String CHANNEL_ID_FOR_READS="KDP_CHAMP_READS";
    String CHANNEL_ID_FOR_REVIEWS="KDP_CHAMP_REVIEWS";
    String CHANNEL_ID_FOR_COOKIES="KDP_CHAMP_COOKIES";
    String CHANNEL_ID_FOR_NEUTRAL="KDP_CHAMP_NEUTRAL";
    String CHANNEL_ID_FOR_CHANGE_PASSWORD="KDP_CHAMP_CHANGE_PASSWORD";

    /**
     * Asks every placed CustomWidget instance to redraw itself, so widget numbers follow the data
     * that triggered the message.
     */
    public void updateWidgets()
    {

        try {
            // An explicit intent aimed at the CustomWidget receiver, so the update broadcast
            // reaches only this app's widget provider.
            Intent updateAppWidgetIntent= new Intent(this, CustomWidget.class);
            updateAppWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Looks up every widget id currently bound to CustomWidget; with none placed the array
            // is empty, and the broadcast still goes out with nothing to update.
            int[]        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), CustomWidget.class));
            updateAppWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // The widget provider reads EXTRA_APPWIDGET_IDS from this broadcast to know which
            // instances to refresh.
            this.sendBroadcast(updateAppWidgetIntent);
        }
        catch (Exception ex)
        {
            // Failures are only logged, so a widget error never stops the caller from posting its
            // notification afterwards.
            Log.e("Error refreshing widget",ex.toString());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Channels must exist before a channelled notification is posted, so they are created on
        // every message; re-creating an existing channel leaves its user-visible sound and
        // importance as first set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();

        }

        // Only the data payload drives behaviour here; a message whose data map is empty skips
        // every branch below.
        if (remoteMessage.getData().size() > 0) {

            // The branches are separate ifs rather than else-ifs, but the type literals all
            // differ, so at most one matches; "update_widgets" only refreshes widgets and posts
            // nothing.
            if(remoteMessage.getData().get("type").equalsIgnoreCase("update_widgets")){
                updateWidgets();
            }
            // A sales message refreshes widgets and posts a notification that opens LogsActivity,
            // with the sales sound.
            if(remoteMessage.getData().get("type").equalsIgnoreCase("book_sales"))
            {
                updateWidgets();
                // Builds an android.resource URI from the package name and the numeric raw
                // resource id, which the notification system resolves back to the bundled sound
                // file.
                Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.kdp_champ_sales);
                // Below API 26 there are no channels, so the sound has to be attached to each
                // notification through setSound.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LogsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"))
                                .setSound(alarmSound);
                    // The id is the current time cut to an int, which keeps only the low 32 bits;
                    // for example 4,294,967,297 (2^32 + 1) becomes 1. Distinct ids let each new
                    // notification appear alongside earlier ones, while two posted in the same
                    // millisecond would share an id and the later one would replace the first.
                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and up the sound comes from the sales channel set up in
                    // createNotificationChannel, which is why this builder has no setSound call.
                    Notification.Builder mBuilder = new Notification.Builder(this,CHANNEL_ID_FOR_SALES)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setChannelId(CHANNEL_ID_FOR_SALES)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LogsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));

                    // PendingIntent request code 0 with an identical LogsActivity intent means
                    // these notifications share one PendingIntent, and FLAG_UPDATE_CURRENT
                    // refreshes it in place rather than creating a new one.
                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }


            }

            // A page-reads message follows the same steps as sales but uses the reads sound and
            // the reads channel.
            if(remoteMessage.getData().get("type").equalsIgnoreCase("page_reads"))
            {
                updateWidgets();
                // The reads sound is applied only on the pre-26 path below; on newer versions the
                // reads channel carries the same resource.
                Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.kdp_champ_reads);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LogsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"))
                                .setSound(alarmSound);
                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this,CHANNEL_ID_FOR_READS)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setChannelId(CHANNEL_ID_FOR_READS)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LogsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));

                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }


            }

            // An expired-cookies message opens CookiesActivity instead of LogsActivity; neither
            // path sets a custom sound, and its channel is created without one.
            if(remoteMessage.getData().get("type").equalsIgnoreCase("cookies_expired"))
            {
                updateWidgets();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, CookiesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));
                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Uses the cookies channel, which createNotificationChannel registers with
                    // high importance and no custom sound.
                    Notification.Builder mBuilder = new Notification.Builder(this,CHANNEL_ID_FOR_COOKIES)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setChannelId(CHANNEL_ID_FOR_COOKIES)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, CookiesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));
                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }

            }
            // A reviews message opens LogsActivity; no sound is set on the pre-26 builder, and the
            // reviews channel has no custom sound.
            if(remoteMessage.getData().get("type").equalsIgnoreCase("reviews"))
            {
                updateWidgets();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LogsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));
                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this, CHANNEL_ID_FOR_REVIEWS)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setChannelId(CHANNEL_ID_FOR_REVIEWS)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LogsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));

                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }

            }

            // A neutral message is handled like reviews but posts to its own channel, so users can
            // silence it separately in system settings.
            if(remoteMessage.getData().get("type").equalsIgnoreCase("neutral"))
            {
                updateWidgets();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LogsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));
                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this, CHANNEL_ID_FOR_NEUTRAL)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setChannelId(CHANNEL_ID_FOR_NEUTRAL)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LogsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));

                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }

            }

            // A change-password message sends the user to LoginActivity and then deletes the
            // stored login fields, so the old values are not reused.
            if(remoteMessage.getData().get("type").equalsIgnoreCase("change_password"))
            {
                updateWidgets();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification.Builder mBuilder = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));
                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Posts to the change-password channel, so a tap lands on LoginActivity, where
                    // new credentials are entered.
                    Notification.Builder mBuilder = new Notification.Builder(this, CHANNEL_ID_FOR_CHANGE_PASSWORD)
                                .setSmallIcon(R.drawable.ic_notification_kdp)
                                .setChannelId(CHANNEL_ID_FOR_CHANGE_PASSWORD)
                                .setContentTitle(remoteMessage.getData().get("title"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setContentText(remoteMessage.getData().get("body"));

                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                }

                // Forget the stored credentials after a password change
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // commit writes synchronously and its boolean result is not checked; the two keys
                // are removed in separate edits, each written to storage on its own.
                sharedPreferences.edit().remove("username").commit();
                sharedPreferences.edit().remove("password").commit();
            }


        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

        }

        // Passes the message on to the base class after all handling here has finished.
        super.onMessageReceived(remoteMessage);
    }
    /**
     * Registers the six channels used by onMessageReceived; only sales and reads get custom
     * sounds, and the other four use the platform default sound.
     */
    public void createNotificationChannel() {
        // Create the notification channels, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same raw resources that the pre-26 notifications attach directly, here bound to
            // their channels instead.
            Uri salesSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.kdp_champ_sales);
            Uri readsSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.kdp_champ_reads);

            // NotificationChannel and this typed getSystemService overload exist only on API 26+,
            // which is what the surrounding version check guards.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Channel sounds require AudioAttributes; USAGE_NOTIFICATION routes the sound through
            // the notification volume stream.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up
            // pop-ups; the second argument is the name users see in system settings.
            NotificationChannel channelSales = new NotificationChannel(CHANNEL_ID_FOR_SALES, "KDPChampSales", NotificationManager.IMPORTANCE_HIGH);
            channelSales.setSound(salesSound,audioAttributes);
            notificationManager.createNotificationChannel(channelSales);

            NotificationChannel channelReads = new NotificationChannel(CHANNEL_ID_FOR_READS, "KDPChampReads", NotificationManager.IMPORTANCE_HIGH);
            channelReads.setSound(readsSound,audioAttributes);
            notificationManager.createNotificationChannel(channelReads);

                    // Channels created without setSound keep the platform's default notification
                    // sound.
                    NotificationChannel channelReviews = new NotificationChannel(CHANNEL_ID_FOR_REVIEWS, "KDPChampReviews", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channelReviews);
            NotificationChannel channelCookies = new NotificationChannel(CHANNEL_ID_FOR_COOKIES, "KDPChampCookies", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channelCookies);
            NotificationChannel channelNeutral = new NotificationChannel(CHANNEL_ID_FOR_NEUTRAL, "KDPChampNeutral", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channelNeutral);
            NotificationChannel channelChangePassword = new NotificationChannel(CHANNEL_ID_FOR_CHANGE_PASSWORD, "KDPChampChangePassword", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channelChangePassword);
        }
    }
}
