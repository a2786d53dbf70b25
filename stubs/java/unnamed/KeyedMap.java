/*
 * Stand-in for androidx.collection's SimpleArrayMap of pending font requests, keyed by request id.
 */
package unnamed;

public final class KeyedMap extends androidx.collection.SimpleArrayMap<Object, Object> {
}
