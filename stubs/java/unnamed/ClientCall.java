/*
 * Stand-in for Play services' remote call: runs a request against a connected client and reports
 * through the task source it is handed.
 */
package unnamed;

public interface ClientCall {
    void accept(Object client, Object source);
}
