/*
 * Stand-in for the channel a channel worker reads across a suspension (here only a type).
 */
package unnamed;

public interface ChannelHandle {
}
