/*
 * Stand-in for the UI toolkit's OffsetMapping: original to transformed offset.
 */
package unnamed;

public interface OffsetMapper {
    int mapOffset(int offset);
}
