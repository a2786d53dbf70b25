/*
 * Checks the region store and its wake hook on a launched app. A region put through one store, and
 * its enter transition, are seen through a second store taken from the application context.
 * ExactRegions.wake reaches the listener only after ModuleEngine.idle, and reports false once the
 * listener is cleared.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import dev.exact.canvas.ExactRegions;
import dev.exact.canvas.RegionStore;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionsTest {
    @Test
    public void watchedRegionsAreKeptAndTheWakeRunsOnTheMainThread() throws Exception {
        Context context = Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName())).get();
        RegionStore store = ExactRegions.store(context);
        assertTrue(store.put(new JSONObject().put("name", "home").put("latitude", 1.5).put("longitude", 2.5).put("radius", 100)));
        // Entering home at time 12.0 leaves one pending event for it, read below as enter, with
        // inside true in the answer.
        store.transition("home", true, 12.0, null);
        // An unknown region's transition is dropped.
        store.transition("work", true, 13.0, null);

        RegionStore again = ExactRegions.store(context.getApplicationContext());
        assertEquals(1, again.pending().size());
        assertEquals("enter", again.pending().get(0).getJSONObject("pending").getString("event"));
        assertEquals("[{\"name\":\"home\",\"latitude\":1.5,\"longitude\":2.5,\"radius\":100,\"inside\":true}]",
                again.answer().toString());
        assertTrue(again.delivered("home"));
        // delivered clears the pending entry, and the first store sees that too.
        assertEquals(0, store.pending().size());

        AtomicInteger woke = new AtomicInteger();
        Function0<Unit> callback = () -> {
            woke.incrementAndGet();
            return Unit.INSTANCE;
        };
        ExactRegions.listen(callback);
        assertTrue(ExactRegions.wake(context));
        // wake reports true but has not yet called the listener; it runs once ModuleEngine.idle is
        // called.
        assertEquals(0, woke.get());
        ModuleEngine.idle();
        assertEquals(1, woke.get());
        ExactRegions.listen(null);
        // With the listener removed, wake reports false.
        assertFalse(ExactRegions.wake(context));
    }
}
