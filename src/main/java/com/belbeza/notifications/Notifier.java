/*
 * Builds and posts Android system notifications from a NotificationModel.
 * createNotificationBuilder sets the icon, texts, defaults, channel, color, sound, lights and
 * expanded style. When an image URL is set, it downloads the picture on the calling thread. The
 * caller builds the Notification and hands it to setNotificationMessage, which adjusts the LED
 * timing and posts it. Static state shared by all callers: the sound and light switches, and a
 * running count that each built notification increments and resetNumberOfNotifications clears.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.utils.ContextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Notifier {
    private static final String TAG = "Belbeza notifier";
    public static final String SMALL_ICON = "ic_gcm_notification";

    private static boolean sound = true;
    private static boolean light = true;
    /**
     * Static, so the count lasts for the life of the process until resetNumberOfNotifications sets
     * it back to 0.
     */
    private static int numberOfNotifications = 0;

    public static void resetNumberOfNotifications() {
        numberOfNotifications = 0;
    }

    public static void setNotificationMessage(
            final Context context,
            final Notification notification,
            final int notificationId
    ) {
        // These overwrite the 3000 ms on and off timings that setLights put into the built
        // notification.
        notification.ledOnMS = 200;
        notification.ledOffMS = 200;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an id already shown replaces that notification.
        mNotificationManager.notify(notificationId, notification);
    }

    public static NotificationCompat.Builder createNotificationBuilder(
            final Context context,
            final PendingIntent pendingIntent,
            final NotificationModel customNotification) {
        // DEFAULT_ALL asks for sound, vibration and lights; the vibration bit is cleared when the
        // package lacks the VIBRATE permission.
        int defaults = Notification.DEFAULT_ALL;
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        if (pm.checkPermission(android.Manifest.permission.VIBRATE, packageName) != PackageManager.PERMISSION_GRANTED)
            defaults &= ~Notification.DEFAULT_VIBRATE;

        int icon = ContextUtils.get(context).getDrawable(
                "GCMNotificationIcon",
                SMALL_ICON
        );

        // A result of 0 means the lookup found no icon, so the app's own icon is used.
        if (icon == 0) {
            icon = appIcon(context);
        }

        // Pre-increment, so the first notification built shows 1, the next 2, and so on.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, customNotification.channelId)
                .setSmallIcon(icon)
                .setContentTitle(customNotification.alertTitle)
                .setTicker(customNotification.alertBody)
                .setContentText(customNotification.alertBody)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setNumber(++numberOfNotifications);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(customNotification.channelId);
        }

        // Color is applied only on Lollipop and later, and only when non-zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && customNotification.color != 0) {
            mBuilder.setColor(customNotification.color);
        }

        if (sound) {
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(defaultSound);
        }

        if (light) {
            // Opaque green LED, 3000 ms on and 3000 ms off.
            mBuilder.setLights(0xFF00FF00, 3000, 3000);
        }

        boolean isBigImage = false;

        if (customNotification.largeImage != null && !customNotification.largeImage.isEmpty()) {
            // Blocks the calling thread for the download; a null result drops back to the text
            // style below.
            final Bitmap bmp = getBitmapFromURL(customNotification.largeImage);
            if (bmp != null) {
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp)
                        .setSummaryText(customNotification.alertBody));
                isBigImage = true;
            }
        }

        NotificationService.log(Log.DEBUG, "Uses big image: " + isBigImage);

        // BigTextStyle lets a long body expand to several lines; it is used whenever no picture
        // was attached.
        if (!isBigImage) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(customNotification.alertBody));
        }

        mBuilder.setContentIntent(pendingIntent);

        return mBuilder;
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    private static int appIcon(final Context context) {
        int icon = 0;
        String appPackageName = context.getApplicationContext().getPackageName();
        try {
            final PackageManager manager = context.getApplicationContext().getPackageManager();
            final ApplicationInfo appInfo = manager.getApplicationInfo(appPackageName, 0);
            icon = appInfo.icon;
        } catch (final PackageManager.NameNotFoundException error) {
            NotificationService.log(Log.DEBUG, error.toString(), error.fillInStackTrace());
            error.printStackTrace();
        }

        return icon;
    }

    /**
     * Only a 5-second connect timeout is set, with no read timeout. Any failure, including a
     * malformed URL, is logged and gives null, and BitmapFactory also returns null for data it
     * cannot decode.
     */
    private static Bitmap getBitmapFromURL(final String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (final Throwable error) {
            NotificationService.log(Log.ERROR, error.getMessage(), error);
            error.printStackTrace();
        }
        return null;
    }
}
