/*
 * Vector path node that builds a Path from pathData, can trim it, and paints it with optional fill
 * and stroke brushes. needsRebuild regenerates renderPath from pathData, while dirty only
 * recomputes the trimmed path, and draw clears both. The stroke style is cached and rebuilt only
 * when strokeStyleDirty is set or no style exists yet. updateTrimmedPath measures renderPath with
 * a lazily created measure and copies the part between the trim fractions, in two pieces when the
 * range wraps.
 */
package unnamed;

import android.graphics.Path;

import java.util.List;

import kotlin.Lazy;

public final class PathComponent extends VectorNode {
    public List pathData;
    public PaintBrush fill;
    public float fillAlpha;
    public float strokeAlpha;
    public float strokeWidth;
    public float trimStart;
    public float trimEnd;
    public float trimOffset;
    public PathHandle trimPath;
    public final PathHandle renderPath;
    public boolean dirty;
    public PaintBrush stroke;
    public int strokeCap;
    public int strokeJoin;
    public float strokeMiter;

    public PathComponent() {
        int defaultFillType = VectorConstants.defaultFillType;

        this.pathData = EmptyItems.list;
        this.fillAlpha = 1.0F;
        this.strokeAlpha = 1.0F;
        this.strokeCap = 0;
        this.strokeJoin = 0;
        this.strokeMiter = 4.0F;
        // trimStart 0 with trimEnd 1 means no trimming, which is why trimmedPath starts as the
        // same object as renderPath.
        this.trimEnd = 1.0F;
        this.needsRebuild = true;
        this.strokeStyleDirty = true;
        this.renderPath = PathFactory.create();
        this.trimmedPath = this.renderPath;
        this.pathMeasure = PathDataParser.lazyOf(new DefaultFactory((byte) 3));
    }

    @Override
    public final void draw(DrawingScope scope) {
        // A rebuild always recomputes the trim as well, since the trimmed path is derived from
        // renderPath.
        if (this.needsRebuild) {
            FontFileReader.toPath(this.pathData, this.renderPath);
            this.updateTrimmedPath();
        } else if (this.dirty) {
            this.updateTrimmedPath();
        }

        this.needsRebuild = false;
        this.dirty = false;
        PaintBrush fill = this.fill;
        if (fill != null) {
            DrawingScope.drawPath(scope, this.trimmedPath, fill, this.fillAlpha, null, 56);
        }

        PaintBrush stroke = this.stroke;
        if (stroke != null) {
            StrokeStyle style = this.strokeStyle;
            // A new StrokeStyle is built only when a stroke property changed or none exists, so
            // unchanged strokes reuse the cached one.
            if (this.strokeStyleDirty || style == null) {
                style = new StrokeStyle(this.strokeCap, this.strokeWidth, this.strokeMiter, this.strokeJoin, 16);
                this.strokeStyle = style;
                this.strokeStyleDirty = false;
            }

            DrawingScope.drawPath(scope, this.trimmedPath, stroke, this.strokeAlpha, style, 48);
        }

    }

    public final void updateTrimmedPath() {
        // Full range: trimmedPath simply shares renderPath, and no copy is made.
        if (this.trimStart == 0.0F && this.trimEnd == 1.0F) {
            this.trimmedPath = this.renderPath;
            return;
        } else if (this.trimmedPath != this.renderPath) {
            // Reuses the separate path from an earlier trim. It is rewound and given back an
            // even-odd or winding fill type to match what it had.
            Path.FillType fillType = this.trimmedPath.path.getFillType();
            boolean isEvenOdd = fillType == Path.FillType.EVEN_ODD;
            this.trimmedPath.path.rewind();
            this.trimmedPath.path.setFillType(isEvenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        } else {
            // The first real trim needs its own path, because writing segments into renderPath
            // would overwrite the source geometry.
            this.trimmedPath = PathFactory.create();
        }

        Lazy measure = this.pathMeasure;
        MeasureHandle measureHandle = (MeasureHandle)measure.getValue();
        measureHandle.measure.setPath(this.renderPath.path, false);
        float fullPath = ((MeasureHandle)measure.getValue()).measure.getLength();
        // The offset shifts both ends, and % 1 wraps them into [0, 1) for non-negative sums.
        // Example: trimStart 0.5, trimEnd 1, offset 0.25 and length 200 give start 0.75*200 = 150
        // and stop (1.25 % 1)*200 = 50.
        float start = (this.trimStart + this.trimOffset) % 1.0F * fullPath;
        float stop = (this.trimEnd + this.trimOffset) % 1.0F * fullPath;
        // start above stop means the range crosses the path's start. It is built from [start,
        // length] and then [0, stop], each copied into the scratch trimPath and appended. In the
        // example that gives 150..200 followed by 0..50.
        if (start > stop) {
            PathHandle path = this.trimPath;
            if (path == null) {
                path = PathFactory.create();
                this.trimPath = path;
            }

            // Resetting before each segment makes each append add only the newly extracted piece.
            path.reset();
            ((MeasureHandle)measure.getValue()).segment(start, fullPath, path);
            PathHandle.append(this.trimmedPath, path);
            path.reset();
            ((MeasureHandle)measure.getValue()).segment(0.0F, stop, path);
            PathHandle.append(this.trimmedPath, path);
        } else {
            ((MeasureHandle)measure.getValue()).segment(start, stop, this.trimmedPath);
        }

    }

    public boolean strokeStyleDirty;
    public PathHandle trimmedPath;
    public boolean needsRebuild;
    public final Lazy pathMeasure;
    public StrokeStyle strokeStyle;

    @Override
    public String toString() {
        return this.renderPath.toString();
    }
}
