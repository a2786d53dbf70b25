/*
 * Records a layer's op words into its node; the reader implements it over its Player.
 */
package unnamed;

import android.graphics.RenderNode;

import dev.exact.canvas.PathMemo;

public interface Recorder {
    void replay(RenderNode node, int[] ops, float ox, float oy, PathMemo memo, float scale);
}
