/*
 * String helpers (Kotlin's StringsKt).
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static int indexOf(String text, char c) {
        return text.indexOf(c);
    }

    /** The first index at or after start of any of chars, or -1. */
    public static int indexOfAny(String text, char[] chars, int start, boolean ignoreCase) {
        // A negative start is clamped to 0, and a start at or past the end returns -1 without any
        // compare; with ignoreCase, the lower-case forms of both characters are compared.
        for (int i = Math.max(start, 0); i < text.length(); i++) {
            char at = text.charAt(i);
            for (char c : chars) {
                if (at == c || ignoreCase && Character.toLowerCase(at) == Character.toLowerCase(c)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean isBlank(String text) {
        return text.isBlank();
    }

    public static boolean isBlankText(String text) {
        return text.isBlank();
    }

    public static String removePrefix(String text, String prefix) {
        // The prefix is removed only once; "aab" with prefix "a" gives "ab".
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /** Splits at each of the delimiters, keeping empty parts. */
    public static List<String> split(String text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int from = 0;
        // Each hit closes the part from `from` up to it, and the next search begins just past it;
        // for example, "a,,b" split on ',' gives "a", "", "b".
        for (int at; (at = indexOfAny(text, delimiters, from, false)) >= 0; from = at + 1) {
            parts.add(text.substring(from, at));
        }
        // The text after the last delimiter is always added, so "" gives [""] and "a," gives ["a",
        // ""].
        parts.add(text.substring(from));
        return parts;
    }

    public static String substringBefore(String text, char c) {
        int at = text.indexOf(c);
        return at < 0 ? text : text.substring(0, at);
    }

    public static String trimEnd(String text, char c) {
        int end = text.length();
        // Only the trailing run of c is removed; text made only of c becomes "".
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(0, end);
    }
}
