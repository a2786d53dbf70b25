/*
 * Stand-in for an event that a change list's dispatch drops (here only a type).
 */
package unnamed;

public class DismissEvent {
}
