/*
 * Stand-in for Play services' TaskCompletionSource: completed once, with a result or a failure.
 */
package unnamed;

public final class TaskSource {
    public Object result;
    public Exception failure;
    public boolean complete;

    public boolean trySetResult(Object value) {
        if (complete) {
            return false;
        }
        complete = true;
        result = value;
        return true;
    }

    public boolean trySetException(Exception e) {
        if (complete) {
            return false;
        }
        complete = true;
        failure = e;
        return true;
    }
}
