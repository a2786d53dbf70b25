/*
 * Stand-in (obfuscated name) for an owner that keeps the running block in a state while it runs.
 */
package unnamed;

public final class xf implements f22 {
    public final StateSlot c = new StateSlot(null);
}
