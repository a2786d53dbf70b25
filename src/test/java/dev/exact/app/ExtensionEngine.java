package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import dev.exact.canvas.Activations;
import dev.exact.canvas.Exact;
import dev.exact.canvas.Extensions;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's side for the extension tests: MODULE records in the word layout Requests reads,
 * handed in as the owner hands the engine's requests to the main thread, and what the app hands
 * back to the engine, taken on the owner thread as the agent's turn takes it.
 */
final class ExtensionEngine {
    static final int MODULE = 11;

    private ExtensionEngine() {
    }

    /** One record: kind, id, payload length, then [text] as a length-prefixed string. */
    static int[] record(int kind, int id, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int words = (bytes.length + 3) / 4;
        int[] out = new int[4 + words];
        out[0] = kind;
        out[1] = id;
        out[2] = 1 + words;
        out[3] = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            out[4 + i / 4] |= (bytes[i] & 0xff) << (8 * (i % 4));
        }
        return out;
    }

    /** Hands one MODULE record to the app on the main thread, as the owner does. */
    static void module(int id, String payload) {
        Exact.INSTANCE.getOwner().getAsked$canvas().invoke(record(MODULE, id, payload), null);
        idle();
    }

    /**
     * Runs [action] on the main thread while the owner thread is held, then takes on the owner
     * thread what was handed to the engine meanwhile, before the owner's own deliveries reach it.
     */
    static JSONArray handed(Runnable action) throws Exception {
        return ModuleEngine.handed(null, action);
    }

    /**
     * The one reply to request [id]: an answer's JSON value, or {"error", "message"} for a
     * refusal. Fails unless exactly one reply names the id.
     */
    static Object reply(JSONArray handed, int id) throws Exception {
        List<Object> found = new ArrayList<>();
        for (int i = 0; i < handed.length(); i++) {
            Object item = handed.get(i);
            if (item instanceof JSONArray && ((JSONArray) item).getInt(0) == id) {
                found.add(new org.json.JSONTokener(((JSONArray) item).getString(1)).nextValue());
            } else if (item instanceof JSONObject && ((JSONObject) item).optInt("id", -1) == id
                    && ((JSONObject) item).has("error")) {
                found.add(item);
            }
        }
        assertEquals("replies to request " + id + " in " + handed, 1, found.size());
        return found.get(0);
    }

    /** The change notices among what was handed. */
    static List<String> changed(JSONArray handed) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < handed.length(); i++) {
            if (handed.opt(i) instanceof String) out.add(handed.optString(i));
        }
        return out;
    }

    /**
     * Delivers a broadcast as the system does to a receiver the manifest declares: resolved through
     * the package manager, made with its no-argument constructor, then told.
     */
    static void deliver(Context context, Intent intent) throws Exception {
        List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals("receivers of " + intent, 1, found.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(found.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(context, intent);
        idle();
    }

    /** The user answers the permission prompt [code]: delivered to the activity as the system does. */
    static void answer(android.app.Activity activity, int code, String[] names, int[] grants) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, code), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a new process starts with: no extension made or bound yet and no activation delivered.
     * The app's singletons otherwise outlive each test's application.
     */
    static void freshProcess() throws Exception {
        ((Map<?, ?>) field(Extensions.class, "made").get(null)).clear();
        field(Extensions.class, "application").set(null, null);
        field(Activations.class, "ready").set(null, false);
        ((Collection<?>) field(Activations.class, "held").get(null)).clear();
        ((Map<?, ?>) field(Activations.class, "overflow").get(null)).clear();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
