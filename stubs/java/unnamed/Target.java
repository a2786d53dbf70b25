/*
 * Stand-in for the target a listener registration reports to (here only a type).
 */
package unnamed;

public class Target {
}
