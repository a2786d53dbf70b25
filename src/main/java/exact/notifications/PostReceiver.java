/*
 * Handles a fired alarm by looking up the stored post named by the intent's identifier extra in
 * the "exact.notifications.later" preferences. It deletes that record, then parses the post as
 * JSON and shows it through NotificationHelper. A missing identifier or record ends the call
 * silently.
 */
package exact.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import unnamed.NotificationHelper;
import unnamed.NotificationsExtension;

/**
 * Shows a post stored for later when its alarm fires.
 *
 * A post is shown only while its stored record is still there, and the record is removed
 * first, so each post is shown at most once.
 */
public final class PostReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String identifier = intent.getStringExtra("identifier");
        if (identifier != null) {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences storage =
                applicationContext.getSharedPreferences("exact.notifications.later", Context.MODE_PRIVATE);

            // The stored value is the JSON text of the notification options. Null means the post
            // was already shown or never stored.
            String post = storage.getString(identifier, null);
            if (post != null) {
                // Remove the record before showing, so a repeated fire shows nothing.
                storage.edit().remove(identifier).apply();
                try {
                    Set categories = NotificationsExtension.CATEGORIES;
                    JSONObject options = new JSONObject(post);
                    NotificationHelper.showNotification(applicationContext, options);
                } catch (Exception error) {
                    Log.w("exact", "notifications: a post for later was not shown: " + error);
                }
            }
        }
    }
}
