/*
 * Bridges notification requests to Android's NotificationManager and answers each one through a
 * callback with a JSON object. later dispatches on the method name. showNotification checks the
 * android options first and then passes the checked values through ensurePermission to
 * NotificationShowAction. buildStatus combines the system enabled flag, the POST_NOTIFICATIONS
 * permission state and each declared channel's importance into one status object. lastStatus holds
 * the last status text: notificationStatus seeds it, then resumed rebuilds the status and
 * publishStatus reports a change only when the text differs. Failures come back as JSON with error
 * and message fields instead of being thrown.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import dev.exact.canvas.Cause;
import dev.exact.canvas.Channels;
import dev.exact.canvas.ExactExtension;
import dev.exact.canvas.ExtensionContext;
import dev.exact.canvas.PermissionState;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;

public final class NotificationsExtension extends ExactExtension {
    /**
     * Allowed values for android.category; the check is an exact, case-sensitive Set.contains
     * match.
     */
    public static final Set<String> CATEGORIES = ArrayUtils.toSet(new String[]{"alarm", "call", "email", "err", "event", "location_sharing", "message", "missed_call", "navigation", "progress", "promo", "recommendation", "reminder", "service", "social", "status", "stopwatch", "sys", "transport", "workout"});

    public final Context application;
    /**
     * Null until a notificationStatus call has been served. While it is null, resumed does
     * nothing.
     */
    public String lastStatus;

    public NotificationsExtension(final ExtensionContext context) {
        super(context);
        this.application = context.getApplication();
        TransformUtils.setUp(this.application);
    }

    public final NotificationManager notificationManager() {
        Object manager = this.application.getSystemService(NotificationManager.class);
        return (NotificationManager) manager;
    }

    public final JSONObject buildStatus() {
        try {
            boolean enabled = this.notificationManager().areNotificationsEnabled();
            // Below API 33 there is no runtime notification permission, so postNotifications stays
            // null and the state comes only from areNotificationsEnabled.
            PermissionState postNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? this.getContext().permission("android.permission.POST_NOTIFICATIONS") : null;
            String granularState = postNotifications == null ? null : postNotifications.getState();
            String state;
            // A granted permission with notifications switched off in settings still reports
            // denied. Any permission state other than granted or denied becomes prompt, whatever
            // the enabled flag says.
            if (granularState == null) {
                state = enabled ? "granted" : "denied";
            } else {
                switch (granularState) {
                    case "granted": {
                        state = enabled ? "granted" : "denied";
                        break;
                    }
                    case "denied": {
                        state = "denied";
                        break;
                    }
                    default: {
                        state = "prompt";
                        break;
                    }
                }
            }
            JSONArray channels = new JSONArray();
            List<Channels.Declared> declared = Channels.INSTANCE.declared(this.application);
            // A null declaration list is treated as empty, which yields an empty channels array.
            if (declared == null) declared = (List) CollectionUtils.EMPTY;
            for (Channels.Declared channel : declared) {
                // The live channel's importance wins because it reflects user changes in system
                // settings. The declared importance is used only when the channel has not been
                // created yet.
                NotificationChannel created = this.notificationManager().getNotificationChannel(channel.getId());
                int rawLevel = created == null ? channel.getImportance() : created.getImportance();
                String importance;
                switch (rawLevel) {
                    case android.app.NotificationManager.IMPORTANCE_NONE: importance = "none"; break;
                    case android.app.NotificationManager.IMPORTANCE_MIN: importance = "min"; break;
                    case android.app.NotificationManager.IMPORTANCE_LOW: importance = "low"; break;
                    case android.app.NotificationManager.IMPORTANCE_DEFAULT: importance = "default"; break;
                    case android.app.NotificationManager.IMPORTANCE_HIGH: importance = "high"; break;
                    case android.app.NotificationManager.IMPORTANCE_MAX: importance = "max"; break;
                    // Levels outside the listed constants, such as IMPORTANCE_UNSPECIFIED, are
                    // reported as default.
                    default: importance = "default"; break;
                }
                channels.put(new JSONObject().put("id", channel.getId()).put("importance", importance));
            }
            // Below API 33 shouldShowRationale and permanentlyDenied are always false.
            JSONObject android = new JSONObject().put("areNotificationsEnabled", enabled).put("shouldShowRationale", postNotifications != null ? postNotifications.getShouldShowRationale() : false).put("permanentlyDenied", postNotifications != null ? postNotifications.getPermanentlyDenied() : false).put("channels", channels);
            return new JSONObject().put("available", true).put("state", state).put("badge", false).put("android", android);
        } catch (Throwable thrown) {
            // Rethrows the checked JSONException that put can declare, unchanged and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public static JSONObject errorJson(final String name, final String message) {
        try {
            return new JSONObject().put("error", name).put("message", message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Asks the user only when the state is prompt. A granted or a denied state both invoke
     * onGranted directly, so the action also runs after a denial.
     */
    public final void ensurePermission(final Cause cause, final Callback onGranted) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onGranted.invoke();
            return;
        }
        String state = this.getContext().permission("android.permission.POST_NOTIFICATIONS").getState();
        if (Equality.areEqual(state, "prompt")) this.getContext().askPermission(cause, "android.permission.POST_NOTIFICATIONS", () -> {
            onGranted.invoke();
            return Unit.INSTANCE;
        });
        else onGranted.invoke();
    }

    /**
     * Compares serialized text, so a rebuilt but identical status is ignored. The first value
     * after lastStatus was null is only stored, and no change event is sent for it.
     */
    public final void publishStatus(final JSONObject value) {
        String serialized = value.toString();
        if (serialized.equals(this.lastStatus)) return;
        if (this.lastStatus != null) this.getContext().changed("notifications.notificationStatus");
        this.lastStatus = serialized;
    }

    @Override public final void later(final String method, JSONObject args, final Object message, final Cause cause, final ResultCallback callback) {
        switch (method) {
            case "showNotification": {
                JSONObject android = args.optJSONObject("android");
                if (android == null) android = new JSONObject();
                // A present group must be a non-empty String. JSON null, a number or "" are all
                // rejected.
                if (android.has("group")) {
                    Object rawGroup = android.opt("group");
                    String group = rawGroup instanceof String ? (String) rawGroup : null;
                    if (group == null || group.length() == 0) {
                        callback.invoke(errorJson("TypeError", "android.group must be a non-empty string"));
                        return;
                    }
                }
                if (android.has("groupSummary") && !(android.opt("groupSummary") instanceof Boolean)) {
                    callback.invoke(errorJson("TypeError", "android.groupSummary must be a boolean"));
                    return;
                }
                // groupSummary without group is rejected, even when groupSummary is false.
                if (android.has("groupSummary") && !android.has("group")) {
                    callback.invoke(errorJson("TypeError", "android.groupSummary requires android.group"));
                    return;
                }
                String channel;
                // isNull is true for a missing key as well as JSON null, so both select "default".
                // Other values are coerced by optString, so 5 becomes "5".
                if (android.isNull("channelId")) channel = "default";
                else channel = android.optString("channelId");
                // The channel must equal a declared id exactly. If the declaration list is null,
                // nothing is known and every request fails here, "default" included.
                List<Channels.Declared> declared = Channels.INSTANCE.declared(this.application);
                boolean known = false;
                if (declared != null) {
                    for (Channels.Declared declaredChannel : declared) {
                        if (Equality.areEqual(declaredChannel.getId(), channel)) {
                            known = true;
                            break;
                        }
                    }
                }
                if (!known) {
                    callback.invoke(errorJson("TypeError", "android.channelId \"" + channel + "\" is not a channel host.android.notificationChannels declares"));
                    return;
                }
                String category;
                if (android.isNull("category")) category = null;
                else category = android.optString("category");
                if (category != null && !CATEGORIES.contains(category)) {
                    callback.invoke(errorJson("TypeError", "android.category \"" + category + "\" is not one of the platform's categories"));
                    return;
                }
                Double number;
                // optDouble gives NaN for non-numeric values. NaN passes the < 0 test but fails
                // NaN != floor(NaN), so it is rejected too. For example, 7 passes, while 3.5 and
                // 2147483648 are rejected.
                if (android.isNull("number")) number = null;
                else number = android.optDouble("number");
                if (number != null) {
                    if (number < 0.0) {
                        callback.invoke(errorJson("TypeError", "android.number is a non-negative integer"));
                        return;
                    }
                    if (number != Math.floor(number) || number > (double) Integer.MAX_VALUE) {
                        callback.invoke(errorJson("TypeError", "android.number is a non-negative integer"));
                        return;
                    }
                }
                // The validated channel, category and number are captured so the action can use
                // them once ensurePermission lets it run.
                this.ensurePermission(cause, new NotificationShowAction(this, callback, args, channel, category, number, (byte) 0));
                break;
            }
            case "closeNotification": {
                // A missing or empty tag cancels nothing but still replies with an empty object.
                // cancel(tag, 0) targets the notification posted under that tag with id 0.
                String tag = args.optString("tag");
                if (tag.length() > 0) {
                    this.notificationManager().cancel(tag, 0);
                    TransformUtils.removeTag(this.application, tag);
                }
                callback.invoke(new JSONObject());
                break;
            }
            case "requestNotificationPermission": {
                this.ensurePermission(cause, new PermissionRequestAction(callback, this, (byte) 0));
                break;
            }
            case "notificationStatus": {
                JSONObject status = this.buildStatus();
                // Storing the status here without a change event arms resumed, so later settings
                // changes get reported.
                this.lastStatus = status.toString();
                callback.invoke(status);
                break;
            }
            default:
                // Unknown methods reply with NotSupportedError rather than throwing.
                callback.invoke(errorJson("NotSupportedError", method + " is not on Android"));
                break;
        }
    }

    @Override public final void later(final String method, final JSONObject message, final ResultCallback callback) {
        // Calls without a message or cause go through the full overload with Cause.none.
        this.later(method, message, null, Cause.none, callback);
    }

    @Override public final void resumed() {
        // Picks up permission or channel changes the user made in system settings while the app
        // was paused.
        if (this.lastStatus != null) this.publishStatus(this.buildStatus());
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
