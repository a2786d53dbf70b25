/*
 * Stand-in for the callback a snapshot observer runs for a scope whose read state changed.
 */
package unnamed;

public interface CommitCallback {
    void onCommit(Object scope);
}
