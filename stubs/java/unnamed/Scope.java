/*
 * Stand-in for the scope a provider lives in (here only a type).
 */
package unnamed;

public class Scope {
}
