/*
 * Orders status-bar notifications in ascending order of the long stored under the started-at
 * extra. A notification without that extra reads as 0, so it sorts first.
 */
package dev.exact.canvas;

import android.service.notification.StatusBarNotification;

import java.util.Comparator;

public final class StartedOrder<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return Long.valueOf(((StatusBarNotification) first).getNotification().extras.getLong("dev.exact.activity.started")).compareTo(Long.valueOf(((StatusBarNotification) second).getNotification().extras.getLong("dev.exact.activity.started")));
    }
}
