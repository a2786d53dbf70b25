/*
 * Clears site data of one persist: partition's WebView profile through Chromium support-library
 * boundary interfaces. Checks run in a fixed order: partition form, device support, known profile,
 * then types. The first failure ends the call with a NotSupportedError, NotFoundError or
 * SyntaxError pair. "*" deletes all browsing data of the profile; otherwise only cookies can be
 * cleared on their own, and the callback gets null once done.
 */
package dev.exact.canvas;

import android.webkit.WebStorage;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewFeature;

import unnamed.ArrayUtils;
import unnamed.Equality;
import unnamed.ResultCallback;

public final class FrameStorage {
    public static final FrameStorage INSTANCE = new FrameStorage();
    
    private FrameStorage() {
    }
    
    /**
     * Clears the given types ("cookies", "storage", "cache" or "*") of a
     * persist: partition's profile; the callback gets null once done, or a
     * pair of error name and message.
     */
    public static final void clearSiteData(String partition, List<String> types, ResultCallback callback) {
        partition.getClass();
        types.getClass();
        callback.getClass();
        try {
            // Anything outside persist: or rejected by Partitions.valid is refused before the
            // profile store is touched.
            if (!partition.startsWith("persist:") || !Partitions.INSTANCE.valid(partition)) {
                fail(callback, "NotSupportedError", "Android keeps only persist: partitions; " + partition + " is not one");
                return;
            }
            if (!Partitions.INSTANCE.getKept()) {
                fail(callback, "NotSupportedError", "this device's WebView keeps no partitions");
                return;
            }
            String name = Partitions.INSTANCE.profile(partition);
            // ProfileStore.getInstance throws without MULTI_PROFILE.
            ProfileStore companion = ProfileStore.getInstance();
            // A profile exists only once some frame has named the partition, so an unknown
            // partition fails here before its types are checked: an unknown partition with a bad
            // type reports NotFoundError, not SyntaxError.
            if (!companion.getAllProfileNames().contains(name)) {
                fail(callback, "NotFoundError", "no frame of this app has named the partition " + partition);
                return;
            }
            String type = null;
            // Finds the first type outside the four known ones; ["cookies", "bogus"] fails with a
            // SyntaxError naming bogus.
            Iterator<String> it = types.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String next = it.next();
                if (!ArrayUtils.listOf(new String[]{"cookies", "storage", "cache", "*"}).contains(next)) {
                    type = next;
                    break;
                }
            }
            if (type != null) {
                fail(callback, "SyntaxError", type + " is not a type; the types are \"cookies\", \"storage\", \"cache\" and \"*\"");
                return;
            }
            Profile profile = ProfileStore.getInstance().getProfile(name);
            if (profile == null) {
                fail(callback, "NotFoundError", "the profile of " + partition + " is gone");
                return;
            }
            // "*" overrides every other listed type and clears the whole profile through
            // deleteBrowsingData.
            if (types.contains("*")) {
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
                    fail(callback, "NotSupportedError", "this device's WebView cannot clear a profile (DELETE_BROWSING_DATA)");
                    return;
                }
                WebStorage webStorage = profile.getWebStorage();
                // Run inline on the thread that finishes the deletion, then the callback gets null.
                WebStorageCompat.deleteBrowsingData(webStorage, Runnable::run, () -> FrameStorage.reportCleared(callback));
                return;
            }
            // type is still null here, because a bad type returned above; this loop picks the first
            // storage or cache entry.
            it = types.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String next = it.next();
                if (Equality.areEqual(next, "storage") || Equality.areEqual(next, "cache")) {
                    type = next;
                    break;
                }
            }
            if (type != null) {
                // "storage" or "cache" without "*" cannot be cleared alone, so ["cookies",
                // "cache"] fails and clears nothing.
                fail(callback, "NotSupportedError", "Android's WebView clears a profile's " + type + " only with all its data (\"*\")");
            } else if (!types.contains("cookies")) {
                // Reached with an empty list, which reports success without clearing anything.
                callback.invoke(null);
            } else {
                // The callback runs only after removal completes; flush then persists the emptied
                // cookie store.
                profile.getCookieManager().removeAllCookies(value -> {
                    profile.getCookieManager().flush();
                    FrameStorage.reportCleared(callback);
                });
            }
        } catch (RuntimeException e) {
            // A runtime failure from the WebView becomes a NotSupportedError pair instead of
            // escaping to the caller.
            fail(callback, "NotSupportedError", "the WebView could not clear: " + e);
        }
    }
    
    public static void reportCleared(ResultCallback callback) {
        callback.invoke(null);
    }
    
    /**
     * The pair is the error name, then the message with a "clearSiteData: " prefix.
     */
    private static final void fail(ResultCallback callback, String code, String message) {
        callback.invoke(new Pair(code, "clearSiteData: " + message));
    }
}
