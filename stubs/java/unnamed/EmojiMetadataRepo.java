/*
 * Stand-in for emoji2's metadata repository (here only a type).
 */
package unnamed;

public class EmojiMetadataRepo {
}
