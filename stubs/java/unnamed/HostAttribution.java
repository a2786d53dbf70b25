/*
 * Stand-in for the calling-app attribution of a host request (here only a type).
 */
package unnamed;

public interface HostAttribution {
}
