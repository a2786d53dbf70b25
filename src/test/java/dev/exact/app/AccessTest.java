package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.webkit.WebView;

import dev.exact.canvas.Access;
import dev.exact.canvas.Exact;
import dev.exact.canvas.ExactView;
import dev.exact.canvas.FrameWindow;
import dev.exact.canvas.Natives;
import dev.exact.canvas.Root;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The accessibility tree the engine pushes, the reader's actions on it and embedded views' bounds. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    /**
     * Extras are read as key and value pairs, so the array must have an even length; an odd one
     * throws on the last key.
     */
    private static MainActivity start(String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Launch.start(intent).get();
    }

    private static Root root(MainActivity activity) {
        // The Root view is taken as the first child of the activity's content frame.
        return (Root) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both flags are set so that touch exploration works as well as the provider, and the main
     * looper is drained so that whatever reacts to the change has run before the test reads the
     * root.
     */
    private static AccessibilityManager accessibility(MainActivity activity, boolean on) {
        AccessibilityManager manager = activity.getSystemService(AccessibilityManager.class);
        shadowOf(manager).setEnabled(on);
        shadowOf(manager).setTouchExplorationEnabled(on);
        idle();
        return manager;
    }

    /** The virtual children of a node, in order; real views are left out. */
    private static List<Integer> virtual(AccessibilityNodeInfo info) {
        List<Integer> out = new ArrayList<>();
        // The node's own child list: Robolectric's shadow counts children its own way.
        android.util.LongArray ids = info.getChildNodeIds();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            // A child id packs a view id with a virtual id, and real view children carry
            // HOST_VIEW_ID as their virtual part, which is how they are filtered out.
            int id = AccessibilityNodeInfo.getVirtualDescendantId(ids.get(i));
            if (id != AccessibilityNodeProvider.HOST_VIEW_ID) out.add(id);
        }
        return out;
    }

    /** Whether [view] is a real child of the node. */
    private static boolean holds(AccessibilityNodeInfo info, View view) {
        android.util.LongArray ids = info.getChildNodeIds();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            // A real child must match on both halves: the view's own accessibility id and the host
            // marker in place of a virtual id.
            if (AccessibilityNodeInfo.getAccessibilityViewId(ids.get(i)) == view.getAccessibilityViewId()
                && AccessibilityNodeInfo.getVirtualDescendantId(ids.get(i)) == AccessibilityNodeProvider.HOST_VIEW_ID) return true;
        }
        return false;
    }

    /** The node a frame's drawing is recorded into (FrameWindow.contents). */
    private static RenderNode contents(FrameWindow window) {
        // The field is private, so it is read by reflection; a lookup failure becomes an
        // AssertionError and fails the test rather than returning null.
        try {
            java.lang.reflect.Field field = FrameWindow.class.getDeclaredField("contents");
            field.setAccessible(true);
            return (RenderNode) field.get(window);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Checks the provider while accessibility is on, then checks that it is gone once
     * accessibility is switched off.
     */
    @Test
    public void theReaderSeesTheEnginesTreeWhileAccessibilityIsOn() {
        MainActivity activity = start();
        Root root = root(activity);
        // With accessibility off at launch, the root offers no provider at all.
        assertNull(root.getAccessibilityNodeProvider());
        AccessibilityManager manager = accessibility(activity, true);
        AccessibilityNodeProvider provider = root.getAccessibilityNodeProvider();
        assertNotNull(provider);

        // Field 5 is the id that node 3 gives as its third argument, which ties that node to the
        // hosted field.
        int[] fields = new Packed().add(1).field(5, "hello", 0).ints();
        // Each node is given as id, parent, field, role, actions, x, y, width, height and name;
        // told carries the pane title and the node count, here 4.
        int[] tree = new Packed().told(true, "Home", 4)
            .node(1, 0, 0, Packed.GROUP, 0, 0, 0, 400, 400, "")
            .node(2, 1, 0, Packed.BUTTON, Packed.CLICK, 10, 10, 100, 40, "Save")
            .node(3, 1, 5, Packed.FIELD, 0, 10, 60, 200, 40, "Name")
            .node(4, 0, 0, Packed.HEADING, 0, 0, 0, 400, 30, "Title")
            .ints();
        Packed.hand(fields, tree, null);

        // Only the nodes with parent 0 hang directly under the host, so the order is 1 then 4.
        assertEquals(List.of(1, 4), virtual(provider.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID)));
        AccessibilityNodeInfo group = provider.createAccessibilityNodeInfo(1);
        assertEquals(List.of(2), virtual(group));
        // The field node is the field's own EditText, which reads the node's name.
        View field = activity.hostedField(5);
        assertTrue(holds(group, field));
        // Node 3 is served by the field's real EditText, so the provider builds no virtual node
        // for it.
        assertNull(provider.createAccessibilityNodeInfo(3));
        assertEquals("Name", field.createAccessibilityNodeInfo().getHintText().toString());
        AccessibilityNodeInfo save = provider.createAccessibilityNodeInfo(2);
        assertEquals("android.widget.Button", save.getClassName().toString());
        assertEquals("Save", save.getText().toString());
        assertTrue(save.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK));
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        Rect bounds = new Rect();
        save.getBoundsInScreen(bounds);
        // Screen bounds are the root's screen position plus the node's x and y; the right and
        // bottom edges add width and height, so 10 + 100 = 110 and 10 + 40 = 50.
        assertEquals(new Rect(at[0] + 10, at[1] + 10, at[0] + 110, at[1] + 50), bounds);
        assertEquals("Home", root.getAccessibilityPaneTitle().toString());

        // Touch exploration: the finger over the button enters it.
        long now = SystemClock.uptimeMillis();
        // The point (20, 45) lies inside Save's box of 10..110 by 10..50, so the hover lands on
        // the button and not on its group.
        assertTrue(root.dispatchHoverEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_ENTER, 20f, 45f, 0)));
        List<AccessibilityEvent> sent = shadowOf(manager).getSentAccessibilityEvents();
        AccessibilityEvent entered = sent.get(sent.size() - 1);
        assertEquals(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, entered.getEventType());
        assertEquals("[Save]", entered.getText().toString());

        // Off, the root has no provider and the tree is gone.
        accessibility(activity, false);
        assertNull(root.getAccessibilityNodeProvider());
        // Even when asked directly through Access, node 2 no longer resolves, so the tree is
        // dropped and not only detached from the root.
        assertNull(activity.getAccess().getProvider().createAccessibilityNodeInfo(2));
    }

    @Test
    public void aPushLinksEachNodeUnderItsParentInPushOrder() {
        MainActivity activity = start();
        Access access = activity.getAccess();
        // Children may come before their parent; a missing parent puts a node at the top, and a
        // field node without its field has no form.
        access.told(new Access.Told(new Packed().told(true, "", 5)
            .node(3, 1, 0, Packed.BUTTON, 0, 0, 0, 10, 10, "b")
            .node(1, 0, 0, Packed.GROUP, 0, 0, 0, 10, 10, "")
            .node(2, 1, 0, Packed.BUTTON, 0, 0, 0, 10, 10, "a")
            .node(6, 1, 77, Packed.FIELD, 0, 0, 0, 10, 10, "gone")
            .node(4, 99, 0, Packed.HEADING, 0, 0, 0, 10, 10, "h")
            .ints()));
        AccessibilityNodeProvider provider = access.getProvider();
        AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID);
        // Node 4 names parent 99, which was never pushed, so it is placed at the top next to node
        // 1.
        assertEquals(List.of(1, 4), virtual(host));
        AccessibilityNodeInfo group = provider.createAccessibilityNodeInfo(1);
        // Node 3 was pushed before node 2, and the group keeps push order, not id order.
        assertEquals(List.of(3, 2), virtual(group));
        // The size of 2 shows that field node 6, whose field 77 is absent, adds no real view child
        // either.
        assertEquals(2, group.getChildNodeIds().size());
    }

    @Test
    public void readerActionsReachTheEngineOnlyWhereTheNodeOffersThem() {
        // With no owner the engine runs on the main thread and each call into it turns a frame.
        MainActivity activity = start("owner", "0");
        accessibility(activity, true);
        int[] turns = {0};
        // The old hook is kept and called after counting, so the frame turn still happens while
        // each call into the engine is tallied.
        Function0<Unit> was = Exact.INSTANCE.getTurned();
        Exact.INSTANCE.setTurned(() -> {
            turns[0]++;
            return was.invoke();
        });
        Access access = activity.getAccess();
        access.told(new Access.Told(new Packed().told(true, "", 3)
            .node(1, 0, 0, Packed.BUTTON, Packed.CLICK, 0, 0, 10, 10, "go", 42, "Share")
            .node(2, 0, 0, Packed.TEXT_ROLE, 0, 0, 10, 10, 10, "plain")
            .node(3, 0, 0, Packed.SLIDER, Packed.RANGE | Packed.FORWARD, 0, 20, 10, 10, "volume")
            .ints()));
        AccessibilityNodeProvider provider = access.getProvider();

        provider.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null);
        assertEquals(1, turns[0]);
        // Each of these is refused because the node does not offer the action: node 2 has none,
        // node 1 offers only a click, and node 3 offers forward but not backward.
        assertFalse(provider.performAction(2, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        assertFalse(provider.performAction(3, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        // A slider that is not settable takes no progress.
        assertFalse(provider.performAction(3, android.R.id.accessibilityActionSetProgress, null));
        assertEquals(1, turns[0]);
        // Node 3 offers FORWARD, so this scroll reaches the engine and the count goes from 1 to 2.
        provider.performAction(3, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        assertEquals(2, turns[0]);
        // The custom action goes to its engine target.
        AccessibilityNodeInfo go = provider.createAccessibilityNodeInfo(1);
        AccessibilityNodeInfo.AccessibilityAction share = null;
        // The custom action's id is assigned on the app side, so the test finds it by its label.
        for (AccessibilityNodeInfo.AccessibilityAction action : go.getActionList()) {
            if ("Share".contentEquals(String.valueOf(action.getLabel()))) share = action;
        }
        assertNotNull(share);
        provider.performAction(1, share.getId(), null);
        assertEquals(3, turns[0]);
        // Reader focus is kept here and never reaches the engine.
        assertTrue(provider.performAction(2, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertTrue(provider.createAccessibilityNodeInfo(2).isAccessibilityFocused());
        assertEquals(3, turns[0]);
    }

    @Test
    public void aCheckboxReadsItsCheckedStateBelowApi36() {
        MainActivity activity = start();
        Access access = activity.getAccess();
        access.told(new Access.Told(new Packed().told(true, "", 2)
            .node(1, 0, 0, Packed.CHECKBOX, Packed.CHECKABLE | Packed.CHECKED | Packed.CLICK, 0, 0, 10, 10, "on")
            .node(2, 0, 0, Packed.CHECKBOX, Packed.CHECKABLE | Packed.CLICK, 0, 10, 10, 10, "off")
            .ints()));
        AccessibilityNodeInfo on = access.getProvider().createAccessibilityNodeInfo(1);
        AccessibilityNodeInfo off = access.getProvider().createAccessibilityNodeInfo(2);
        assertEquals("android.widget.CheckBox", on.getClassName().toString());
        assertTrue(on.isCheckable());
        assertTrue(on.isChecked());
        assertTrue(off.isCheckable());
        assertFalse(off.isChecked());
    }

    @Test
    public void anEmbeddedFramesBoundsFollowWhereTheCanvasPaintedIt() {
        MainActivity activity = start();
        accessibility(activity, true);
        Root root = root(activity);
        ExactView view = (ExactView) root.getChildAt(0);
        Natives natives = (Natives) root.getChildAt(1);
        // A frame with id 7 is requested with about:blank as its source; the 100 ms idle gives it
        // time to be created before its view is read.
        natives.frame(7, 0, 0, 0L, "{\"src\":\"about:blank\"}");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        WebView frame = (WebView) natives.getElements().get(7).getView();
        // Robolectric's WebView keeps a zero frame (its provider owns setFrame), so a view laid out
        // inside it, unclipped, stands for the page's content.
        View inner = new View(activity);
        inner.setFocusable(true);
        frame.addView(inner);
        frame.setClipChildren(false);
        frame.setClipToPadding(false);
        inner.layout(0, 0, 40, 20);
        RenderNode contents = contents(natives.getElements().get(7).getPlacement());
        // The frame's contents were recorded at 100 × 50 and painted at 30, 40.
        contents.setPosition(0, 0, 100, 50);
        Matrix at = new Matrix();
        at.setTranslate(30f, 40f);
        // A 1000 by 1000 visible rectangle covers the whole frame, so no clipping applies in this
        // first case.
        view.getNativeOrigins().painted(contents, at, new RectF(0f, 0f, 1000f, 1000f));
        natives.painted(view.getNativeOrigins());

        int[] layer = new int[2];
        natives.getLocationOnScreen(layer);
        Rect bounds = new Rect();
        inner.createAccessibilityNodeInfo().getBoundsInScreen(bounds);
        // The inner view is 40 by 20, so painted at (30, 40) it spans 30..70 by 40..60 from the
        // layer's screen origin.
        assertEquals(new Rect(layer[0] + 30, layer[1] + 40, layer[0] + 70, layer[1] + 60), bounds);
        // Painted partly outside the layer's visible part, it is cut to what shows.
        at.setTranslate(-10f, 40f);
        view.getNativeOrigins().painted(contents, at, new RectF(0f, 0f, 1000f, 1000f));
        natives.painted(view.getNativeOrigins());
        inner.createAccessibilityNodeInfo().getBoundsInScreen(bounds);
        // At x = -10 the view spans -10..30, and cutting it at the layer's left edge leaves 0..30.
        assertEquals(new Rect(layer[0], layer[1] + 40, layer[0] + 30, layer[1] + 60), bounds);
    }
}
