package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeProvider;

import dev.exact.canvas.FieldText;
import dev.exact.canvas.Root;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With the engine on the main thread (owner=0): what a pumped frame carries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNative.class)
public class MainThreadEngineTest {
    private MainActivity activity;
    private Root root;

    @Before
    public void start() {
        ShadowNative.fields = new Packed().add(1).field(5, "hello", 0).ints();
        ShadowNative.access = new int[0];
        activity = Launch.start(Records.INSTANCE.launch("owner", "0")).get();
        root = (Root) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void thePumpedFrameCarriesTheFieldListAndWhileAccessibilityIsOnTheTree() {
        assertEquals("hello", ((FieldText) activity.hostedField(5)).getText().toString());
        ShadowNative.access = new Packed().told(true, "Home", 1)
            .node(1, 0, 0, Packed.BUTTON, Packed.CLICK, 10, 10, 100, 40, "Save").ints();
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        AccessibilityNodeProvider provider = root.getAccessibilityNodeProvider();
        assertEquals("Save", provider.createAccessibilityNodeInfo(1).getText().toString());
    }
}
