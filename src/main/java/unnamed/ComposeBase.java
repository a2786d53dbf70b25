/*
 * Abstract base that adds nothing to Closer, so subclasses get Closer's behaviour unchanged.
 */
package unnamed;

public abstract class ComposeBase extends Closer {}
