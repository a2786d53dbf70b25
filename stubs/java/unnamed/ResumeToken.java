/*
 * Stand-in for kotlinx.coroutines' resume token: a non-null token means a resume was accepted.
 */
package unnamed;

public final class ResumeToken {
    public static final ResumeToken RESUMED = new ResumeToken();

    private ResumeToken() {}
}
