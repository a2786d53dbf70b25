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
}
