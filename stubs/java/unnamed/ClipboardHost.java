/*
 * Stand-in for the UI toolkit's AndroidClipboardManager: getClipboardManager gives the platform clipboard it wraps.
 */
package unnamed;

import android.content.ClipboardManager;

public final class ClipboardHost {
    private final ClipboardManager clipboardManager;

    public ClipboardHost(ClipboardManager clipboardManager) {
        this.clipboardManager = clipboardManager;
    }

    public ClipboardManager getClipboardManager() {
        return clipboardManager;
    }
}
