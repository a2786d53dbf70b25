/*
 * Suspension state for ChannelWorker.process: it keeps the lock, the channel and the resume label
 * between suspensions.
 */
package unnamed;

public final class StateContinuation extends ContinuationBase {
  public LockHandle lock;
  public ChannelHandle channel;
  public Object result;
  public int label;
  public final ChannelWorker owner;

  public StateContinuation(ChannelWorker owner, ContinuationBase completion) {
      super(completion);
      this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
      this.result = result;
      // On resume the result is stored and the label's sign bit is set before process is entered
      // again.
      this.label |= Integer.MIN_VALUE;
      return this.owner.process(null, null, this);
  }
}
