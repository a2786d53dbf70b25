/*
 * Stand-in for the UI toolkit's AnimationScope of a running float animation: its current value,
 * and stopping it.
 */
package unnamed;

public final class AnimationRun {
    public final ValueState valueState = new ValueState();
    public boolean running = true;

    public void stop() {
        running = false;
    }
}
