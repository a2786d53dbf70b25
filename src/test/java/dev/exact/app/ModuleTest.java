/*
 * These Robolectric tests cover the module session that the engine opens for the feedback module.
 * They check its direct calls, requests passed through ModuleEngine as records, single replies,
 * shake counting from a shadow accelerometer, timers and change notices, and synchronous extension
 * reads. A direct call answers a string whose first character marks the outcome: '=' before a JSON
 * value, or '!' before an error message. Requests passed through ModuleEngine.handed come back as
 * a JSONArray of entries, and replyTo picks out the entry for one request id.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;

import dev.exact.canvas.Exact;
import dev.exact.canvas.ExactModuleContext;
import dev.exact.canvas.ExactReply;
import dev.exact.canvas.ModuleSession;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import unnamed.ShakeSensorListener;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * This value is passed as the first argument of ExtensionEngine.record for every module
     * request in these tests.
     */
    private static final int MODULE = 11;

    /** The process's one owner outlives each test: the session a test opened ends with it. */
    @After
    public void endSession() {
        ModuleSession session = ModuleSession.Companion.getCurrent();
        if (session != null) {
            session.end();
        }
    }

    /**
     * Launches MainActivity and returns its application context, on which sessions are opened.
     */
    private static Context started() {
        return Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName()))
                .get().getApplicationContext();
    }

    /** The first entry handed for request [id]: an answer [id, value] or a refusal {id, error, message}. */
    private static Object replyTo(JSONArray handed, int id) throws Exception {
        // Array entries are matched on index 0 and object entries on "id". The default of -1 keeps
        // an object without an id from matching. For example, in [[7,"x"]] id 7 finds the array.
        Object found = null;
        for (int i = 0; i < handed.length(); i++) {
            Object entry = handed.get(i);
            boolean mine = entry instanceof JSONArray ? ((JSONArray) entry).getInt(0) == id
                    : entry instanceof JSONObject && ((JSONObject) entry).optInt("id", -1) == id;
            if (mine) {
                // A second match for the same id fails here, so this helper also proves that each
                // request is answered only once.
                assertTrue("one reply to " + id + " in " + handed, found == null);
                found = entry;
            }
        }
        assertNotNull("a reply to " + id + " in " + handed, found);
        return found;
    }

    @Test
    public void theEngineOpensTheFeedbackModuleAndItAnswersDevice() throws Exception {
        ModuleSession session = ModuleSession.open(started());
        // getModule$canvas is how Java sees a Kotlin internal getter. Opening the session must
        // also install it on the shared owner.
        assertSame(session, Exact.INSTANCE.getOwner().getModule$canvas());
        assertSame(session, ModuleSession.Companion.getCurrent());
        String answer = session.call("{\"op\":\"device\"}");
        // A successful answer is '=' followed by JSON, so the first character is checked and then
        // dropped before parsing.
        assertEquals('=', answer.charAt(0));
        JSONObject device = new JSONObject(answer.substring(1));
        assertEquals(Build.VERSION.RELEASE, device.getString("osVersion"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getString("deviceModel"));
    }

    @Test
    public void unknownOpsAndAMissingSessionAreRefused() throws Exception {
        Context context = started();
        // Before the engine opens the session, a module request is refused.
        JSONArray early = ModuleEngine.handed(ExtensionEngine.record(MODULE, 3, "{\"op\":\"capture\"}"), () -> { });
        // Before any session is open, the request is refused with an object entry that carries the
        // error, not with an array answer.
        assertEquals("NotSupportedError", ((JSONObject) replyTo(early, 3)).getString("error"));

        ModuleSession session = ModuleSession.open(context);
        // An unknown op is answered directly with a '!' message, and unparseable input is answered
        // the same way.
        assertEquals("!Feedback answers device, events and capture", session.call("{\"op\":\"shout\"}"));
        assertTrue(session.call("not json").startsWith("!"));
        JSONArray handed = ModuleEngine.handed(ExtensionEngine.record(MODULE, 4, "{\"op\":\"device\"}"), () -> { });
        JSONObject refused = (JSONObject) replyTo(handed, 4);
        // Through the engine path only capture is served, so device is refused with error "Error"
        // and this message.
        assertEquals("Error", refused.getString("error"));
        assertEquals("Feedback.later answers capture", refused.getString("message"));
    }

    @Test
    public void captureCopiesTheWindowAndAnswersOnce() throws Exception {
        ModuleSession.open(started());
        JSONArray handed = ModuleEngine.handed(ExtensionEngine.record(MODULE, 7, "{\"op\":\"capture\"}"), () -> { });
        // The value at index 1 is the JSON text of a string. Wrapping it in brackets and parsing
        // it unquotes it, so "\"data:...\"" becomes data:....
        String value = new JSONArray("[" + ((JSONArray) replyTo(handed, 7)).getString(1) + "]").getString(0);
        assertTrue(value, value.startsWith("data:image/png;base64,"));
    }

    @Test
    public void aReplyIsSentOnce() throws Exception {
        ModuleSession session = ModuleSession.open(started());
        JSONArray handed = ModuleEngine.handed(null, () -> {
            // After the first send, the later fail and send hand nothing more, so replyTo finds
            // the single {} answer.
            ExactReply reply = new ExactReply(9, session);
            reply.send(new JSONObject());
            reply.fail("late");
            reply.send(new JSONObject());
        });
        assertEquals("{}", ((JSONArray) replyTo(handed, 9)).getString(1));
    }

    private static SensorManager sensors(Context context) {
        SensorManager manager = context.getSystemService(SensorManager.class);
        // An accelerometer is registered with the shadow before the session opens, so the session
        // has a sensor to listen to.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return manager;
    }

    private static void shake(SensorManager manager, float g) {
        // The acceleration on the z axis is g times Earth gravity. For example, 3f gives about
        // 29.4 m/s².
        float force = g * SensorManager.GRAVITY_EARTH;
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0f, 0f, force}).build());
    }

    private static int shakes(ModuleSession session) throws Exception {
        // Asks for events with shake on, drops the leading '=', and reads the count.
        return new JSONObject(session.call("{\"op\":\"events\",\"shake\":true}").substring(1)).getInt("shakes");
    }

    @Test
    public void eventsCountShakesUntilTheSessionEnds() throws Exception {
        Context context = started();
        SensorManager manager = sensors(context);
        ModuleSession session = ModuleSession.open(context);
        // The first events call reports 0 shakes and accepts capture. The listener shows up only
        // after the main looper idles.
        JSONObject events = new JSONObject(session.call("{\"op\":\"events\",\"shake\":true,\"screenshot\":true}").substring(1));
        assertEquals(0, events.getInt("shakes"));
        assertTrue(events.getBoolean("capture"));
        ModuleEngine.idle();
        ShadowSensorManager shadow = shadowOf(manager);
        assertEquals(1, shadow.getListeners().size());
        SensorEventListener listener = shadow.getListeners().get(0);
        assertTrue(listener instanceof ShakeSensorListener);

        shake(manager, 3f);
        assertEquals(1, shakes(session));

        session.end();
        // Ending the session unregisters the listener once the looper has run.
        ModuleEngine.idle();
        assertFalse(shadow.hasListener(listener));
    }

    @Test
    public void aShakeMustPassTheThresholdAndTheQuietTime() throws Exception {
        Context context = started();
        SensorManager manager = sensors(context);
        ModuleSession session = ModuleSession.open(context);
        // This first events call starts listening, and the idle that follows lets the registration
        // run.
        shakes(session);
        ModuleEngine.idle();
        // 2.6 g is not counted but 2.8 g is, so the shake threshold lies between the two.
        shake(manager, 2.6f);
        assertEquals(0, shakes(session));
        shake(manager, 2.8f);
        assertEquals(1, shakes(session));
        // A strong shake 400 ms after a counted one is still ignored, while one 600 ms after it
        // counts, which takes the total to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shake(manager, 4f);
        assertEquals(1, shakes(session));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shake(manager, 4f);
        assertEquals(2, shakes(session));
    }

    @Test
    public void moduleTimersAndChangeNoticesReachTheEngine() throws Exception {
        ModuleSession session = ModuleSession.open(started());
        ExactModuleContext context = new ExactModuleContext(RuntimeEnvironment.getApplication(), session);
        AtomicInteger ran = new AtomicInteger();
        JSONArray handed = ModuleEngine.handed(null, () -> {
            // The expected hand-off shows timer ids counted from 1, and a negative delay handed on
            // as a due time of 0. A change notice is handed on as a bare string.
            context.after(1.5, () -> {
                ran.incrementAndGet();
                return Unit.INSTANCE;
            });
            context.after(-3, () -> Unit.INSTANCE);
            context.changed("feedback.events");
        });
        // The replace makes the check independent of whether the JSON writer prints the zero due
        // time as 0.0 or 0.
        assertEquals("[{\"timer\":1,\"due\":1.5},{\"timer\":2,\"due\":0},\"feedback.events\"]",
                handed.toString().replace("\"due\":0.0", "\"due\":0"));
        // The engine fires the timer by its id; a timer fires once.
        session.timer(1);
        // Firing timer 1 a second time runs nothing, so ran stays at 1.
        session.timer(1);
        assertEquals(1, ran.get());

        session.end();
        // After the session ends, a new timer reaches the engine as nothing at all.
        JSONArray after = ModuleEngine.handed(null, () -> context.after(0, () -> Unit.INSTANCE));
        assertEquals(0, after.length());
    }

    @Test
    public void synchronousExtensionReadsGoThroughTheRoster() {
        started();
        // Only a synchronous roster entry reads; others answer NotSupportedError.
        assertEquals("={\"error\":\"NotSupportedError\"}",
                ModuleSession.sync("{\"extension\":\"passkeys\",\"sync\":\"status\"}"));
        assertTrue(ModuleSession.sync("{").startsWith("!"));
        ModuleSession session = ModuleSession.open(started());
        assertEquals("={\"error\":\"NotSupportedError\"}",
                session.call("{\"extension\":\"notifications\",\"sync\":\"status\"}"));
    }
}
