/*
 * Stand-in (obfuscated name) for the owner a text-toolbar session runs for (see h9 and xf).
 */
package unnamed;

public interface f22 {
}
