/*
 * Robolectric tests that launch MainActivity through Launch.start with intents built from extra
 * pairs. They then check the view tree, the process-wide owner held by Exact.INSTANCE, the
 * requested orientation and the agent drive. MainActivity.agentDrive is static, so it is cleared
 * after each test, and also partway through a test where two launches must each build their own
 * drive. Whether the agent ran is found by polling the "exact" log tag while idling the main
 * looper.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import dev.exact.canvas.AgentDrive;
import dev.exact.canvas.Exact;
import dev.exact.canvas.ExactView;
import dev.exact.canvas.Owner;
import dev.exact.canvas.Root;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void forgetDrive() {
        // The drive is static and outlives the activity, so without this a later test's launch
        // could find a drive made by an earlier one.
        MainActivity.agentDrive = null;
    }

    private static Intent intent(String... extras) {
        // Extras come in key-value pairs, so intent("agent", "{}") puts agent="{}". An odd count
        // throws ArrayIndexOutOfBoundsException on the missing value.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    @Test
    public void startsThroughItsOwnJoins() {
        MainActivity activity = Launch.start(intent()).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is the Root, and the Root's first child is the ExactView.
        Root root = (Root) content.getChildAt(0);
        ExactView view = (ExactView) root.getChildAt(0);
        assertNotNull(Exact.INSTANCE.getOwner());
        assertSame(Exact.INSTANCE.getOwner(), view.getOwner());
        assertTrue("boot reported success", view.getStarted());
    }

    @Test
    public void oneOwnerServesTheProcessAndOneGivenUpIsEnded() throws InterruptedException {
        ActivityController<MainActivity> controller = Launch.start(intent());
        Owner owner = Exact.INSTANCE.getOwner();
        // A configuration change makes the activity again: the owner serves the new one.
        controller.recreate();
        // After recreate, controller.get() returns the new activity, and Launch.boots is run on it
        // before its view is checked.
        Launch.boots(controller.get());
        assertSame(owner, Exact.INSTANCE.getOwner());
        assertSame(owner, Records.INSTANCE.view(controller.get()).getOwner());
        assertTrue(Records.INSTANCE.view(controller.get()).getStarted());
        // A launch that runs the engine on the main thread gives the owner up: its thread ends.
        Launch.start(intent("owner", "0"));
        assertNull(Exact.INSTANCE.getOwner());
        // The owner's thread ends on its own, so this polls up to 200 times at 5 ms apart, about
        // one second, before asserting.
        for (int i = 0; i < 200 && !owner.ended; i++) {
            Thread.sleep(5);
        }
        assertTrue(owner.ended);
    }

    @Test
    public void aPortraitPanelIsLockedToPortrait() {
        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT. The default qualifiers give a portrait
        // screen.
        assertEquals(1, Launch.start(intent()).get().getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void aLandscapePanelIsLockedToLandscape() {
        // 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE. The qualifiers above make the screen
        // wider than tall.
        assertEquals(0, Launch.start(intent()).get().getRequestedOrientation());
    }

    @Test
    public void theAgentDriveNeedsTheAgentExtra() {
        // Without the agent extra, drive gives null even when the seed-wait extra is present.
        assertNull(Launch.start(intent("x_agent_seed_wait", "1")).get().drive(null));
        // The drive is static, so it is cleared between the two launches in this test.
        forgetDrive();
        assertTrue(Launch.start(intent("agent", "{}")).get().drive(null) instanceof AgentDrive);
    }

    private static boolean agentRan() {
        // Each of up to 200 rounds checks the log, then idles the main looper and sleeps 5 ms. A
        // false result therefore means no "agent: " line appeared within about a second.
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("exact")) {
                if (item.msg.startsWith("agent: ")) {
                    return true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    @Test
    public void theAgentRunsOnceContentIsUpUnlessItWaitsForTheSeed() {
        // Here the seed-wait value "yes" does not hold the agent back; the next test shows that
        // "1" does.
        Launch.start(intent("agent", "{}", "x_agent_seed_wait", "yes"));
        assertTrue(agentRan());
    }

    @Test
    public void seedWaitHoldsTheAgentUntilTheWindowEnters() {
        ActivityController<MainActivity> controller = Launch.start(intent("agent", "{}", "x_agent_seed_wait", "1"));
        assertFalse(agentRan());
        // Window focus is what releases an agent held by seed wait "1".
        controller.windowFocusChanged(true);
        assertTrue(agentRan());
    }
}
