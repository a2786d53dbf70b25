/*
 * Holds captured arguments for one of two deferred actions, chosen by kind, and runs that action
 * when invoked. Kind 0 shows or schedules a notification for a NotificationsExtension from a JSON
 * options object. It reports the result through a ResultCallback: an empty JSON object on success,
 * or a NotAllowedError object. Any other kind updates a SavedValueHolder with a new saver,
 * registry, key, value and inputs, and re-registers it when the registry or the key changed. The
 * generic fields hold different types for each kind, so each branch casts them first.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class NotificationShowAction implements Callback {
    public final byte kind;
    public final Object owner;
    public final Object handler;
    public final Object input;
    public final String label;
    public final Object extra;
    public final Serializable payload;

    public NotificationShowAction(Object owner, Object handler, Object input, String label, Object extra, Serializable payload, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.handler = handler;
        this.input = input;
        this.label = label;
        this.extra = extra;
        this.payload = payload;
    }

    @Override // unnamed.Callback
    public final Object invoke() {
        // checked JSON exceptions are passed on unchanged
        try {
            switch (this.kind) {
                case 0:
                    NotificationsExtension notificationsExtension = (NotificationsExtension) this.owner;
                    ResultCallback callback = (ResultCallback) this.handler;
                    JSONObject options = (JSONObject) this.input;
                    String category = (String) this.extra;
                    Double number = (Double) this.payload;
                    // The status is published before the check, so it is sent on the refused path
                    // as well as the allowed one.
                    JSONObject status = notificationsExtension.buildStatus();
                    Context context = notificationsExtension.application;
                    notificationsExtension.publishStatus(status);
                    // Any state other than "granted" ends the call with a NotAllowedError, and
                    // nothing is cancelled, shown or scheduled.
                    if (!RememberHelper.areEqual(status.getString("state"), "granted")) {
                        JSONObject errorJson = NotificationsExtension.errorJson("NotAllowedError", "notifications are off for this app");
                        errorJson.getClass();
                        callback.invoke(errorJson);
                    } else {
                        String channel = this.label;
                        channel.getClass();
                        JSONArray actions = options.optJSONArray("actions");
                        JSONArray shownActions = new JSONArray();
                        if (actions != null) {
                            // At most the first three actions are kept. For example, with five
                            // actions, indices 0 to 2 are copied and indices 3 and 4 are named in
                            // a journal entry instead.
                            int min = Math.min(actions.length(), 3);
                            for (int i = 0; i < min; i++) {
                                shownActions.put(actions.getJSONObject(i));
                            }
                            if (actions.length() > 3) {
                                String skipped = CollectionsKt.joinToString(RangesKt.until(3, actions.length()), ", ", "", "", -1, "...",
                                        new ArrayEntryFormatter(actions, (byte) 11));
                                notificationsExtension.getContext()
                                        .journal("showNotification: Android shows 3 actions; " + skipped + " not shown");
                            }
                        }
                        // A missing or JSON-null tag becomes the empty string, and an empty tag
                        // gets a fresh random UUID as its identifier. Untagged notifications
                        // therefore never share an identifier, while a tagged notification uses
                        // its tag as the identifier.
                        String tag = options.isNull("tag") ? "" : options.optString("tag");
                        JSONObject notification = new JSONObject().put("tag", tag).put("identifier", tag.length() == 0 ? UUID.randomUUID().toString() : tag).put("title", options.optString("title")).put("channel", channel).put("silent", options.optBoolean("silent", false));
                        // These keys are copied as strings, and only when present and not null, so
                        // a JSON object under "data" is stored as its text.
                        for (String key : (List<String>) CollectionUtils.listOf(new String[]{"body", "data", "navigate"})) {
                            if (!options.isNull(key)) {
                                notification.put(key, options.optString(key));
                            }
                        }
                        JSONObject android = options.optJSONObject("android");
                        if (android != null) {
                            // From the nested "android" object, group and groupSummary are copied
                            // with their JSON types kept, not turned into strings.
                            for (String key : (List<String>) CollectionUtils.listOf(new String[]{"group", "groupSummary"})) {
                                if (!android.isNull(key)) {
                                    notification.put(key, android.get(key));
                                }
                            }
                        }
                        if (category != null) {
                            notification.put("category", category);
                        }
                        if (number != null) {
                            // The number is truncated toward zero, so 2.9 becomes 2.
                            notification.put("number", (int) number.doubleValue());
                        }
                        if (shownActions.length() > 0) {
                            notification.put("actions", shownActions);
                        }
                        notification.getClass();
                        String channelId = notification.getString("channel");
                        NotificationChannel notificationChannel = notificationsExtension.notificationManager().getNotificationChannel(channelId);
                        // IMPORTANCE_NONE means the user turned the channel off. A channel that
                        // does not exist returns null and passes this check.
                        if (notificationChannel != null && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            JSONObject errorJson2 = NotificationsExtension.errorJson("NotAllowedError", "the channel \"" + channelId + "\" is off in Settings");
                            errorJson2.getClass();
                            callback.invoke(errorJson2);
                        } else {
                            Long trigger;
                            if (options.isNull("showTrigger")) {
                                trigger = null;
                            } else {
                                // The trigger is a millisecond time truncated from the double. A
                                // missing or null showTrigger means the notification is shown now.
                                trigger = (long) options.optDouble("showTrigger");
                            }
                            try {
                                String identifier = notification.getString("identifier");
                                identifier.getClass();
                                // The identifier always goes to TransformUtils.cancel before the
                                // notification is shown or scheduled.
                                TransformUtils.cancel(context, identifier);
                                // A trigger at or before the current time is shown at once. For
                                // example, a trigger one second in the past is shown, not
                                // scheduled.
                                if (trigger == null || trigger.longValue() <= System.currentTimeMillis()) {
                                    Set set = NotificationsExtension.CATEGORIES;
                                    NotificationHelper.showNotification(context, notification);
                                    notificationsExtension.getContext().log("showNotification: shown");
                                } else {
                                    notification.put("at", trigger.longValue());
                                    // The notification, including its "at" time, is saved as JSON
                                    // text under its identifier before scheduling. A later save
                                    // with the same identifier overwrites this entry.
                                    context.getSharedPreferences("exact.notifications.later", 0).edit().putString(notification.getString("identifier"), notification.toString()).apply();
                                    TransformUtils.schedule(context, notification);
                                    notificationsExtension.getContext().log("showNotification: scheduled");
                                }
                                callback.invoke(new JSONObject());
                            } catch (SecurityException e) {
                                String message = e.getMessage();
                                if (message == null) {
                                    message = "refused";
                                }
                                JSONObject errorJson3 = NotificationsExtension.errorJson("NotAllowedError", message);
                                errorJson3.getClass();
                                callback.invoke(errorJson3);
                            }
                        }
                    }
                    return Unit.INSTANCE;
                default:
                    SavedValueHolder holder = (SavedValueHolder) this.owner;
                    ValueSaver saver = (ValueSaver) this.handler;
                    SaveRegistry registry = (SaveRegistry) this.input;
                    String savedKey = this.label;
                    Object value = this.extra;
                    Object[] inputs = (Object[]) this.payload;
                    // Bit 1 marks a new registry instance, compared by identity, and bit 2 marks a
                    // key that differs by value, so changed ranges from 0 to 3.
                    int changed = 0;
                    if (holder.registry != registry) {
                        holder.registry = registry;
                        changed = 1;
                    }
                    if (!RememberHelper.areEqual(holder.key, savedKey)) {
                        holder.key = savedKey;
                        changed |= 2;
                    }
                    holder.saver = saver;
                    holder.value = value;
                    holder.inputs = inputs;
                    RegistryEntry entry = holder.entry;
                    // Re-registration happens only when the holder already had an entry. A holder
                    // without an entry just keeps the new fields.
                    if (entry != null && changed != 0) {
                        entry.unregister();
                        holder.entry = null;
                        holder.register();
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable throwable) {
            // Rethrows any throwable, including checked JSON exceptions, without wrapping it. The
            // unchecked generic cast lets a checked exception leave a method that declares none.
            throw sneakyThrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
