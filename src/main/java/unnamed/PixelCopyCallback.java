/*
 * Finishes the feedback module's window capture: a successful copy answers the reply once with the
 * bitmap as a PNG data URL, and any other outcome runs the done fallback.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.PixelCopy;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import dev.exact.canvas.ExactReply;

import exact.app.Module;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final Callback done;
    public final Module module;
    public final Bitmap bitmap;
    public final ExactReply reply;

    public PixelCopyCallback(Callback done, Module module, Bitmap bitmap, ExactReply reply) {
        this.done = done;
        this.module = module;
        this.bitmap = bitmap;
        this.reply = reply;
    }

    @Override
    public void onPixelCopyFinished(int result) {
        if (result != PixelCopy.SUCCESS) {
            bitmap.recycle();
            done.invoke();
            return;
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            String url = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
            reply.send(new JSONObject().put("exact:answer", url));
        } catch (Throwable error) {
            done.invoke();
        } finally {
            bitmap.recycle();
        }
    }
}
