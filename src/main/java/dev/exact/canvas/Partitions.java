/*
 * Decides whether an iframe's partition can be kept and maps it to a WebView profile name. refusal
 * checks a frame's partition name, scheme, the WebView features, sandbox and URL in order and
 * returns the first error; profile(JSONObject) gives a profile only when refusal has none. enter
 * moves a WebView onto a profile and records it in a static set. flush later writes the default
 * and recorded cookie jars to disk, but only once the made flag is set, and then trims the set to
 * the canonical profiles.
 */
package dev.exact.canvas;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kotlin.Pair;

import org.json.JSONObject;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.ListUtils;
import unnamed.StringUtils;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Regex;

/**
 * Iframe partitions: a {@code persist:} partition is a WebView profile of its
 * own, with its own cookie jar. They are kept only where the WebView has
 * {@code MULTI_PROFILE} and {@code NAVIGATION_LISTENER}; elsewhere a partition
 * is refused.
 */
public final class Partitions {

    public static final Partitions INSTANCE = new Partitions();

    // A partition name without its persist: prefix.
    private static final Regex NAME =
        new Regex("[A-Za-z0-9._-]{1,64}");

    /**
     * All five are logged by keeps, but only the first two decide getKept.
     */
    private static final List<String> FEATURES = ListUtils.listOf(new String[]{"MULTI_PROFILE", "NAVIGATION_LISTENER", "JS_INJECTION_IN_FRAME_AND_WORLD", "DOCUMENT_START_SCRIPT", "WEB_MESSAGE_LISTENER"});

    /** The profiles a WebView has been moved onto, for {@link #flush}. */
    private static final Set<String> entered = new LinkedHashSet<>();

    /**
     * Static, so shared by all callers. Until it is set, flush writes nothing.
     */
    private static boolean made;

    private Partitions() {}

    /**
     * Marks that the plan has frames, logs the WebView version and which of the
     * features this class cares about it supports, and answers {@link #getKept()}.
     */
    public static boolean keeps() {
        // Set before anything else, so it happens even when partitions turn out not to be kept.
        PaintedOrigins.Companion.setPlanHasFrames(true);
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(FEATURES, 10));
        // A LinkedHashMap logs the features in list order, with at least 16 buckets.
        Map<String, Boolean> available = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (String feature : FEATURES) available.put(feature, WebViewFeature.isFeatureSupported(feature));
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        // Logs "null" for the version when no WebView package is reported.
        Log.i("exact", "iframe partitions: WebView " + (webView == null ? null : webView.versionName) + "; " + available);
        return Partitions.INSTANCE.getKept();
    }

    /** The profile a partition's cookies are kept under: the partition name without persist:, behind a prefix. */
    public String profile(String name) {
        // The prefix is chosen on every call, so "persist:shop" gives "exact.persist.shop", or
        // "exact.agent.shop" while agentCarried is true. A bare "shop" gives the same result.
        String prefix = AgentDriveKt.agentCarried() ? "exact.agent." : "exact.persist.";
        return prefix.concat(StringUtils.removePrefix(name, "persist:"));
    }

    /** The profile an iframe's partition is kept under. Null when the frame has no partition or its partition is refused. */
    public String profile(JSONObject frame) {
        String partition = FrameGuestKt.partition(frame);
        // refusal runs again here, so a refused partition never gets a profile.
        return partition == null || refusal(frame) != null ? null : profile(partition);
    }

    public boolean valid(String partition) {
        // Only the prefix is stripped before a whole-string match, so "persist:" alone leaves an
        // empty name and fails, as does "persist:a b".
        return NAME.toPattern().matcher(StringUtils.removePrefix(partition, "persist:")).matches();
    }

    /** Whether this WebView keeps partitions at all: it needs profiles and the navigation listener. */
    public boolean getKept() {
        // Both flags are required. The other listed features do not change the answer.
        return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE) && WebViewFeature.isFeatureSupported(WebViewFeature.NAVIGATION_LISTENER);
    }

    public boolean getMade() {
        return made;
    }

    public void setMade(boolean made) {
        Partitions.made = made;
    }

    /**
     * Why a frame's partition cannot be kept, as an error name and a message;
     * null when the frame has no partition or it can be kept.
     */
    public Pair<String,String> refusal(JSONObject frame) {
        String partition = FrameGuestKt.partition(frame);
        if (partition == null) return null;
        String origin = FrameGuestKt.text(frame, "src");
        // Checks run in a fixed order and the first failure wins. "persist:" fails here as a
        // SyntaxError, while "shop" passes and is refused next.
        if (!valid(partition)) return new Pair<String,String>("SyntaxError", new StringBuilder().append("partition \"").append(partition).append("\" is not a partition name: persist: and 1 to 64 of A-Z a-z 0-9 . _ -, or the same without persist:").toString());
        if (!partition.startsWith("persist:")) return new Pair<String,String>("NotSupportedError", new StringBuilder().append("partition \"").append(partition).append("\": Android keeps only persist: partitions; it has no profile in memory").toString());
        if (!getKept()) return new Pair<String,String>("NotSupportedError", new StringBuilder().append("partition \"").append(partition).append("\": this device's WebView has no profiles (MULTI_PROFILE) or no navigation listener (NAVIGATION_LISTENER)").toString());
        // isNull is true when the key is absent or JSON null, so any sandbox value, even an empty
        // string, refuses the frame.
        if (!frame.isNull("sandbox")) return new Pair<String,String>("NotSupportedError", "an iframe with a partition takes no sandbox: a top-level WebView cannot sandbox its page");
        if (!web(origin)) return new Pair<String,String>("NotSupportedError", new StringBuilder().append("a partitioned frame shows web pages; ").append(origin).append(" is not an http, https or about:blank URL").toString());
        return null;
    }

    /** Whether a partitioned frame may show this URL: empty, about:blank, or http(s) with a host. */
    public boolean web(String origin) {
        // The empty string and about:blank in any case pass without parsing.
        if (origin.length() == 0 || origin.equalsIgnoreCase("about:blank")) return true;
        Uri uri = Uri.parse(origin);
        return CollectionUtils.contains(ArrayUtils.setOf(new String[]{"http","https"}), uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT)) && uri.getHost() != null && uri.getHost().length() != 0;
    }

    /** Moves this WebView onto the named profile. Throws where the WebView has no profiles. */
    public void enter(WebView view, String profile) {
        // WebViewCompat checks MULTI_PROFILE before the profile is set (and throws without it), so
        // a failure leaves the view and the recorded set unchanged.
        WebViewCompat.setProfile(view, profile);
        // Recorded only after setProfile returns, so flush sees only profiles actually entered.
        entered.add(profile);
    }

    /**
     * Writes the default cookie jar and those of the profiles entered so far to
     * disk, then forgets the entered profiles that are not in {@code canonical}.
     */
    public void flush(Set<String> canonical) {
        // While made is false, even the default cookie jar is not flushed.
        if (!made) return;
        CookieManager.getInstance().flush();
        if (entered.isEmpty()) return;

        ProfileStore store = ProfileStore.getInstance();
        for (String name : entered) {
            Profile held = store.getProfile(name);
            // A recorded name with no profile in the registry is skipped.
            if (held == null) continue;
            CookieManager cookies = held.getCookieManager();
            if (cookies != null) cookies.flush();
        }
        // Entered profiles outside canonical are forgotten after this flush and are not flushed
        // again unless entered anew.
        entered.retainAll(canonical);
    }
}
