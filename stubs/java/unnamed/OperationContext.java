/*
 * Stand-in for the UI toolkit's operation error context (where a failing change was recorded).
 */
package unnamed;

public interface OperationContext {
}
