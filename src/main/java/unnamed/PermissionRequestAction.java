/*
 * Runs once the notification permission prompt is over, or at once when no prompt was needed:
 * builds the notification status, publishes it when it changed, and answers the request with it.
 */
package unnamed;

import org.json.JSONObject;

import kotlin.Unit;

public final class PermissionRequestAction implements Callback {
    public final ResultCallback callback;
    public final NotificationsExtension extension;
    public final byte kind;

    public PermissionRequestAction(ResultCallback callback, NotificationsExtension extension, byte kind) {
        this.callback = callback;
        this.extension = extension;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        JSONObject status = this.extension.buildStatus();
        this.extension.publishStatus(status);
        this.callback.invoke(status);
        return Unit.INSTANCE;
    }
}
