package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import dev.exact.canvas.CredentialSheets;
import dev.exact.canvas.Exact;
import dev.exact.canvas.Extensions;
import dev.exact.canvas.Owner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.android.controller.ActivityController;

/**
 * The engine's side for the sign-in, passkey and presence tests: request records in the word
 * layout Requests reads, handed in as the owner hands the engine's requests to the main thread,
 * and what the app hands back to the engine, taken on the owner thread.
 */
final class CredentialEngine {
    static final int MODULE = 11;
    static final int PRESENCE = 12;

    private CredentialEngine() {
    }

    /** Hands one record to the app on the main thread, as the owner does. */
    static void request(int kind, int id, String payload) {
        Exact.INSTANCE.getOwner().getAsked$canvas().invoke(ExtensionEngine.record(kind, id, payload), null);
        idle();
    }

    static void module(int id, String payload) {
        request(MODULE, id, payload);
    }

    /** The owner's work held while [action] runs: what was handed, and the engine calls posted. */
    static final class Held {
        final JSONArray handed;
        final List<String> posted;

        Held(JSONArray handed, List<String> posted) {
            this.handed = handed;
            this.posted = posted;
        }

        /**
         * The one reply to request [id]: an answer's JSON value, or {"error", "message"} for a
         * refusal. Fails unless exactly one reply names the id.
         */
        Object reply(int id) throws Exception {
            List<Object> found = new ArrayList<>();
            for (int i = 0; i < handed.length(); i++) {
                Object item = handed.get(i);
                if (item instanceof JSONArray && ((JSONArray) item).getInt(0) == id) {
                    found.add(new JSONTokener(((JSONArray) item).getString(1)).nextValue());
                } else if (item instanceof JSONObject && ((JSONObject) item).optInt("id", -1) == id
                        && ((JSONObject) item).has("error")) {
                    found.add(item);
                }
            }
            assertEquals("replies to request " + id + " in " + handed, 1, found.size());
            return found.get(0);
        }

        /** The presence answers posted for the engine, in order. */
        List<JSONObject> presence() throws Exception {
            List<JSONObject> out = new ArrayList<>();
            for (String text : posted) {
                if (text.startsWith("{") && text.contains("\"call\"")) out.add(new JSONObject(text));
            }
            return out;
        }
    }

    /**
     * Runs [action] on the main thread while the owner thread is held; then reads the engine calls
     * the app posted to the owner meanwhile (the JSON text they carry), and takes on the owner
     * thread what was handed, before the owner's own deliveries reach it.
     */
    static Held hold(Runnable action) throws Exception {
        Owner owner = Exact.INSTANCE.getOwner();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        CompletableFuture<String> out = new CompletableFuture<>();
        Looper[] looper = new Looper[1];
        owner.call(() -> {
            try {
                looper[0] = Looper.myLooper();
                held.countDown();
                go.await();
                out.complete(owner.agentTurn(null));
            } catch (Exception e) {
                out.completeExceptionally(e);
            }
            return Unit.INSTANCE;
        });
        List<String> posted = new ArrayList<>();
        try {
            held.await(5, TimeUnit.SECONDS);
            action.run();
            idle();
            MessageQueue queue = looper[0].getQueue();
            synchronized (queue) {
                for (Message m = (Message) field(queue, "mMessages"); m != null; m = (Message) field(m, "next")) {
                    strings(m.getCallback(), 3, posted);
                }
            }
        } finally {
            go.countDown();
        }
        return new Held(new JSONArray(out.get(5, TimeUnit.SECONDS)), posted);
    }

    /** The strings a posted call carries, looked for through what its closures capture. */
    private static void strings(Object closure, int depth, List<String> out) throws Exception {
        if (closure == null || depth == 0) return;
        for (Field f : closure.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
            f.setAccessible(true);
            Object value = f.get(closure);
            if (value instanceof String) out.add((String) value);
            else if (value instanceof Runnable || value instanceof kotlin.Function) strings(value, depth - 1, out);
        }
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * What a new process starts with: no extension made or bound yet, no webauthn field marked
     * and no credential sheet filed. The app's singletons otherwise outlive each test's application.
     * The device refuses (no Play services, no provider answering) until a test sets it otherwise.
     */
    static void freshProcess() throws Exception {
        CredentialDevice.refuse();
        Field made = Extensions.class.getDeclaredField("made");
        made.setAccessible(true);
        ((Map<?, ?>) made.get(null)).clear();
        Field webauthn = Extensions.class.getDeclaredField("webauthn");
        webauthn.setAccessible(true);
        ((java.util.Set<?>) webauthn.get(null)).clear();
        Field application = Extensions.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, null);
        Extensions.INSTANCE.setCredentials(new CredentialSheets());
    }

    /** Starts the app as the launcher does. */
    static ActivityController<MainActivity> launch() throws Exception {
        freshProcess();
        return Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
