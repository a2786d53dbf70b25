/*
 * Stand-in for emoji2's EmojiCompatInitializer load runnable: once it runs, a configured
 * EmojiCompat starts loading its metadata.
 */
package unnamed;

import androidx.emoji2.text.EmojiCompat;

public final class DeferredLoadTask implements Runnable {
    public DeferredLoadTask() {
    }

    @Override
    public void run() {
        if (EmojiCompat.isConfigured()) {
            EmojiCompat.get().load();
        }
    }
}
