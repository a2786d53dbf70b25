/*
 * Equality and comparison helpers (Kotlin's Intrinsics and enum entries).
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Objects;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public class Equality {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static <E extends Enum<E>> EnumEntries<E> enumEntries(E[] values) {
        return EnumEntriesKt.enumEntries(values);
    }

    /** Whether two nodes stand for the same view or virtual node (AccessibilityNodeInfo.equals). */
    public static boolean matches(AccessibilityNodeInfo a, AccessibilityNodeInfo b) {
        return Objects.equals(a, b);
    }

    public static void requireInitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    /** Runs the content with the state provided to it (a CompositionLocalProvider of one value). */
    public static void bindState(ComposeState state, ErrorCallback content, ComposerScope scope, int changed) {
        scope.provided.push(state);
        try {
            content.invoke(scope, changed);
        } finally {
            scope.provided.pop();
        }
    }

    /** Sends the event to the slot-table walk at the given step. */
    public static void sendEvent(Object loop, Object step, Object event) {
        ((ComposeLoop) loop).send(((Number) step).intValue(), event);
    }

    /** Drops the invalidations whose location lies in [start, end). */
    public static void removeRange(Object invalidations, int start, int end) {
        ((java.util.List<?>) invalidations).removeIf(location -> {
            int at = ((Number) location).intValue();
            return at >= start && at < end;
        });
    }
}
