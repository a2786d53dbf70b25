/*
 * Stand-in for the UI toolkit's AndroidClipboard: the clipboard manager it
 * wraps.
 */
package unnamed;

public final class AndroidClipboard {
    public final ClipboardHost clipboardManager;

    public AndroidClipboard(ClipboardHost clipboardManager) {
        this.clipboardManager = clipboardManager;
    }
}
