/*
 * Stand-in for a shared text measurer: a text paint of a given size, and its precomputed-text parameters.
 */
package unnamed;

import android.text.PrecomputedText;
import android.text.TextPaint;

public final class TextMeasurer {
    public final TextPaint paint;
    public final boolean antiAlias;
    /** The precomputed parameters, or null where the platform has none. */
    public Object precomputed;

    public TextMeasurer(byte textSize, boolean antiAlias) {
        this.antiAlias = antiAlias;
        this.paint = new TextPaint(antiAlias ? TextPaint.ANTI_ALIAS_FLAG : 0);
        this.paint.setTextSize(textSize);
    }

    /** Builds the precomputed-text parameters for this measurer's paint. */
    public Object compute() {
        return new PrecomputedText.Params.Builder(paint).build();
    }
}
