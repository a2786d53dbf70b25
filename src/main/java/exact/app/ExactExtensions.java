/*
 * Declares the app's extension roster: a map from extension name to handler, a map from view name
 * to the extension that serves it, an empty start-at-load list and an empty configuration map.
 * Each getter returns the same field every time, so all callers share these instances.
 */
package exact.app;

import dev.exact.canvas.ExtensionRoster;
import dev.exact.canvas.SynchronousExtension;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import android.content.Context;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import unnamed.EmptyList;
import unnamed.EmptyMap;
import unnamed.ExtensionHandler;
import unnamed.GoogleSignInExtension;

/**
 * The extensions this app provides: passkeys, a native sign-in button, and notifications.
 */
public final class ExactExtensions implements ExtensionRoster {

    /**
     * Keys are the names callers use to reach an extension. "sign-in" pairs a synchronous reader
     * method reference with its own handler, while the other two entries are bare handlers.
     */
    public final Map extensions = MapsKt.mapOf(new Pair[] {
        new Pair("passkeys", new ExtensionHandler((byte) 13)),
        new Pair("sign-in", new SynchronousExtension(
            (Function2<Context, JSONObject, JSONObject>) GoogleSignInExtension.helper::read,
            new ExtensionHandler((byte) 14))),
        new Pair("notifications", new ExtensionHandler((byte) 15))
    });

    /** The sign-in button view is served by the sign-in extension. */
    public final Map views = Collections.singletonMap("exact-sign-in-button", "sign-in");

    public final EmptyList startAtLoad = EmptyList.INSTANCE;

    public final EmptyMap config = EmptyMap.INSTANCE;

    @Override
    public Map getConfig() { return config; }

    @Override
    public Map getExtensions() { return extensions; }

    @Override
    public List getStartAtLoad() { return startAtLoad; }

    @Override
    public Map getViews() { return views; }
}
