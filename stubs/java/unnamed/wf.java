/*
 * Stand-in (obfuscated name) for a block kept in a state while it runs: what it waits on.
 */
package unnamed;

public final class wf {
    public final Awaiter b = new Awaiter();
}
