/*
 * Alarm store for notifications shown later. Each post waits in the exact.notifications.later
 * preferences under its identifier, as JSON text with its "at" time in wall-clock milliseconds, and
 * has one alarm that fires exact.notifications.PostReceiver with the identifier as an extra. cancel
 * drops a post and its alarm, removeTag drops every post with a tag, and arm sets the alarms of all
 * stored posts again, as after a reboot, when alarms are lost. createMatrix, at the end, is apart
 * from the alarms: ViewportState derives its matrix through it.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransformUtils {
    private static final String LATER = "exact.notifications.later";
    private static final String RECEIVER = "exact.notifications.PostReceiver";

    // Whether this process has armed the stored posts already.
    private static boolean armed;

    private TransformUtils() {
    }

    private static SharedPreferences later(Context context) {
        return context.getSharedPreferences(LATER, Context.MODE_PRIVATE);
    }

    // One broadcast per identifier: the identifier keeps the intents apart under filterEquals.
    private static PendingIntent post(Context context, String identifier, int flags) {
        Intent intent = new Intent().setClassName(context, RECEIVER).putExtra("identifier", identifier);
        intent.setIdentifier(identifier);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms the stored posts once per process, so posts whose alarms were lost still show.
     */
    public static synchronized void setUp(Context context) {
        if (armed) return;
        arm(context);
    }

    /**
     * Cancels the alarm of the post with this identifier and forgets the post.
     */
    public static void cancel(Context context, String identifier) {
        PendingIntent pending = post(context, identifier, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            if (alarms != null) alarms.cancel(pending);
            pending.cancel();
        }
        later(context).edit().remove(identifier).apply();
    }

    /**
     * Sets the alarm for a stored post at its "at" time; a time already past fires at once.
     */
    public static void schedule(Context context, JSONObject post) throws JSONException {
        String identifier = post.getString("identifier");
        long at = post.getLong("at");
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                post(context, identifier, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Cancels every stored post with this tag.
     */
    public static void removeTag(Context context, String tag) {
        ArrayList<String> dropped = new ArrayList<>();
        for (Map.Entry<String, ?> entry : later(context).getAll().entrySet()) {
            Object text = entry.getValue();
            if (!(text instanceof String)) continue;
            try {
                if (tag.equals(new JSONObject((String) text).optString("tag"))) dropped.add(entry.getKey());
            } catch (JSONException e) {
                dropped.add(entry.getKey());
            }
        }
        for (String identifier : dropped) cancel(context, identifier);
    }

    /**
     * Sets the alarms of every stored post again. A post that cannot be read is dropped.
     */
    public static synchronized void arm(Context context) {
        armed = true;
        for (Map.Entry<String, ?> entry : later(context).getAll().entrySet()) {
            Object text = entry.getValue();
            try {
                schedule(context, new JSONObject((String) text));
            } catch (JSONException | ClassCastException | SecurityException e) {
                Log.w("exact", "notifications: a post for later was not armed: " + e);
                if (!(e instanceof SecurityException)) later(context).edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * The transformation as it applies under a view configuration; a viewport derives its matrix
     * once through this. The transformation resolves itself for the configuration.
     */
    public static Transformation createMatrix(Transformation transformation, ViewConfig viewConfig) {
        return transformation.resolve(viewConfig);
    }
}
