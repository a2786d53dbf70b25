/*
 * Reads of typed intent extras that exist from API 33 on.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public final class Api33 {
    private Api33() {
    }

    /** The shared streams of a SEND_MULTIPLE intent, or null. */
    public static ArrayList<Uri> getStreams(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    /** The shared stream of a SEND intent, or null. */
    public static Uri getStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
