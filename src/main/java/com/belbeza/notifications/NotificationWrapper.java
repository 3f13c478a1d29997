/*
 * Converts notification data between a NotificationModel, held in container, and the forms the
 * rest of the code passes around: a Map from a push payload or a stored local container, explicit
 * fields, a JSON string, and Intent extras. Output goes through toBundle, getMap and stringify.
 * The writers always stamp VERSION as 1 and put the texts under "title" and "subtitle". The Map
 * and Intent readers use those keys only when they see version 1 (or a push). Otherwise they fall
 * back to "alertTitle" and "alertBody", so data written by toBundle reads back through the Intent
 * constructor.
 */
package com.belbeza.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeza.notifications.container.NotificationModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationWrapper {

    /**
     * Public because the key "channel" doubles as the extra and map key for the channel id.
     */
    public static final String CHANNEL_ID = "channel";

    private static final String IMAGE = "imgurl";
    private static final String VERSION = "version";
    private static final int CONTAINER_VERSION = 1;
    private static final String BUNDLE = "bundle";
    private static final String ALERT_BODY = "subtitle";
    private static final String ALERT_TITLE = "title";
    private static final String USER_INFO = "userInfo";
    private static final String ID = "id";
    private static final String ALERT_ACTION = "alertAction";
    private static final String NOTIFICATION = "notification";
    private static final String FIRE_DATE = "fireDate";
    private static final String COLOR = "color";

    /**
     * The reference is final but the model's fields are still changed after construction, as the
     * Intent and field constructors do.
     */
    public final NotificationModel container;
    private final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    /**
     * False both when the "notification" extra is absent and when it is false; toBundle always
     * sets it true.
     */
    public static boolean canBuildFromIntent(
            final Intent intent
    ) {
        return intent.getBooleanExtra(NOTIFICATION, false);
    }

    public NotificationWrapper(final Map<String, Object> notification, final boolean isOnPush) {
        // Older local containers stored the texts under "alertTitle" / "alertBody"
        boolean isVersion1 = isOnPush || notification.get(VERSION) != null && (Integer) notification.get(VERSION) == CONTAINER_VERSION;
        this.container = new NotificationModel(
                parseUserInfo(notification.get(USER_INFO)),
                isOnPush,
                (String) notification.get(CHANNEL_ID),
                (String) notification.get(isVersion1 ? ALERT_TITLE : "alertTitle"),
                (String) notification.get(isVersion1 ? ALERT_BODY : "alertBody"),
                getTime((Date) notification.get(FIRE_DATE)),
                (String) notification.get(ALERT_ACTION),
                (String) notification.get(IMAGE),
                (String) notification.get(BUNDLE),
                0
        );
    }

    public NotificationWrapper(
            final String alertTitle,
            final String alertBody,
            final String channelId,
            final long fireDate,
            final String userInfo,
            final String bundle
    ) {
        container = new NotificationModel(userInfo, false, channelId, alertTitle, alertBody, fireDate);
        container.bundle = bundle;
    }

    public NotificationWrapper(final String data) {
        this.container = gson.fromJson(data, NotificationModel.class);
    }

    public NotificationWrapper(final Intent intent) {
        // A missing version extra reads as 0, which selects the old "alertTitle" and "alertBody"
        // keys; a missing fire date becomes the current time.
        boolean isVersion1 = intent.getIntExtra(VERSION, 0) == CONTAINER_VERSION;
        this.container = new NotificationModel(
                intent.getStringExtra(USER_INFO),
                false,
                intent.getStringExtra(CHANNEL_ID),
                intent.getStringExtra(isVersion1 ? ALERT_TITLE : "alertTitle"),
                intent.getStringExtra(isVersion1 ? ALERT_BODY : "alertBody"),
                intent.getLongExtra(FIRE_DATE, new Date().getTime())
        );
        String img = intent.getStringExtra(IMAGE);
        // An empty or absent image string leaves whatever largeImage the model already had.
        if (img != null && img.length() > 0) this.container.largeImage = img;
        // A missing color reads as 0, which toBundle and Notifier both treat as no color.
        this.container.color = intent.getIntExtra(COLOR, 0);
        // Only the presence of "openApp" is tested, so even a false value sets openApp to true.
        this.container.openApp = intent.hasExtra("openApp");
        this.container.bundle = intent.getStringExtra(BUNDLE);
    }

    /**
     * Strings pass through unchanged and anything else becomes JSON. With Gson, a null entry
     * becomes the text "null".
     */
    private String parseUserInfo(final Object userInfo) {
        return userInfo instanceof String
                ? (String) userInfo
                : gson.toJson(userInfo);
    }

    private long getTime(final Date notificationDate) {
        return notificationDate == null ? new Date().getTime() : notificationDate.getTime();
    }

    /**
     * The image and color are written only when set, so reading the bundle back through the Intent
     * constructor applies its own defaults for them.
     */
    public Bundle toBundle() {
        Bundle out = new Bundle();
        out.putString(ALERT_TITLE, container.alertTitle);
        out.putString(ALERT_BODY, container.alertBody);
        out.putString(USER_INFO, container.userInfo);
        out.putString(CHANNEL_ID, container.channelId);
        out.putInt(ID, container.getId());
        out.putString(BUNDLE, container.bundle);
        out.putBoolean(NOTIFICATION, true);
        out.putLong(FIRE_DATE, container.fireDate);
        out.putInt(VERSION, CONTAINER_VERSION);

        if (container.largeImage != null && container.largeImage.length() > 0) {
            out.putString(IMAGE, container.largeImage);
        }

        if (container.color != 0) {
            out.putInt(COLOR, container.color);
        }

        return out;
    }

    /**
     * Null texts, a zero id and a zero repeatInterval are left out rather than stored as empty
     * values.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> out = new HashMap<>();
        out.put(FIRE_DATE, container.fireDate);
        if (container.repeatInterval != 0) out.put("repeatInterval", container.repeatInterval);
        out.put(VERSION, CONTAINER_VERSION);
        if (container.userInfo != null) out.put(USER_INFO, container.userInfo);
        if (container.alertBody != null) out.put(ALERT_BODY, container.alertBody);
        if (container.alertAction != null) out.put(ALERT_ACTION, container.alertAction);
        if (container.alertTitle != null) out.put(ALERT_TITLE, container.alertTitle);
        if (container.getId() != 0) out.put(ID, container.getId());
        return out;
    }

    /**
     * The JSON has the same keys as getMap, not NotificationModel's field names.
     */
    public String stringify() {
        return gson.toJson(getMap());
    }
}
