/*
 * Stand-in for a draw block (Kotlin's Function0).
 */
package unnamed;

public interface DrawLambda {
    Object invoke();
}
