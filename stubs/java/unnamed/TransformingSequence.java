/*
 * Stand-in for the sequence step between the service loader and toList: yields the source's non-null elements.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TransformingSequence implements Iterable {
    public final Iterable source;

    public TransformingSequence(Iterable source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        List out = new ArrayList();
        for (Object o : source) {
            if (o != null) out.add(o);
        }
        return out.iterator();
    }
}
