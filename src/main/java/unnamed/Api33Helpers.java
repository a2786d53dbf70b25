/*
 * Typed Bundle reads of API 33.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

public final class Api33Helpers {
    private Api33Helpers() {
    }

    /**
     * Reads the profile picture Uri under the sign-in library's key with API 33's typed
     * getParcelable; null when absent.
     */
    public static Uri getProfilePictureUri(Bundle data) {
        return data.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", Uri.class);
    }
}
