/*
 * Turns a held value into the form a SaveRegistry keeps.
 */
package unnamed;

public interface ValueSaver {
    Object save(Object value);
}
