/*
 * Stand-in for the owner a DelegateHolder keeps (unnamed's own, not dev.exact.canvas.Owner; here only a type).
 */
package unnamed;

public interface Owner {
}
