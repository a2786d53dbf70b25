/*
 * Stand-in for the UI toolkit's platform font loader: the typeface of a family, weight, style and
 * synthesis.
 */
package unnamed;

public interface FontResolver extends Options {
    TypefaceResult resolve(FamilySpec family, WeightSpec weight, int style, int synthesis);
}
