/*
 * Stand-in for the event an effect lambda receives (here only a type).
 */
package unnamed;

public class Event {
}
