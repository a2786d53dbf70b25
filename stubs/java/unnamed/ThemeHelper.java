/*
 * Stand-in for appcompat's ThemeUtils: colours that the context's theme gives an attribute, and
 * the state sets the tint lists are built from.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeHelper {
    public static final int[] disabledState = new int[]{-android.R.attr.state_enabled};
    public static final int[] focusedState = new int[]{android.R.attr.state_focused};
    public static final int[] pressedState = new int[]{android.R.attr.state_pressed};
    public static final int[] checkedState = new int[]{android.R.attr.state_checked};
    public static final int[] emptyState = new int[0];

    private ThemeHelper() {
    }

    /** The colour the theme gives attr, or 0 when the theme has none. */
    public static int themeColor(int attr, Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The colour state list the theme gives attr, or null when the theme has none. */
    public static ColorStateList themeColorStateList(int attr, Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColorStateList(0);
        } finally {
            values.recycle();
        }
    }

    /**
     * A stateful list's own disabled colour; otherwise the theme colour of attr with its alpha
     * scaled by the theme's android:disabledAlpha.
     */
    public static int disabledThemeColor(int attr, Context context) {
        ColorStateList list = themeColorStateList(attr, context);
        if (list != null && list.isStateful()) {
            return list.getColorForState(disabledState, list.getDefaultColor());
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        int color = themeColor(attr, context);
        int alpha = Math.round(Color.alpha(color) * value.getFloat());
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
