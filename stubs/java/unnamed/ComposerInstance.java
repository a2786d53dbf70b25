/*
 * Stand-in for the UI toolkit's ComposerImpl, the composer implementation a Composer is cast to.
 */
package unnamed;

public class ComposerInstance extends ComposerScope {
}
