/*
 * Marker of the function shapes below (Kotlin's kotlin.Function).
 */
package unnamed;

public interface FunctionValue {
}
