/*
 * Stand-in for appcompat's DrawableUtils.canSafelyMutateDrawable: whether mutate() may be called
 * on a drawable, which holds when every drawable it contains or wraps allows it.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.ScaleDrawable;

import androidx.core.graphics.drawable.WrappedDrawable;

public final class DrawableMutation {
    private DrawableMutation() {
    }

    public static boolean shouldMutate(Drawable drawable) {
        if (drawable instanceof DrawableContainer) {
            Drawable.ConstantState state = drawable.getConstantState();
            if (state instanceof DrawableContainer.DrawableContainerState) {
                for (Drawable child : ((DrawableContainer.DrawableContainerState) state).getChildren()) {
                    if (child != null && !shouldMutate(child)) {
                        return false;
                    }
                }
            }
        } else if (drawable instanceof WrappedDrawable) {
            Drawable wrapped = ((WrappedDrawable) drawable).getWrappedDrawable();
            return wrapped == null || shouldMutate(wrapped);
        } else if (drawable instanceof DrawableWrapper) {
            Drawable wrapped = ((DrawableWrapper) drawable).getDrawable();
            return wrapped == null || shouldMutate(wrapped);
        } else if (drawable instanceof ScaleDrawable) {
            Drawable wrapped = ((ScaleDrawable) drawable).getDrawable();
            return wrapped == null || shouldMutate(wrapped);
        }
        return true;
    }
}
