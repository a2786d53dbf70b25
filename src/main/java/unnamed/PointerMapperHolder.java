/*
 * Holds a pointer mapper plus a mutable state field that the constructor leaves null.
 */
package unnamed;

public final class PointerMapperHolder implements PointerInput {
    public PointerState state;
    public final PointerMapper mapper;

    public PointerMapperHolder(PointerMapper mapper) {
        this.mapper = mapper;
        PointerState.EMPTY.getClass();
    }
}
