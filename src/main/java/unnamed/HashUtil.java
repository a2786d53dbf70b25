/*
 * String building and hash mixing for generated toString and hashCode bodies: a prefix or a
 * surrounding pair of strings around one value, three strings joined, and the running
 * "times 31 plus field" step of a data class hash.
 */
package unnamed;

public final class HashUtil {
    private HashUtil() {
    }

    /** prefix followed by n: withNumber(8081, ":") is ":8081". */
    public static String withNumber(int n, String prefix) {
        return prefix + n;
    }

    /** prefix followed by n. */
    public static String withPrefix(int n, String prefix) {
        return prefix + n;
    }

    /** prefix followed by n. */
    public static String concatInt(int n, String prefix) {
        return prefix + n;
    }

    /** before, n, after: concatIntBetween(700, "'wght' ", ", ") is "'wght' 700, ". */
    public static String concatIntBetween(int n, String before, String after) {
        return before + n + after;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** before, the value, after. */
    public static String wrap(int value, String before, String after) {
        return before + value + after;
    }

    /** One hash step: the running hash plus the field's value, times the multiplier. */
    public static int mix(int value, int hash, int multiplier) {
        return (hash + value) * multiplier;
    }

    /** One hash step for a long field: the running hash plus the field's hash, times the multiplier. */
    public static int combine(long value, int hash, int multiplier) {
        return (hash + Long.hashCode(value)) * multiplier;
    }

    /**
     * The UI toolkit's Updater.set of the compound key hash: the composer remembers the hash and
     * the current node takes it through the setter.
     */
    public static void updateKeyHash(int value, ComposerScope composer, int hash, Setter setter) {
        composer.updateRememberedValue(hash);
        composer.currentNode.properties.put(setter.name, value);
    }
}
