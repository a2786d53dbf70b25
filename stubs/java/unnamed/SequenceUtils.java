/*
 * Stand-in for Kotlin's Sequence.toList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class SequenceUtils {
    private SequenceUtils() {}

    public static List toList(Iterable sequence) {
        List out = new ArrayList();
        for (Object o : sequence) out.add(o);
        return out;
    }
}
