/*
 * Clears the stored sign-in data for the context, then calls ApiManager.onSignOut when no API
 * client is registered and throws when any client is.
 */
package unnamed;

import android.content.Context;

import java.util.Iterator;

public abstract class GoogleSignInCommon {
	public static final TagLogger LOGGER = new TagLogger("GoogleSignInCommon", new String[0]);

	public static void signOut(Context context) {
		// Storage is cleared before the client check, so it is already empty even when the method
		// throws.
		SignInStorage.forContext(context).clear();
		synchronized (ApiClient.allClients) {}
		Iterator iterator = ApiClient.allClients.iterator();
		// Registered clients do not support signing out here.
		if (iterator.hasNext()) {
			iterator.next();
			throw new UnsupportedOperationException();
		}
		ApiManager.onSignOut();
	}
}
