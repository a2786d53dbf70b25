/*
 * Stand-in (obfuscated name) for the UI toolkit's AndroidClipboard: a is the clipboard manager it
 * wraps.
 */
package unnamed;

public final class o4 {
    public final ClipboardHost a;

    public o4(ClipboardHost clipboardManager) {
        this.a = clipboardManager;
    }
}
