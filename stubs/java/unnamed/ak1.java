/*
 * Stand-in (obfuscated name) for Kotlin's Ref.ObjectRef: a variable shared with a lambda; a is its
 * element.
 */
package unnamed;

public final class ak1 {
    public Object a;
}
