/*
 * Stand-in for a key base class whose key is the value holder it gives.
 */
package unnamed;

public abstract class KeyBase {
    public abstract ValueHolder getHolder();
}
