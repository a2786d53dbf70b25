/*
 * Stand-in (obfuscated name) for the toolbar session's completion: what the session waits on.
 */
package unnamed;

public final class e9 {
    public final Awaiter a = new Awaiter();
}
