/*
 * Stand-in for the host a seek task is started on (here only a type; see SeekContext).
 */
package unnamed;

public interface SeekHost {
}
