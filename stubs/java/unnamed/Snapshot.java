/*
 * Stand-in for the state-snapshot type a timed snapshot record holds (here only a type).
 */
package unnamed;

public class Snapshot {
}
