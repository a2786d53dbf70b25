/*
 * Each test resets the static fields of ShadowNative and launches MainActivity with the owner
 * extra "0" through Launch.start. It then takes the Root as the first child of the content frame
 * and the ExactView as the Root's first child. After acting on the window or on the accessibility
 * manager and idling the main looper, it compares the strings recorded in ShadowNative.heard, in
 * order, with the focus, touch or node that followed.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeProvider;

import dev.exact.canvas.ExactView;
import dev.exact.canvas.FieldText;
import dev.exact.canvas.Natives;
import dev.exact.canvas.Root;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With the engine on the main thread (owner=0): touches routed by its hit test, and what a pumped frame carries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNative.class)
public class MainThreadEngineTest {
    private MainActivity activity;
    private Root root;
    private ExactView view;

    @Before
    public void start() {
        // These fields are static and shared by every test, so they are reset before each launch,
        // and the values set here are what the launch's own frames see.
        ShadowNative.heard.clear();
        ShadowNative.hit = new int[0];
        // The third test reads "hello" from field 5 right after launch with no further idle, so
        // this field list must be in place before Launch.start.
        ShadowNative.fields = new Packed().add(1).field(5, "hello", 0).ints();
        ShadowNative.access = new int[0];
        activity = Launch.start(Records.INSTANCE.launch("owner", "0")).get();
        root = (Root) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view = (ExactView) root.getChildAt(0);
    }

    /** A tap at x, y of the canvas, dispatched to the window. */
    private void tap(float x, float y) {
        int[] at = new int[2];
        // dispatchTouchEvent takes window coordinates, so the canvas point is offset by the view's
        // place in the window. The hit test still hears the canvas point, as "under 50.0,35.0"
        // shows.
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapOverAFieldAsksTheHitTestThenFocusesTheFieldThroughContacts() {
        FieldText field = (FieldText) activity.hostedField(5);
        // The hit test's third word names the field under the contact.
        ShadowNative.hit = new int[] {0, 0, 5};
        tap(50, 35);
        // There is one hit test for the canvas point, then input to field 5, and after that the
        // field holds focus.
        assertEquals(List.of("under 50.0,35.0", "input 5 1"), ShadowNative.heard);
        assertTrue(field.isFocused());
    }

    @Test
    public void aTouchOnTheSignInButtonAsksTheHitTestThenReachesTheButtonThroughItsContact() {
        Natives natives = (Natives) root.getChildAt(1);
        // Element 4, slot 0, generation 1 and session 2 are repeated in the hit block below, so
        // the contact it returns names this button.
        natives.module(4, 0, 1, 2L, "{\"module\":\"exact-sign-in-button\",\"props\":\"{}\"}", 300, 60);
        shadowOf(Looper.getMainLooper()).idle();
        View button = natives.getElements().get(4).getView();
        button.setOnTouchListener((v, e) -> {
            // Returning false leaves the event to the button's own handling; only the action and
            // the local point are recorded.
            ShadowNative.heard.add("button " + e.getActionMasked() + " at " + e.getX() + "," + e.getY());
            return false;
        });
        // No field, no claims; the taker block at 3: element 4, slot 0, generation 1, session 2, origin 0,0.
        int[] hit = new int[16];
        hit[3] = 4;
        hit[9] = 1;
        hit[11] = 2;
        ShadowNative.hit = hit;
        tap(50, 35);
        // Down (0) and up (1) both reach the button at the tap's point unchanged, because the
        // block gives it origin 0,0.
        assertEquals(List.of("under 50.0,35.0", "button 0 at 50.0,35.0", "button 1 at 50.0,35.0"), ShadowNative.heard);
    }

    @Test
    public void thePumpedFrameCarriesTheFieldListAndWhileAccessibilityIsOnTheTree() {
        assertEquals("hello", ((FieldText) activity.hostedField(5)).getText().toString());
        ShadowNative.access = new Packed().told(true, "Home", 1)
            .node(1, 0, 0, Packed.BUTTON, Packed.CLICK, 10, 10, 100, 40, "Save").ints();
        // The tree is set before accessibility is turned on, so the frame pumped by the next idle
        // carries it, and node 1 comes back with the text "Save".
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        AccessibilityNodeProvider provider = root.getAccessibilityNodeProvider();
        assertEquals("Save", provider.createAccessibilityNodeInfo(1).getText().toString());
    }
}
