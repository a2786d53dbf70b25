/*
 * For the boot-completed and package-replaced actions, calls TransformUtils.arm with the
 * application context; any other action is ignored.
 */
package exact.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Equality;
import unnamed.TransformUtils;

/**
 * Re-arms scheduled notifications after the device restarts or the package is updated.
 */
public final class ArmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Equality.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)
            || Equality.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The application context outlives this onReceive call, unlike the receiver's own
            // context.
            TransformUtils.arm(context.getApplicationContext());
        }
    }
}
