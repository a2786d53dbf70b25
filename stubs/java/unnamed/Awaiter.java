/*
 * Stand-in for the suspension point a toolbar session waits on until its block is done. Nothing
 * suspends here: await returns once done is set, and at once otherwise (there is no coroutine to park).
 */
package unnamed;

public final class Awaiter {
    public volatile boolean done;

    public void complete() {
        done = true;
    }

    public Object await() {
        return kotlin.Unit.INSTANCE;
    }
}
