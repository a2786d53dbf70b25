/*
 * A Notification.Builder for one channel that also records whether that channel alerts: makes a
 * sound or peeks, which takes importance default or higher. A channel not made yet is judged by its
 * declared importance.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import dev.exact.canvas.Channels;

import java.util.List;

public final class ChannelNotificationBuilder extends Notification.Builder {
    public final boolean alerting;

    public ChannelNotificationBuilder(Context context, String channelId) {
        super(context, channelId);
        this.alerting = importance(context, channelId) >= NotificationManager.IMPORTANCE_DEFAULT;
    }

    private static int importance(Context context, String channelId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel made = manager != null ? manager.getNotificationChannel(channelId) : null;
        if (made != null) return made.getImportance();
        List<Channels.Declared> declared = Channels.INSTANCE.declared(context);
        if (declared != null) {
            for (Channels.Declared channel : declared) {
                if (channel.getId().equals(channelId)) return channel.getImportance();
            }
        }
        return NotificationManager.IMPORTANCE_DEFAULT;
    }
}
