/*
 * Tests of HostedLifecycle, which forwards host lifecycle events to module views registered with
 * made() under a key. Also tests ModuleSizes, which batches size suppliers until the main looper
 * runs. ProbeModule records each lifecycle event it hears by name, so the lists compare exact
 * sequences. The views are plain TextViews on the Robolectric application.
 */
package dev.exact.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleRulesTest {
    private static View view() {
        return new TextView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void lateViewsHearTheStatesTheHostAlreadyReached() {
        HostedLifecycle lifecycle = new HostedLifecycle();
        ProbeModule kind = new ProbeModule();
        View early = view();
        lifecycle.made(early, "a", kind);
        lifecycle.event(ViewLifecycle.START);
        lifecycle.event(ViewLifecycle.RESUME);
        // A repeated RESUME is delivered only once.
        lifecycle.event(ViewLifecycle.RESUME);
        assertEquals(Arrays.asList("CREATE", "START", "RESUME"), kind.seen);

        ProbeModule late = new ProbeModule();
        View waiting = view();
        // A view made after the host has reached RESUME is replayed CREATE, START and RESUME at
        // once.
        lifecycle.made(waiting, "b", late);
        assertEquals(Arrays.asList("CREATE", "START", "RESUME"), late.seen);

        // A view awaiting its first paint hears nothing but memory warnings until it is painted.
        ProbeModule unpainted = new ProbeModule();
        View fresh = view();
        lifecycle.made(fresh, "c", unpainted);
        lifecycle.awaitPaint(fresh);
        // Clearing drops the catch-up events so that only later ones count.
        unpainted.seen.clear();
        lifecycle.event(ViewLifecycle.STOP);
        lifecycle.event(ViewLifecycle.LOW_MEMORY);
        lifecycle.event(ViewLifecycle.START);
        assertEquals(Arrays.asList("LOW_MEMORY"), unpainted.seen);
        // Once painted, the view catches up, but here only START reaches it, not the STOP it
        // missed.
        lifecycle.painted(fresh);
        assertEquals(Arrays.asList("LOW_MEMORY", "START"), unpainted.seen);
        // Stopping a resumed host pauses first.
        assertEquals(Arrays.asList("CREATE", "START", "RESUME", "PAUSE", "STOP", "LOW_MEMORY", "START"), kind.seen);
    }

    @Test
    public void savedStateGoesBackOnceToTheViewMadeUnderItsKey() {
        HostedLifecycle before = new HostedLifecycle();
        ProbeModule kind = new ProbeModule();
        TextView view = (TextView) view();
        before.made(view, "probe:1", kind);
        view.setText("kept");
        // save collects each view's state under its key; ProbeModule writes its text there.
        Bundle saved = before.save();

        HostedLifecycle after = new HostedLifecycle();
        after.restore(saved);
        ProbeModule again = new ProbeModule();
        after.made(view(), "probe:1", again);
        // In a new lifecycle, the first view made under the same key gets the saved Bundle along
        // with CREATE.
        assertEquals("kept", again.restored.getString("text"));
        ProbeModule third = new ProbeModule();
        after.made(view(), "probe:1", third);
        // The saved state is handed out only once, so a second view under the same key gets none.
        assertNull(third.restored);
    }

    @Test
    public void aBindingAddedTwiceBeforeTheFlushSendsOnlyItsLatestSize() {
        // Starts the test with no owner set in Exact.
        Exact.INSTANCE.setOwner(null);
        ModuleBinding first = new ModuleBinding(1, 0, 1, 1L);
        ModuleBinding second = new ModuleBinding(2, 0, 1, 1L);
        AtomicInteger stale = new AtomicInteger();
        AtomicInteger latest = new AtomicInteger();
        AtomicInteger other = new AtomicInteger();
        ModuleSizes.INSTANCE.add(first, () -> {
            stale.incrementAndGet();
            return null;
        });
        ModuleSizes.INSTANCE.add(second, () -> {
            other.incrementAndGet();
            return new JSONArray();
        });
        // Adding first again before the flush replaces its earlier supplier, so the stale supplier
        // must never run.
        ModuleSizes.INSTANCE.add(first, () -> {
            latest.incrementAndGet();
            return new JSONArray();
        });
        // Idling the main looper runs the flush, which calls each remaining supplier once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stale.get());
        assertEquals(1, latest.get());
        assertEquals(1, other.get());
    }
}
