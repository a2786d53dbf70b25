/*
 * Stand-in for a tag interface of objects that carry a source (here only a type).
 */
package unnamed;

public interface SourceMarker {
}
