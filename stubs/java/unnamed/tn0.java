/*
 * Stand-in (obfuscated name) for an owner of an animation state: g is the state it animates.
 */
package unnamed;

public final class tn0 {
    public final jb g;

    public tn0(jb state) {
        this.g = state;
    }
}
