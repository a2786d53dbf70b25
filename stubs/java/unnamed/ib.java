/*
 * Stand-in (obfuscated name) for the animation library's AnimationSpec of the dial hand.
 */
package unnamed;

public class ib {
}
