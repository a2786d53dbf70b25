/*
 * These Robolectric tests cover module views in the activity's Root: the Natives layer maps
 * element ids to views built by module kinds. A ProbeModule, registered under "probe", records the
 * creation and lifecycle events its view hears in its seen list. Window surfaces shown by an
 * engine request give their panes the AndroidX view-tree owners, and back handling follows the
 * engine's layers. AgentModuleFinger reports how a module view took an agent's touch.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.activity.ViewTreeOnBackPressedDispatcherOwner;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import dev.exact.canvas.AgentModuleFinger;
import dev.exact.canvas.ExactView;
import dev.exact.canvas.ModuleBinding;
import dev.exact.canvas.Natives;
import dev.exact.canvas.ProbeModule;
import dev.exact.canvas.Root;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.GoogleButton;

@RunWith(RobolectricTestRunner.class)
public class ModuleViewsTest {
    private static ActivityController<MainActivity> start() {
        return Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName()));
    }

    private static Root root(MainActivity activity) {
        // Root is the first child of the content frame. Natives is Root's child 1 and the
        // ExactView reader is child 0.
        return (Root) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Natives natives(MainActivity activity) {
        return (Natives) root(activity).getChildAt(1);
    }

    private static String probe(String text) throws Exception {
        // props is nested as a JSON string, not an object: probe("first") gives
        // {"module":"probe","props":"{\"text\":\"first\"}"}.
        return new JSONObject().put("module", "probe").put("props", new JSONObject().put("text", text).toString()).toString();
    }

    @Test
    public void anElementPlacedWithTheSignInModuleBecomesItsButton() {
        MainActivity activity = start().get();
        Natives natives = natives(activity);
        // module answers whether a view was placed. The width of 300 passed here becomes the
        // view's layout width.
        assertTrue(natives.module(4, 0, 1, 2L, "{\"module\":\"exact-sign-in-button\",\"props\":\"{}\"}", 300, 60));
        View button = natives.getElements().get(4).getView();
        assertTrue(button instanceof GoogleButton);
        assertSame(natives, button.getParent());
        assertEquals(300, button.getLayoutParams().width);
        // A kind the app does not have places nothing.
        assertFalse(natives.module(5, 0, 1, 2L, "{\"module\":\"exact-map\"}", 10, 10));
        assertNull(natives.getElements().get(5));
    }

    @Test
    public void moduleViewsLiveTheActivityLifecycleAndKeepTheirState() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ProbeModule kind = new ProbeModule();
        // Registering the kind under "probe" makes probe(...) JSON resolve to this ProbeModule.
        activity.getHosted$canvas().getModules().put("probe", kind);
        Natives natives = natives(activity);
        assertTrue(natives.module(6, 0, 1, 2L, probe("first"), 200, 40));
        TextView view = (TextView) natives.getElements().get(6).getView();
        // The view came after the activity resumed: it hears CREATE, START and RESUME at once.
        assertEquals(Arrays.asList("create 6", "CREATE", "START", "RESUME"), kind.seen);
        // The same binding with new props updates the existing TextView in place instead of
        // building a new one.
        assertTrue(natives.module(6, 0, 1, 2L, probe("second"), 200, 40));
        assertEquals("second", view.getText().toString());

        controller.pause();
        Bundle out = new Bundle();
        controller.saveInstanceState(out);
        // Saved state lands in the "exact.modules" bundle under the key "probe:6", that is, the
        // kind name and the element id.
        assertEquals("second", out.getBundle("exact.modules").getBundle("probe:6").getString("text"));
        // A new binding of the element replaces the view; the old one is taken down.
        kind.seen.clear();
        // Changing the third argument from 1 to 2 counts as a new binding. The replacement hears
        // only up to START, because the activity is paused.
        assertTrue(natives.module(6, 0, 2, 2L, probe("third"), 200, 40));
        assertEquals(Arrays.asList("STOP", "DESTROY", "destroy", "create 6", "CREATE", "START"), kind.seen);
        assertNull(view.getParent());
    }

    @Test
    public void hostedContentFindsItsOwnersAndBackFollowsTheEngineLayers() throws Exception {
        MainActivity activity = start().get();
        // The engine shows a window surface (kind 5) over the whole screen.
        ModuleEngine.request(new int[] {7, 1, 7, 3, 5, 0, 0, 100, 100, 0});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The pane is the first view under the dialog's decor view that carries a lifecycle-owner
        // tag.
        View pane = find(dialog.getWindow().getDecorView());
        assertNotNull("the surface's pane", pane);
        LifecycleOwner lifecycle = ViewTreeLifecycleOwner.get(pane);
        assertNotNull(lifecycle);
        assertEquals(Lifecycle.State.RESUMED, lifecycle.getLifecycle().getCurrentState());
        assertNotNull(ViewTreeSavedStateRegistryOwner.get(pane));
        assertNotNull(ViewTreeViewModelStoreOwner.get(pane));
        OnBackPressedDispatcherOwner back = ViewTreeOnBackPressedDispatcherOwner.get(pane);
        assertNotNull(back);
        // Before the sheet opens, the pane's dispatcher has no enabled callbacks, so back is not
        // taken by hosted content.
        assertFalse(back.getOnBackPressedDispatcher().hasEnabledCallbacks());
        // The engine opens a sheet (kind 2, id 7) over the route: hosted back is taken.
        dev.exact.canvas.Native.INSTANCE.requestBack(new int[] {1, 2, 7, 1, 1, 2, 7});
        assertTrue(back.getOnBackPressedDispatcher().hasEnabledCallbacks());
        // After this second request, the hosted dispatcher no longer has an enabled callback.
        dev.exact.canvas.Native.INSTANCE.requestBack(new int[] {0, 0, 0});
        assertFalse(back.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    /**
     * This is a depth-first search that returns the first view tagged with a view-tree lifecycle
     * owner, or null if no view in the tree has one.
     */
    private static View find(View view) {
        if (view.getTag(com.wondertodo.app.R.id.view_tree_lifecycle_owner) != null) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theAgentFingerReportsWhatTheModuleViewReceived() throws Exception {
        MainActivity activity = start().get();
        ProbeModule kind = new ProbeModule();
        activity.getHosted$canvas().getModules().put("probe", kind);
        Natives natives = natives(activity);
        natives.module(8, 0, 1, 3L, probe("tap"), 200, 40);
        View target = natives.getElements().get(8).getView();
        ExactView reader = (ExactView) root(activity).getChildAt(0);
        // The finger aims at element 8 at [10, 10] within the target view.
        AgentModuleFinger finger = new AgentModuleFinger(reader, new ModuleBinding(8, 0, 1, 3L), target,
                new JSONArray().put(10).put(10), 8, true);
        JSONObject down = finger.start();
        assertEquals("DOWN", down.getString("moduleMotion"));
        // The agent's down reaches the reader, but the engine's stand-in hands the module nothing.
        int[] at = new int[2];
        reader.getLocationOnScreen(at);
        // start reports screen coordinates. Subtracting the reader's screen position turns them
        // into the coordinates dispatchTouchEvent uses.
        float x = (float) down.getDouble("x") - at[0];
        float y = (float) down.getDouble("y") - at[1];
        MotionEvent event = MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, x, y, 0);
        activity.dispatchTouchEvent(event);
        // The module view received nothing from that down, so confirming it reports CANCEL.
        JSONObject cancel = finger.confirm("");
        assertEquals("CANCEL", cancel.getString("moduleMotion"));
        MotionEvent up = MotionEvent.obtain(100, 120, MotionEvent.ACTION_CANCEL, x, y, 0);
        activity.dispatchTouchEvent(up);
        // The confirm after the cancel reports the refusal text and leaves the finger finished.
        JSONObject refused = finger.confirm("");
        assertTrue(refused.toString(), refused.toString().contains("module view did not accept the down"));
        assertTrue(finger.getFinished());
    }
}
