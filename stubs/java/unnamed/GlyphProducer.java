/*
 * Stand-in for a menu entry of a classification action: the action at index (-1 for the
 * classification's own intent), with its icon.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.textclassifier.TextClassification;

public final class GlyphProducer {
    public final Object source;
    public final TextClassification classification;
    public final int index;
    public final Drawable icon;

    public GlyphProducer(Object source, TextClassification classification, int index, Drawable icon) {
        this.source = source;
        this.classification = classification;
        this.index = index;
        this.icon = icon;
    }
}
