/*
 * Stand-in for the animation library's TwoWayConverter: the conversion of a value to its animation
 * vector and back.
 */
package unnamed;

public final class SpringConfig {
    public final Curves convertToVector;
    public final Curves convertFromVector;

    public SpringConfig(Curves convertToVector, Curves convertFromVector) {
        this.convertToVector = convertToVector;
        this.convertFromVector = convertFromVector;
    }
}
