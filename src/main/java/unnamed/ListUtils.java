/*
 * Collection helpers over iterables and lists (Kotlin's CollectionsKt).
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ListUtils {
    private ListUtils() {
    }

    /**
     * Walks the items in order and stops at the first one that Equality.areEqual matches with
     * item, so an empty iterable gives false.
     */
    public static boolean contains(Iterable<?> items, Object item) {
        for (Object each : items) {
            if (Equality.areEqual(each, item)) {
                return true;
            }
        }
        return false;
    }

    public static <T> Set<T> intersect(Set<T> a, Set<?> b) {
        // Copying a into a LinkedHashSet leaves a untouched and keeps a's order; retainAll then
        // drops what b lacks, so a = {1, 2, 3} and b = {3, 1} give {1, 3}.
        Set<T> kept = new LinkedHashSet<>(a);
        kept.retainAll(b);
        return kept;
    }

    /** The items joined by separator between prefix and postfix (empty when null), each through transform when given. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, ResultCallback transform, int defaultsMask) {
        StringBuilder out = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (Object item : items) {
            // The first flag puts the separator only between items, so [1, 2] with ", ", "[" and
            // "]" gives "[1, 2]".
            if (!first) {
                out.append(separator);
            }
            first = false;
            // A transform must return a CharSequence, since its result is cast to one.
            out.append(transform == null ? String.valueOf(item) : (CharSequence) transform.invoke(item));
        }
        return out.append(postfix == null ? "" : postfix).toString();
    }

    @SuppressWarnings("rawtypes")
    public static String join(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, ResultCallback transform, int defaultsMask) {
        return joinToString(items, separator, prefix, postfix, transform, defaultsMask);
    }

    public static Object lastOrNull(List<?> items) {
        // A null result can mean an empty list or a null last element.
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(items);
    }

    public static <T> List<T> plus(Collection<? extends T> a, Collection<? extends T> b) {
        // The result is a new list with a's elements followed by b's, duplicates kept.
        List<T> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    public static <T> List<T> toList(Iterable<? extends T> items) {
        List<T> all = new ArrayList<>();
        for (T item : items) {
            all.add(item);
        }
        return all;
    }

    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        // The LinkedHashSet keeps the order of first occurrences and drops later duplicates, so
        // [b, a, b] gives [b, a].
        Set<T> all = new LinkedHashSet<>();
        for (T item : items) {
            all.add(item);
        }
        return all;
    }
}
