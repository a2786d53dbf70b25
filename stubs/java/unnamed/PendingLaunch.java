/*
 * Stand-in for the fragment library's LaunchedFragmentInfo: which fragment launched, with which
 * request code.
 */
package unnamed;

public final class PendingLaunch {
    public final String who;
    public final int requestCode;

    public PendingLaunch(String who, int requestCode) {
        this.who = who;
        this.requestCode = requestCode;
    }
}
