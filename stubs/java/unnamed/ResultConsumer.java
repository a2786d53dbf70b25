/*
 * Stand-in for androidx.core's Consumer as font-request replies are delivered.
 */
package unnamed;

public interface ResultConsumer {
    void accept(Object value);
}
