/*
 * Stand-in for a composable that draws the emoji metadata it is given.
 */
package unnamed;

public class Pointer {
    public void draw(EmojiMetadataRepo repo, ComposerScope scope, int changed) {
        scope.emit(repo);
    }
}
