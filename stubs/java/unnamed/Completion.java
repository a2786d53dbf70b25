/*
 * Stand-in for the result an effect lambda returns, tagged by kind.
 */
package unnamed;

public final class Completion {
    public final byte kind;

    public Completion(byte kind) {
        this.kind = kind;
    }
}
