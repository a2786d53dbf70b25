/*
 * Builds and posts an Android notification described by a JSON object. It reads tag, identifier,
 * body, title, navigate, channel, grouping, category, number and action fields. From these it
 * builds a click payload that the content intent, each action intent and the show event all use.
 * Before posting it makes sure the channel exists, and the notification is posted under identifier
 * as its tag. A notificationshow event is emitted only when the channel, the app and the channel's
 * group are all unblocked.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import dev.exact.canvas.Channels;
import dev.exact.canvas.ExtensionContext;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationHelper {
    /**
     * setIdentifier makes intents differ under Intent.filterEquals, so PendingIntents for "abc/0"
     * and "abc/2" stay distinct even when everything else matches.
     */
    public static Intent withIdentifier(final Intent intent, final String identifier, final int requestCode) {
        final Intent intentSetIdentifier = intent.setIdentifier(identifier + "/" + requestCode);
        intentSetIdentifier.getClass();
        return intentSetIdentifier;
    }

    public static void showNotification(final Context context, final JSONObject notificationJson) throws JSONException {
        boolean canShow;
        boolean groupBlocked;
        context.getClass();
        // identifier and channel are required, because getString throws JSONException when they
        // are missing. A missing tag becomes the empty string.
        final String strOptString = notificationJson.optString("tag");
        final String string = notificationJson.getString("identifier");
        String string2 = notificationJson.optString("body");
        // optString returns an empty string for a missing key, so has() is used to tell an absent
        // body apart. An absent body becomes null here and JSONObject.NULL in the payload.
        if (!notificationJson.has("body")) {
            string2 = null;
        }
        final JSONObject jsonObjectPut = new JSONObject().put("tag", strOptString);
        // Missing data is stored as JSONObject.NULL so the key still appears in the payload.
        final Object objOpt = notificationJson.opt("data");
        final JSONObject jsonObjectPut2 = jsonObjectPut
                .put("data", objOpt == null ? JSONObject.NULL : objOpt)
                .put("title", notificationJson.optString("title")).put("body", string2 == null ? JSONObject.NULL : string2);
        String strOptString2 = notificationJson.optString("navigate");
        if (!notificationJson.has("navigate")) {
            strOptString2 = null;
        }
        // The event arguments are [tag, {tag, data, title, body}]. The same array is later passed
        // to the show event.
        final JSONArray jSONArrayPut = new JSONArray().put(strOptString).put(jsonObjectPut2);
        final Intent intentActivation = ExtensionContext.Companion.activation(context, "notifications", "notificationclick", jSONArrayPut, strOptString2);
        string.getClass();
        // The content intent uses request code 0. Action intents start at 2, so they never collide
        // with it.
        final PendingIntent activity2 = PendingIntent.getActivity(context, 0, withIdentifier(intentActivation, string, 0), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final String string3 = notificationJson.getString("channel");
        final ChannelNotificationBuilder builder = new ChannelNotificationBuilder(context, string3);
        final boolean zOptBoolean = notificationJson.optBoolean("silent");
        // A silent notification with no explicit group goes to the "silent" group. An explicit
        // group set below replaces this.
        if (zOptBoolean && !notificationJson.has("group")) {
            builder.setGroup("silent");
        }
        final Set set = NotificationsExtension.CATEGORIES;
        final boolean quiet = zOptBoolean || !builder.alerting;
        final String strOptString3 = notificationJson.optString("title");
        // An empty or missing title falls back to the application's label.
        final String string4 = strOptString3.length() == 0 ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : strOptString3;

        final int identifier = context.getResources().getIdentifier("exact_notification", "drawable", context.getPackageName());
        Icon icon;
        // Uses the app's exact_notification drawable if it exists. getIdentifier returns 0 when it
        // does not, and then the system reminder icon is used.
        if ((identifier != 0 ? identifier : null) == null || (icon = Icon.createWithResource(context, identifier)) == null) {
            icon = Icon.createWithResource("android", android.R.drawable.ic_popup_reminder);
            icon.getClass();
        }
        // With auto-cancel set, tapping the notification dismisses it.
        builder.setSmallIcon(icon).setContentTitle(string4).setContentIntent(activity2).setAutoCancel(true).setChannelId(string3);
        if (string2 != null) {
            builder.setContentText(string2).setStyle(new Notification.BigTextStyle().bigText(string2));
        }
        if (notificationJson.has("group")) {
            builder.setGroup(notificationJson.getString("group"));
        }
        if (notificationJson.has("groupSummary")) {
            builder.setGroupSummary(notificationJson.getBoolean("groupSummary"));
        }
        // A summary that is silent or not alerting gets one group alert behavior, and other silent
        // notifications get another. Anything else keeps the builder's default.
        if (notificationJson.optBoolean("groupSummary") && quiet) {
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
        } else if (zOptBoolean) {
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        if (notificationJson.has("category")) {
            builder.setCategory(notificationJson.getString("category"));
        }
        if (notificationJson.has("number")) {
            builder.setNumber(notificationJson.getInt("number"));
        }
        JSONArray jSONArrayOptJSONArray = notificationJson.optJSONArray("actions");
        // A missing actions array is treated as empty, so no buttons are added.
        if (jSONArrayOptJSONArray == null) {
            jSONArrayOptJSONArray = new JSONArray();
        }
        int length = jSONArrayOptJSONArray.length();
        for (int i = 0; i < length; i++) {
            final JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.getJSONObject(i);
            jSONObjectOptJSONObject.getClass();
            // Each action gets its own copy of the event arguments.
            final JSONArray jSONArrayPut3 = new JSONArray().put(strOptString).put(jsonObjectPut2);
            jSONArrayPut3.getClass();
            final String string5 = jSONObjectOptJSONObject.getString("action");
            final Intent intentAction = ExtensionContext.Companion.action(context, "notifications", "notificationclick", jSONArrayPut3, 1, jSONObjectOptJSONObject, string, 0);
            String objOptString = jSONObjectOptJSONObject.isNull("placeholder") ? null : jSONObjectOptJSONObject.optString("placeholder");
            // Reply actions need a mutable intent so the system can attach the typed text.
            int mutability = objOptString == null ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_MUTABLE;
            // Request codes are i+2, so the first action uses 2 and identifier "abc/2", the second
            // uses 3, and so on.
            int requestCode = i + 2;
            final PendingIntent activity = PendingIntent.getActivity(context, requestCode, withIdentifier(intentAction, string, requestCode), mutability | PendingIntent.FLAG_UPDATE_CURRENT);
            String strOptString4 = jSONObjectOptJSONObject.optString("title");
            if (strOptString4.length() == 0) {
                // An empty action title falls back to the action name.
                strOptString4 = string5;
            }
            final Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null, strOptString4, activity);
            if (objOptString != null) {
                // The placeholder becomes the label of the reply input, and the typed text is
                // stored under the key "exact.reply".
                actionBuilder.addRemoteInput(new RemoteInput.Builder("exact.reply").setLabel(objOptString).build());
            }
            if (jSONObjectOptJSONObject.optBoolean("authenticationRequired")) {
                actionBuilder.setAuthenticationRequired(true);
            }
            final Notification.Action notificationBuild = actionBuilder.build();
            notificationBuild.getClass();
            builder.addAction(notificationBuild);
        }
        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // A missing channel triggers Channels.ensure and a second lookup, which can still return
        // null.
        if (notificationManager.getNotificationChannel(string3) == null) {
            Channels.INSTANCE.ensure(context);
        }
        final NotificationChannel notificationChannel = notificationManager.getNotificationChannel(string3);
        // canShow stays true only if the channel exists, notifications are enabled and the channel's
        // importance is nonzero.
        if (notificationChannel != null && notificationManager.areNotificationsEnabled() && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
            final String group = notificationChannel.getGroup();
            if (group != null) {
                final NotificationChannelGroup notificationChannelGroup = notificationManager.getNotificationChannelGroup(group);
                final Boolean b = notificationChannelGroup != null ? Boolean.valueOf(notificationChannelGroup.isBlocked()) : null;
                // A group that cannot be found counts as not blocked, because null is not equal to
                // TRUE.
                groupBlocked = Equality.areEqual(b, Boolean.TRUE);
            } else {
                groupBlocked = false;
            }
            canShow = !groupBlocked;
        } else {
            canShow = false;
        }
        final Notification notification = builder.build();
        notification.getClass();
        // Uses identifier as the tag and id 0, so a later call with the same identifier replaces
        // this notification.
        notificationManager.notify(string, 0, notification);
        if (canShow) {
            // Emits notificationshow with the same argument array that the click intent uses.
            ExtensionContext.Companion.emitWhileVisible("notifications", "notificationshow", jSONArrayPut, 16);
        }
    }
}
