/*
 * A function of one argument under the name its callers use: Kotlin's Function1, so an
 * implementation can stand wherever Kotlin code takes a (P) -> R.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public interface ComposeLambda<P, R> extends Function1<P, R> {
}
