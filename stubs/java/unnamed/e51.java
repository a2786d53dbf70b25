/*
 * Stand-in (obfuscated name) for the UI toolkit's MutableState holding the pending press.
 */
package unnamed;

public final class e51 {
    public Object value;
}
