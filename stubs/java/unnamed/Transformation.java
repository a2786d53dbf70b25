/*
 * Stand-in for the UI toolkit's visual transformation handed to transformed content. A
 * transformation resolves itself for a view configuration (TransformUtils.createMatrix asks it).
 */
package unnamed;

public interface Transformation {
    // This transformation as it applies under the given view configuration.
    Transformation resolve(ViewConfig viewConfig);
}
