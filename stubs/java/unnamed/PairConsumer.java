/*
 * Stand-in for a two-argument consumer (java.util.function.BiConsumer's shape).
 */
package unnamed;

public interface PairConsumer {
    void accept(Object first, Object second);
}
