/*
 * Stand-in for the surface a host request is shown on (here only a type).
 */
package unnamed;

public interface HostSurface {
}
