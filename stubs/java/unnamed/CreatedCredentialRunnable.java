/*
 * Stand-in for the runnable that completes a credential callback with the created credential.
 */
package unnamed;

public final class CreatedCredentialRunnable implements Runnable {
    public final Completer completer;
    public final CreatedOutcome outcome;
    public final byte kind;

    public CreatedCredentialRunnable(Completer completer, CreatedOutcome outcome, byte kind) {
        this.completer = completer;
        this.outcome = outcome;
        this.kind = kind;
    }

    @Override
    public void run() {
        completer.complete(kind, outcome);
    }
}
