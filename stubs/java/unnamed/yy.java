/*
 * Stand-in (obfuscated name) for a modifier node that takes pointer input: s is its pointer-input
 * node.
 */
package unnamed;

public final class yy {
    public final PointerInputNode s;

    public yy(PointerInputNode pointerInput) {
        this.s = pointerInput;
    }
}
