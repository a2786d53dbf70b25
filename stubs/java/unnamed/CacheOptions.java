/*
 * Stand-in for the options part of a cache key (here only a type; equality is its own).
 */
package unnamed;

public interface CacheOptions {
}
