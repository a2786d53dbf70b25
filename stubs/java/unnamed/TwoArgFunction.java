/*
 * Stand-in for Kotlin's Function2 (a two-argument function).
 */
package unnamed;

public interface TwoArgFunction {
    Object invoke(Object first, Object second);
}
