/*
 * Abstract base for Marker implementations; it adds no members.
 */
package unnamed;

public abstract class BaseMarker implements Marker {}
