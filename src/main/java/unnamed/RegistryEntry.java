/*
 * One provider registered in a SaveRegistry; unregister takes it out again.
 */
package unnamed;

public interface RegistryEntry {
    void unregister();
}
