/*
 * Stand-in for an action queued on a change list's dispatch (here only a type).
 */
package unnamed;

public class ActionEvent {
}
