/*
 * Draws either a set of filled vector paths or an action bar container's backgrounds, depending on
 * a mode byte fixed at construction. With mode 1, the no-argument constructor parses four path
 * strings into android Path objects. It pairs each with an anti-aliased Paint of its own fill
 * colour, and draw scales those pairs from a 48x48 grid onto the bounds. With mode 0, content is
 * an ActionBarContainer, and draw and getOutline delegate to that container's split, plain or
 * stacked background drawables. content is typed Object, so every method casts it according to
 * mode.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActionBarContainerBackgrounds;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.Pair;

public final class VectorPathDrawable extends Drawable {
    /**
     * 1 means content is a list of (Paint, Path) pairs; 0 means content is an ActionBarContainer.
     * draw treats any value other than 0 as the path list, while the intrinsic size methods treat
     * any value other than 1 as unsized.
     */
    public final byte mode;
    public final Object content;

    public VectorPathDrawable() {
        super();
        this.mode = (byte)1;
        // Each pair holds a colour int first and one path string second. This array order is the
        // drawing order, so later paths paint over earlier ones where they overlap.
        Pair[] pairs = new Pair[4];
        Integer fillColor = -1424587;
        String pathData = "M24 9.5c3.54 0 6.71 1.22 9.21 3.6l6.85-6.85C35.9 2.38 30.47 0 24 0 14.62 0 6.51 5.38 2.56 13.22l7.98 6.19C12.43 13.72 17.74 9.5 24 9.5z";
        pairs[0] = new Pair<Object, Object>(fillColor, pathData);
        fillColor = -12417548;
        pathData = "M46.98 24.55c0-1.57-.15-3.09-.38-4.55H24v9.02h12.94c-.58 2.96-2.26 5.48-4.78 7.18l7.73 6c4.51-4.18 7.09-10.36 7.09-17.65z";
        pairs[1] = new Pair<Object, Object>(fillColor, pathData);
        fillColor = -279547;
        pathData = "M10.53 28.59c-.48-1.45-.76-2.99-.76-4.59s.27-3.14.76-4.59l-7.98-6.19C.92 16.46 0 20.12 0 24c0 3.88.92 7.54 2.56 10.78l7.97-6.19z";
        pairs[2] = new Pair<Object, Object>(fillColor, pathData);
        fillColor = -13326253;
        pathData = "M24 48c6.48 0 11.93-2.13 15.89-5.81l-7.73-6c-2.15 1.45-4.92 2.3-8.16 2.3-6.26 0-11.57-4.22-13.47-9.91l-7.98 6.19C6.51 42.62 14.62 48 24 48z";
        pairs[3] = new Pair<Object, Object>(fillColor, pathData);
        // The destination list is presized with the count CollectionSizes.sizeOf reports for the
        // iterable, so it needs no regrowth for the four pairs.
        final Iterable iterable = CollectionUtils.toIterable(pairs);
        final Collection destination0 = new ArrayList(CollectionSizes.sizeOf(iterable));
        for (final Object item : iterable) {
            final Pair it = (Pair)item;
            final int color = ((Number)it.getFirst()).intValue();
            final String content2 = (String)it.getSecond();
            // Anti-aliasing keeps edges smooth when the 48-unit paths are scaled up in draw.
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            final Path path = new Path();
            // Each segment runs from one command letter up to, but not including, the next one.
            // For example, "M24 9.5c3.54 0" yields the segment "M24 9.5" and then one starting
            // with c.
            final ArrayList<PathSegment> segments = new ArrayList<>();
            // i starts at 1 because position 0 holds the first command letter, and the scan looks
            // for the letter after it.
            int i = 1;
            int startPosition = 0;
            while (i < content2.length()) {
                // advance to the next command letter; 'e' and 'E' belong to numbers
                while (i < content2.length()) {
                    final char c = content2.charAt(i);
                    // (c-90)*(c-65) is zero or negative only when c lies between 'A' (65) and 'Z'
                    // (90), and the second product does the same for 'a'..'z'. For 'M' (77),
                    // (77-90)*(77-65) = -156, so the scan stops there.
                    if (((c - 90) * (c - 65) <= 0 || (c - 122) * (c - 97) <= 0) && c != 'e' && c != 'E') {
                        break;
                    }
                    ++i;
                }
                // Trimming drops whitespace before the next letter; a slice that is empty after
                // trimming adds no segment.
                final String clip2 = content2.substring(startPosition, i).trim();
                if (!clip2.isEmpty()) {
                    float[] params;
                    // Close-path letters carry no numbers, so they get an empty argument array and
                    // skip the number scan.
                    if (clip2.charAt(0) == 'z' || clip2.charAt(0) == 'Z') {
                        params = new float[0];
                    }
                    else {
                        try {
                            // One slot per character is an upper bound on how many numbers the
                            // slice can hold, so count can never run past the array.
                            final float[] floatArray = new float[clip2.length()];
                            int count = 0;
                            // the numbers start after the command letter
                            int trailerMarker = 1;
                            while (trailerMarker < clip2.length()) {
                                int cs = trailerMarker;
                                boolean afterExponent = false;
                                boolean seenDot = false;
                                boolean endOfNumber = false;
                                boolean keepSeparator = false;
                                // Walks to the end of one number, with the flags fresh for each
                                // number. A space or comma ends the number and is consumed, while
                                // a '-' or a second '.' ends it but remains as the first character
                                // of the next number.
                                for (; cs < clip2.length(); ++cs) {
                                    final char charAt = clip2.charAt(cs);
                                    switch (charAt) {
                                        case ' ':
                                        case ',':
                                            afterExponent = false;
                                            endOfNumber = true;
                                            break;
                                        case 'e':
                                        case 'E':
                                            afterExponent = true;
                                            break;
                                        case '-':
                                            // a minus sign starts a new number unless it follows an exponent
                                            if (cs != trailerMarker && !afterExponent) {
                                                endOfNumber = true;
                                                keepSeparator = true;
                                            }
                                            afterExponent = false;
                                            break;
                                        case '.':
                                            // a second dot starts a new number
                                            if (!seenDot) {
                                                seenDot = true;
                                            }
                                            else {
                                                endOfNumber = true;
                                                keepSeparator = true;
                                            }
                                            afterExponent = false;
                                            break;
                                        default:
                                            afterExponent = false;
                                            break;
                                    }
                                    if (endOfNumber) {
                                        break;
                                    }
                                }
                                // Back-to-back separators such as ", " produce an empty run, which
                                // is skipped instead of parsed.
                                if (trailerMarker < cs) {
                                    floatArray[count] = Float.parseFloat(clip2.substring(trailerMarker, cs));
                                    ++count;
                                }
                                // For "c-.48-1.45" the '-' before 1.45 ends "-.48", and because
                                // the marker stays on it, that '-' becomes the sign of -1.45.
                                if (keepSeparator) {
                                    trailerMarker = cs;
                                }
                                else {
                                    trailerMarker = cs + 1;
                                }
                            }
                            if (count < 0) {
                                throw new IllegalArgumentException();
                            }
                            if (floatArray.length < 0) {
                                throw new ArrayIndexOutOfBoundsException();
                            }
                            // params is cut to exactly count values, so "M24 9.5" gives [24.0,
                            // 9.5].
                            final int length = Math.min(count, floatArray.length);
                            params = new float[count];
                            System.arraycopy(floatArray, 0, params, 0, length);
                        }
                        catch (NumberFormatException cause) {
                            // The bad slice is quoted in the message so the failure names the
                            // whole segment, not only the token Float.parseFloat rejected.
                            throw new RuntimeException(StringUtils.concat("error in parsing \"", clip2, "\""), (Throwable)cause);
                        }
                    }
                    // The letter is passed with its case as written, since the path syntax uses
                    // case to tell relative from absolute commands.
                    segments.add(new PathSegment(clip2.charAt(0), params));
                }
                // The letter found at i starts the next segment, and i steps past it so the next
                // scan begins after that letter.
                startPosition = i;
                ++i;
            }
            // A single command letter at the very end is never sliced by the loop. A trailing "z"
            // leaves startPosition at the last index and i one past it, so it is added here with
            // no arguments. When the string ends in numbers instead, startPosition equals the
            // length and nothing is added twice.
            if (i - startPosition == 1 && startPosition < content2.length()) {
                segments.add(new PathSegment(content2.charAt(startPosition), new float[0]));
            }
            final PathSegment[] array = segments.toArray(new PathSegment[0]);
            try {
                // PathDataParser.appendTo applies the segments to path in array order; any runtime
                // failure there is rethrown naming the full path string.
                PathDataParser.appendTo(array, path);
            }
            catch (RuntimeException cause) {
                throw new RuntimeException("Error in parsing ".concat(content2), (Throwable)cause);
            }
            // Paint first, Path second: draw, setAlpha and setColorFilter cast the pair members in
            // this order.
            destination0.add(new Pair(paint, path));
        }
        this.content = destination0;
    }
    
    /**
     * Mode 0 keeps the container itself and reads its background fields on every call, so
     * background changes made on the container show on the next draw.
     */
    public VectorPathDrawable(final ActionBarContainer content) {
        super();
        this.mode = (byte)0;
        this.content = content;
    }
    
    private final void applyAlpha(final int alpha) {
    }
    
    private final void applyColorFilter(final ColorFilter colorFilter) {
    }
    
    @Override
    public final void draw(final Canvas canvas) {
        final byte mode = this.mode;
        final Object content = this.content;
        switch (mode) {
            default: {
                final Rect bounds = this.getBounds();
                canvas.save();
                // The translation comes before the scale, so bounds.left and bounds.top stay in
                // canvas units. For bounds (10,20)-(106,164), the grid lands at 10,20 with scale 2
                // across and 3 down, so the aspect ratio follows the bounds.
                canvas.translate((float)bounds.left, (float)bounds.top);
                // the path data is laid out on a 48x48 grid
                canvas.scale(bounds.width() / 48.0f, bounds.height() / 48.0f);
                final Iterable entries = (Iterable)content;
                for (final Object element : entries) {
                    final Pair pair = (Pair)element;
                    final Paint paint = (Paint)pair.getFirst();
                    final Path path = (Path)pair.getSecond();
                    canvas.drawPath(path, paint);
                }
                // restore undoes the translate and scale from the matching save, so later drawing
                // on the canvas is unaffected.
                canvas.restore();
                return;
            }
            case 0: {
                final ActionBarContainer actionBarContainer = (ActionBarContainer)content;
                // In split mode only the split background is drawn. Otherwise the main background
                // is drawn first and the stacked one on top, and the stacked one only while the
                // container is stacked.
                if (ActionBarContainerBackgrounds.isSplit(actionBarContainer)) {
                    final Drawable splitBackground = ActionBarContainerBackgrounds.splitBackground(actionBarContainer);
                    if (splitBackground != null) {
                        splitBackground.draw(canvas);
                    }
                }
                else {
                    final Drawable background = ActionBarContainerBackgrounds.background(actionBarContainer);
                    if (background != null) {
                        background.draw(canvas);
                    }
                    final Drawable stackedBackground = ActionBarContainerBackgrounds.stackedBackground(actionBarContainer);
                    if (stackedBackground != null && ActionBarContainerBackgrounds.isStacked(actionBarContainer)) {
                        stackedBackground.draw(canvas);
                    }
                }
            }
        }
    }
    
    @Override
    public int getIntrinsicHeight() {
        switch (this.mode) {
            default: {
                return super.getIntrinsicHeight();
            }
            case 1: {
                // Mode 1 reports the 48x48 path grid as its natural size.
                return 48;
            }
        }
    }
    
    @Override
    public int getIntrinsicWidth() {
        switch (this.mode) {
            default: {
                return super.getIntrinsicWidth();
            }
            case 1: {
                return 48;
            }
        }
    }
    
    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT for the path mode; 0 is PixelFormat.UNKNOWN for the
        // container mode.
        switch (this.mode) {
            default: {
                return -3;
            }
            case 0: {
                return 0;
            }
        }
    }
    
    @Override
    public void getOutline(final Outline outline) {
        switch (this.mode) {
            default: {
                super.getOutline(outline);
                return;
            }
            case 0: {
                final ActionBarContainer actionBarContainer = (ActionBarContainer)this.content;
                // Makes the same split choice as draw, but only the split or main background
                // supplies the outline and the stacked background is never consulted.
                if (ActionBarContainerBackgrounds.isSplit(actionBarContainer)) {
                    final Drawable splitBackground = ActionBarContainerBackgrounds.splitBackground(actionBarContainer);
                    if (splitBackground != null) {
                        splitBackground.getOutline(outline);
                    }
                    return;
                }
                final Drawable background = ActionBarContainerBackgrounds.background(actionBarContainer);
                if (background != null) {
                    background.getOutline(outline);
                }
            }
        }
    }
    
    @Override
    public final void setAlpha(final int alpha) {
        switch (this.mode) {
            default: {
                // Paint.setAlpha replaces the alpha of each fill colour, so all paths share one
                // alpha and keep their own RGB. Mode 0 ignores the call.
                final Iterable entries = (Iterable)this.content;
                for (final Object element : entries) {
                    final Pair pair = (Pair)element;
                    ((Paint)pair.getFirst()).setAlpha(alpha);
                }
            }
            case 0: {}
        }
    }
    
    @Override
    public final void setColorFilter(final ColorFilter colorFilter) {
        switch (this.mode) {
            default: {
                // The same ColorFilter instance is set on every Paint, so all paths are filtered
                // alike; mode 0 ignores the call.
                final Iterable entries = (Iterable)this.content;
                for (final Object element : entries) {
                    final Pair pair = (Pair)element;
                    ((Paint)pair.getFirst()).setColorFilter(colorFilter);
                }
            }
            case 0: {}
        }
    }
}
