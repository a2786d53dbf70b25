/*
 * Stand-in for Play services' TaskCompletionSource: completed once, with a result.
 */
package unnamed;

public final class TaskSource {
    public Object result;
    public boolean complete;

    public boolean trySetResult(Object value) {
        if (complete) {
            return false;
        }
        complete = true;
        result = value;
        return true;
    }
}
