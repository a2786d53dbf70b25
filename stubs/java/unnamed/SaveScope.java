/*
 * Stand-in for the UI toolkit's SaverScope (here only a type).
 */
package unnamed;

public interface SaveScope {
}
