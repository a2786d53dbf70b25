/*
 * Stand-in for the activity library's result callback: receives the result of a launch.
 */
package unnamed;

public interface ActivityResultSink {
    void deliverIntentSenderResult(Object result);
}
