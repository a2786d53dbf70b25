/*
 * Collection builders (Kotlin's CollectionsKt and ArraysKt).
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CollectionUtils {
    /**
     * The single EmptyList instance, shared by every caller that reads EMPTY.
     */
    public static final List<Object> EMPTY = EmptyList.INSTANCE;

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... items) {
        // Copies into a growable ArrayList, unlike asList, whose list is fixed-size and writes
        // through to the array.
        return new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return Arrays.asList(items);
    }

    public static boolean contains(Set<?> set, Object item) {
        return set.contains(item);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Arrays.asList(items);
    }

    /**
     * With one argument this overload is chosen over the varargs one, giving an immutable
     * single-element list.
     */
    public static <T> List<T> listOf(T item) {
        return Collections.singletonList(item);
    }

    public static <T> List<T> singletonListOf(T item) {
        return Collections.singletonList(item);
    }

    public static <T> Iterable<T> toIterable(T[] items) {
        return Arrays.asList(items);
    }

    /**
     * Returns a detached, growable copy; toIterable instead returns a view over the array.
     */
    public static <T> List<T> toList(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
