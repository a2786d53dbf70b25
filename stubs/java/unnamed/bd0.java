/*
 * Stand-in (obfuscated name) for a handle on running work that can be cancelled (a coroutine Job).
 */
package unnamed;

import kotlinx.coroutines.Job;

public final class bd0 {
    public final Job job;

    public bd0(Job job) {
        this.job = job;
    }
}
