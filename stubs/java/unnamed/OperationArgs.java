/*
 * Stand-in for the UI toolkit's operation arguments: the ints and objects pushed for an operation.
 */
package unnamed;

public final class OperationArgs {
    public int[] ints = new int[0];
    public Object[] objects = new Object[0];
}
