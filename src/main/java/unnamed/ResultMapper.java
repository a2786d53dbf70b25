/*
 * Declares two mapping steps: one per item within a Segment, and one for a whole value.
 */
package unnamed;

public interface ResultMapper {
    Object mapItem(Segment segment, Object item);

    Object transform(Object value);
}
