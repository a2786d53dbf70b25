/*
 * Stand-in for a credential/identity request passed through a binder host (here only a type).
 */
package unnamed;

public interface HostRequest {
}
