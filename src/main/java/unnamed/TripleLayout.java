/*
 * Contract for deriving an AnimVector from three inputs. resolve computes a long key and passes
 * it, with the same three vectors, to createFrom.
 */
package unnamed;

public interface TripleLayout {
    default AnimVector resolve(AnimVector first, AnimVector second, AnimVector third) {
        return createFrom(computeKey(first, second, third), first, second, third);
    }

    boolean isValid();

    long computeKey(AnimVector first, AnimVector second, AnimVector third);

    AnimVector createFrom(long key, AnimVector first, AnimVector second, AnimVector third);

    /**
     * Takes the same key and inputs as createFrom. resolve never calls it.
     */
    AnimVector createTo(long key, AnimVector first, AnimVector second, AnimVector third);
}
