/*
 * Stand-in for the UI toolkit's composable lambda of one parameter: (value, composer, changed).
 */
package unnamed;

public interface ComposableSlot extends FunctionValue {
    Object invoke(Object value, Object composer, Object changed);
}
