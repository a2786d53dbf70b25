/*
 * Stand-in for appcompat's AppCompatResources as the colour lookups name it: callers read token
 * before they ask the context for a colour state list, which only makes sure the class is set up.
 */
package unnamed;

public final class ColorLookup {
    public static int token;

    private ColorLookup() {
    }
}
