/*
 * Not a stand-in: reads appcompat's ActionBarContainer background state, which the container keeps
 * in package-private fields, for unnamed.VectorPathDrawable (a renamed copy of appcompat's
 * ActionBarBackgroundDrawable, which reads those fields from inside this package).
 */
package androidx.appcompat.widget;

import android.graphics.drawable.Drawable;

public final class ActionBarContainerBackgrounds {
    private ActionBarContainerBackgrounds() {
    }

    public static boolean isSplit(ActionBarContainer container) {
        return container.mIsSplit;
    }

    public static boolean isStacked(ActionBarContainer container) {
        return container.mIsStacked;
    }

    public static Drawable background(ActionBarContainer container) {
        return container.mBackground;
    }

    public static Drawable stackedBackground(ActionBarContainer container) {
        return container.mStackedBackground;
    }

    public static Drawable splitBackground(ActionBarContainer container) {
        return container.mSplitBackground;
    }
}
