/*
 * Drives extensions as the engine does. MODULE records are handed in on the main thread while the
 * owner thread is held, and replies and change notices are read back from what the app handed the
 * engine. Each test starts from cleared extension and activation state with MainActivity launched.
 * The tests cover routing to a named extension, refusal of malformed payloads, sync reads, resume
 * notices, activity results, and the sharing of permission prompts.
 */
package dev.exact.app;

import static dev.exact.app.ExtensionEngine.changed;
import static dev.exact.app.ExtensionEngine.handed;
import static dev.exact.app.ExtensionEngine.module;
import static dev.exact.app.ExtensionEngine.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import dev.exact.canvas.Cause;
import dev.exact.canvas.ExtensionContext;
import dev.exact.canvas.Extensions;
import dev.exact.canvas.ModuleSession;
import dev.exact.canvas.NativeModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Clears extension state before the launch, so an extension made by an earlier test cannot
        // answer here.
        ExtensionEngine.freshProcess();
        controller = Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName()));
        activity = controller.get();
    }

    @Test
    public void anEngineCallReachesTheRostersExtension() throws Exception {
        // The module call runs with the owner thread held; reply picks out the single answer to id
        // 1.
        JSONArray handed = handed(() -> module(1, "{\"extension\":\"notifications\",\"source\":\"notificationStatus\"}"));
        JSONObject status = (JSONObject) reply(handed, 1);
        assertTrue(status.getBoolean("available"));
        // The notifications status lists the Android channels, and the first is "default".
        assertEquals("default", status.getJSONObject("android").getJSONArray("channels").getJSONObject(0).getString("id"));
    }

    @Test
    public void payloadsOutOfShapeAreRefusedOnce() throws Exception {
        JSONArray handed = handed(() -> {
            // No source: refused.
            module(1, "{\"extension\":\"notifications\"}");
            // Unknown extension: refused.
            module(2, "{\"extension\":\"nobody\",\"source\":\"x\"}");
            // The source is not a string: refused.
            module(3, "{\"extension\":\"notifications\",\"source\":5}");
            // 4294967296 is 2^32, one past the largest unsigned 32-bit value: refused.
            module(4, "{\"extension\":\"notifications\",\"cancel\":4294967296}");
            // 4294967295 is 2^32 − 1, the largest such value: accepted.
            module(5, "{\"extension\":\"notifications\",\"cancel\":4294967295}");
            // Not JSON at all.
            module(6, "not json");
            // The named source vibrate is refused as well.
            module(7, "{\"extension\":\"notifications\",\"source\":\"vibrate\"}");
        });
        // reply asserts exactly one match per id, so each malformed request gets a single refusal.
        for (int id = 1; id <= 4; id++) {
            assertEquals("request " + id, "NotSupportedError", ((JSONObject) reply(handed, id)).getString("error"));
        }
        // The accepted cancel answers with an empty object.
        assertEquals(0, ((JSONObject) reply(handed, 5)).length());
        assertEquals("NotSupportedError", ((JSONObject) reply(handed, 6)).getString("error"));
        assertEquals("NotSupportedError", ((JSONObject) reply(handed, 7)).getString("error"));
    }

    @Test
    public void syncReadsWithoutAReaderAreNotSupported() throws Exception {
        // A sync read with no reader answers "=" followed by the error JSON.
        String answer = ModuleSession.sync("{\"extension\":\"passkeys\",\"sync\":\"getClientCapabilities\"}");
        assertEquals("=" + new JSONObject().put("error", "NotSupportedError"), answer);
    }

    @Test
    public void resumeReachesEveryExtensionMade() throws Exception {
        // Makes two extensions, then turns notifications off so that resume has a change to
        // report.
        module(1, "{\"extension\":\"notifications\",\"source\":\"notificationStatus\"}");
        module(2, "{\"extension\":\"sign-in\",\"foreground\":true}");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Pause then resume with the owner held; each extension made posts a notice named
        // extension.source.
        List<String> changed = changed(handed(() -> controller.pause().resume()));
        assertTrue(changed.toString(), changed.contains("notifications.notificationStatus"));
        assertTrue(changed.toString(), changed.contains("sign-in.getIdentityCapabilities"));
    }

    @Test
    public void activityResultsReachTheStart() {
        ExtensionContext context = new ExtensionContext(RuntimeEnvironment.getApplication(), "notifications", null);
        int[] result = {0};
        context.startActivityForResult(new Intent("exact.test.PICK"), failure -> Unit.INSTANCE, (code, data) -> {
            result[0] = code;
            return Unit.INSTANCE;
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only bits 12 to 15 of the request code are fixed (0x5000); the lower 12 bits may vary.
        assertEquals(0x5000, started.requestCode & 0xF000);
        // Delivering the result for that intent calls the result lambda with RESULT_OK.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, result[0]);
    }

    @Test
    public void onePromptAtATimeAndRequestsForTheSameSetShareIt() throws Exception {
        ExtensionContext context = new ExtensionContext(RuntimeEnvironment.getApplication(), "notifications", null);
        Cause app = new Cause("app", "", false, null, null);
        List<Set<String>> answers = new ArrayList<>();
        Function1<Set<String>, Unit> answered = names -> {
            answers.add(names);
            return Unit.INSTANCE;
        };
        context.requestPermissions(app, new String[] {CAMERA, AUDIO}, answered);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // The same set, reordered and with a duplicate, joins the open prompt; AUDIO alone is a
        // different set, so it waits.
        context.requestPermissions(app, new String[] {AUDIO, CAMERA, AUDIO}, answered);
        context.requestPermissions(app, new String[] {AUDIO}, answered);
        // No new prompt opens while the first is open.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());

        // CAMERA is granted and AUDIO denied.
        ExtensionEngine.answer(activity, first.requestCode, new String[] {CAMERA, AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Both sharers hear only the granted CAMERA; the third request is not answered yet.
        assertEquals(List.of(Set.of(CAMERA), Set.of(CAMERA)), answers);
        // The waiting AUDIO request prompts next.
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(AUDIO), List.of(second.requestedPermissions));
        // An answer carrying the first prompt's code is ignored now.
        ExtensionEngine.answer(activity, first.requestCode, new String[] {AUDIO}, new int[] {0});
        assertEquals(2, answers.size());
        // 0 is PERMISSION_GRANTED; the matching code answers the third request with AUDIO.
        ExtensionEngine.answer(activity, second.requestCode, new String[] {AUDIO}, new int[] {0});
        assertEquals(Set.of(AUDIO), answers.get(2));
    }
}
