/*
 * Stand-in for a holder of the current provider of a result.
 */
package unnamed;

public final class ResultHolder {
    public Provider provider;
}
