/*
 * Keeps a view placed where PaintedOrigins maps its contents. place splits that matrix into the
 * view's translation, rotation and scale about a zero pivot. draw records the content into a
 * RenderNode with the view's own transform undone. The two share recordedAt and the draw scale and
 * rotation, which decide when a recording must be redone. toReader maps rectangles and points
 * through the last applied matrix, clipped to the placed bounds.
 */
package dev.exact.canvas;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.view.View;
import android.view.ViewParent;

import unnamed.Equality;
import unnamed.ResultCallback;

public final class FrameWindow {
    final RenderNode contents;
    private final Matrix matrix = new Matrix();
    
    final Matrix inverse = new Matrix();
    private boolean placed;
    private final Matrix applied = new Matrix();
    private final float[] values = new float[9];
    final Matrix recordedAt = new Matrix();
    float drawScaleX = 1.0f;
    float drawScaleY = 1.0f;
    float drawRotation;
    private final RectF bounds = new RectF();
    private final RectF clip = new RectF();
    private final float[] point = new float[2];
    
    public FrameWindow() {
        RenderNode renderNode = new RenderNode("iframe contents");
        renderNode.setClipToBounds(false);
        this.contents = renderNode;
    }
    
    /**
     * Records drawContent into the contents node with the view's own transform
     * undone, then draws the node into canvas.
     */
    public final void draw(Canvas canvas, View view, ResultCallback drawContent) {
        canvas.getClass();
        view.getClass();
        drawContent.getClass();
        this.recordedAt.set(view.getMatrix());
        this.drawScaleX = view.getScaleX();
        this.drawScaleY = view.getScaleY();
        this.drawRotation = view.getRotation();
        // Clears any offset place set, since this recording is made for the current view matrix.
        this.contents.setTranslationX(0.0f);
        this.contents.setTranslationY(0.0f);
        this.contents.setPosition(0, 0, view.getWidth(), view.getHeight());
        Canvas recording = this.contents.beginRecording();
        recording.getClass();
        // A view matrix that cannot be inverted, such as one with scale 0, leaves the recording
        // empty.
        if (this.recordedAt.invert(this.inverse)) {
            recording.concat(this.inverse);
            recording.translate(-(float) view.getLeft(), -(float) view.getTop());
            drawContent.invoke(recording);
        }
        this.contents.endRecording();
        canvas.drawRenderNode(this.contents);
    }
    
    public final boolean getPlaced() {
        return this.placed;
    }
    
    /**
     * Moves view to where origins maps contents, or off screen when force is
     * set or the mapping fails. Returns true when the view's scale or rotation
     * no longer match the last recording, so the contents need drawing again.
     */
    public final boolean place(View view, RenderNode contents, PaintedOrigins origins, boolean force) {
        view.getClass();
        contents.getClass();
        origins.getClass();
        this.bounds.set(0.0f, 0.0f, contents.getWidth(), contents.getHeight());
        if (force || !origins.transform(contents, this.matrix, this.bounds)) {
            // Forced or unmappable windows move left of the origin by their width plus 100000 and
            // get empty bounds, so toReader then maps nothing.
            this.matrix.setTranslate((-contents.getWidth()) - 100000.0f, 0.0f);
            this.bounds.setEmpty();
        }
        // An unchanged matrix and clip apply nothing unless reset cleared placed.
        if (this.placed && Equality.areEqual(this.matrix, this.applied) && Equality.areEqual(this.clip, this.bounds)) {
            return false;
        }
        this.placed = true;
        this.clip.set(this.bounds);
        this.applied.set(this.matrix);
        this.matrix.getValues(this.values);
        // Reads the matrix as rotation times scale: for a 90° turn at scale 2 the values are
        // MSCALE_X 0, MSKEW_Y 2, MSKEW_X -2 and MSCALE_Y 0, so hypot is 2, rotation atan2(2, 0) is
        // 90°, and scale Y is the determinant 4 over 2.
        float hypot = (float) Math.hypot(this.values[Matrix.MSCALE_X], this.values[Matrix.MSKEW_Y]);
        view.setPivotX(0.0f);
        view.setPivotY(0.0f);
        view.setTranslationX(this.values[Matrix.MTRANS_X]);
        view.setTranslationY(this.values[Matrix.MTRANS_Y]);
        // With a zero x column, rotation comes from the y column and scale X is 0.
        view.setRotation((float) Math.toDegrees((float) Math.atan2(hypot != 0.0f ? this.values[Matrix.MSKEW_Y] : -this.values[Matrix.MSKEW_X],
                hypot != 0.0f ? this.values[Matrix.MSCALE_X] : this.values[Matrix.MSCALE_Y])));
        view.setScaleX(hypot);
        view.setScaleY(hypot != 0.0f ? ((this.values[Matrix.MSCALE_X] * this.values[Matrix.MSCALE_Y]) - (this.values[Matrix.MSKEW_Y] * this.values[Matrix.MSKEW_X])) / hypot :
                (float) Math.hypot(this.values[Matrix.MSKEW_X], this.values[Matrix.MSCALE_Y]));
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            ((View) parent).postInvalidateOnAnimation();
        }
        // With scale and rotation as recorded, the old recording is kept and shifted by the
        // translation of the inverse current view matrix times recordedAt, so no redraw is needed.
        if (view.getScaleX() == this.drawScaleX && view.getScaleY() == this.drawScaleY &&
            view.getRotation() == this.drawRotation) {
            if (view.getMatrix().invert(this.inverse)) {
                this.inverse.preConcat(this.recordedAt);
                this.inverse.getValues(this.values);
                this.contents.setTranslationX(this.values[Matrix.MTRANS_X]);
                this.contents.setTranslationY(this.values[Matrix.MTRANS_Y]);
            }
            return false;
        }
        return true;
    }
    
    /**
     * Makes the next place apply even if nothing changed.
     */
    public final void reset() {
        this.placed = false;
    }
    
    /**
     * Maps rect, and point if given, through the applied transform, clipped to
     * the placed bounds; false, with rect left as it was, when nothing of it
     * is left.
     */
    public final boolean toReader(Rect rect, Point point) {
        rect.getClass();
        this.bounds.set(rect);
        this.applied.mapRect(this.bounds);
        // On failure rect is left unchanged; roundOut widens the result to whole pixels, and the
        // point is mapped without clipping.
        if (!this.bounds.intersect(this.clip)) {
            return false;
        }
        this.bounds.roundOut(rect);
        if (point != null) {
            this.point[0] = point.x;
            this.point[1] = point.y;
            this.applied.mapPoints(this.point);
            point.set(Math.round(this.point[0]), Math.round(this.point[1]));
        }
        return true;
    }
}
