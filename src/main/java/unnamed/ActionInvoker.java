/*
 * Calls target.perform() and returns kotlin.Unit. Both switch branches do the same thing, so the mode
 * value does not change the behavior.
 */
package unnamed;

/** Calls the target's action when invoked. */
public final class ActionInvoker implements Callback {
	public final byte mode;
	public final ActionTarget target;

	public ActionInvoker(ActionTarget target, byte mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final Object invoke() {
		switch (this.mode) {
			case 0:
				this.target.perform();
				return kotlin.Unit.INSTANCE;
			default:
				this.target.perform();
				return kotlin.Unit.INSTANCE;
		}
	}
}
