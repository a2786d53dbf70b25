/*
 * Stand-in (obfuscated name) for the spring spec the dial hand's tap animation requires.
 */
package unnamed;

public class px1 extends ib {
}
