/*
 * Stand-in for a composable owner of content scopes: composing it emits the content.
 */
package unnamed;

public class ScopeHolder {
    public void scopes(Content content, ComposerScope scope, int changed) {
        scope.emit(content);
    }
}
