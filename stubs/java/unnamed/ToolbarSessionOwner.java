/*
 * Stand-in for the owner a text-toolbar session runs for (see PlatformTextToolbar and
 * RunningBlockOwner).
 */
package unnamed;

public interface ToolbarSessionOwner {
}
