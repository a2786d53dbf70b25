/*
 * Stand-in for the state part of a cache key (here only a type; equality is its own).
 */
package unnamed;

public interface CacheState {
}
