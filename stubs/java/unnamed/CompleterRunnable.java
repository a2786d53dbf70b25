/*
 * Stand-in for the runnable that completes a credential callback with its kind as the code.
 */
package unnamed;

public final class CompleterRunnable implements Runnable {
    public final Completer completer;
    public final byte kind;

    public CompleterRunnable(Completer completer, byte kind) {
        this.completer = completer;
        this.kind = kind;
    }

    @Override
    public void run() {
        completer.complete(kind, null);
    }
}
