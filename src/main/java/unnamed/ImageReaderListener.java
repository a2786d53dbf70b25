/*
 * Passes every image-available event from an ImageReader straight to Warm.drainLatestImage.
 */
package unnamed;

import android.media.ImageReader;

import dev.exact.canvas.Warm;

public final class ImageReaderListener implements ImageReader.OnImageAvailableListener {

    @Override
    public void onImageAvailable(ImageReader reader) {
        Warm.drainLatestImage(reader);
    }
}
