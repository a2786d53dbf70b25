/*
 * Moves a pager by one page as a restartable suspend block: mode 0 goes forward and any other mode
 * goes back. `invoke` builds a fresh copy for each call and runs its state machine. The first pass
 * starts the scroll, and a resumed pass only checks the scroll's result.
 */
package unnamed

class CounterCoroutine(
    @JvmField val owner: PageScrollState,
    completion: ContinuationRef?,
    @JvmField val mode: Byte
) : SuspendBlockBase(2, completion), TwoArgFunction {

    /**
     * Set before `scrollToPage` is called, so a resumption after suspending takes the
     * result-checking branch instead of scrolling again.
     */
    @JvmField
    var started: Boolean = false

    /**
     * The passed value is discarded; each copy keeps only the owner and the direction.
     */
    override fun create(value: Any?, completion: ContinuationRef): ContinuationRef {
        return when (mode.toInt()) {
            0 -> CounterCoroutine(
                owner,
                completion,
                0
            )
            else -> CounterCoroutine(
                owner,
                completion,
                1
            )
        }
    }

    override fun invoke(scope: Any?, continuation: Any?): Any? {
        val scopeHandle: ScopeHandle = scope as ScopeHandle
        val completion: ContinuationRef = continuation as ContinuationRef
        return when (mode.toInt()) {
            // A fresh instance per call means `started` always begins false.
            0 -> (create(scopeHandle, completion) as CounterCoroutine).invokeSuspend(Unit)
            else -> (create(scopeHandle, completion) as CounterCoroutine).invokeSuspend(Unit)
        }
    }

    // mode 0 scrolls one page forward, any other mode one page back;
    // an IllegalArgumentException from the scroll is ignored
    override fun invokeSuspend(any: Any?): Any? {
        var result: Any? = Unit
        val suspended = CoroutineSignal.COROUTINE_SUSPENDED
        when (mode.toInt()) {
            // On resumption the scroll's failure is rethrown, except an IllegalArgumentException,
            // which is dropped.
            0 -> if (started) {
                try {
                    ResultChecks.rethrowFailure(any)
                } catch (e: IllegalArgumentException) {
                }
            } else {
                ResultChecks.rethrowFailure(any)
                try {
                    // From page 3 this targets page 4; the mode-1 branch below targets page 2.
                    val page = owner.currentPage() + 1
                    started = true
                    // Returning the suspension marker tells the caller to wait; the block is later
                    // resumed with the scroll's result.
                    if (owner.scrollToPage(page, this) == suspended) {
                        result = suspended
                    }
                } catch (e: IllegalArgumentException) {
                }
            }
            else -> if (started) {
                try {
                    ResultChecks.rethrowFailure(any)
                } catch (e: IllegalArgumentException) {
                }
            } else {
                ResultChecks.rethrowFailure(any)
                try {
                    val page = owner.currentPage() - 1
                    started = true
                    if (owner.scrollToPage(page, this) == suspended) {
                        result = suspended
                    }
                } catch (e: IllegalArgumentException) {
                }
            }
        }
        return result
    }
}
