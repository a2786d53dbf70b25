/*
 * Clears the stored sign-in data for the context, then calls GoogleApiManager.reportSignOut when no API
 * client is registered and throws when any client is.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.logging.Logger;

import java.util.Iterator;

public abstract class GoogleSignInCommon {
	public static final Logger LOGGER = new Logger("GoogleSignInCommon", new String[0]);

	public static void signOut(Context context) {
		// Storage is cleared before the client check, so it is already empty even when the method
		// throws.
		Storage.getInstance(context).clear();
		Iterator iterator = GoogleApiClient.getAllClients().iterator();
		// Registered clients do not support signing out here.
		if (iterator.hasNext()) {
			iterator.next();
			throw new UnsupportedOperationException();
		}
		GoogleApiManager.reportSignOut();
	}
}
