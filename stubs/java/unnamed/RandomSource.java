/*
 * Stand-in for Kotlin's platform random source: the default Random and a per-thread java.util.Random.
 */
package unnamed;

import java.util.Random;

public final class RandomSource {
    public static final DefaultRandom defaultRandom = new DefaultRandom();
    public static final ThreadLocal<Random> holder = ThreadLocal.withInitial(Random::new);

    private RandomSource() {}
}
