/*
 * Stand-in for a text classification result: the range and text it classified, the classification
 * and one icon per action.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.textclassifier.TextClassification;

import java.util.ArrayList;

public final class Menu {
    public final long range;
    public final String text;
    public final TextClassification classification;
    public final ArrayList<Drawable> icons;

    public Menu(long range, String text, TextClassification classification, ArrayList<Drawable> icons) {
        this.range = range;
        this.text = text;
        this.classification = classification;
        this.icons = icons;
    }
}
