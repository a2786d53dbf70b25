/*
 * Stand-in for the Play-services credential controller's hidden-activity intent setup: the request
 * type, the receiver of the result, and no launch animation.
 */
package unnamed;

import android.content.Intent;
import android.os.ResultReceiver;

public final class IntentExtras {
    private IntentExtras() {
    }

    public static void addRequestInfo(ResultReceiver receiver, Intent intent, String type) {
        intent.putExtra("TYPE", type);
        intent.putExtra("RESULT_RECEIVER", receiver);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }
}
