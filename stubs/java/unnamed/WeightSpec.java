/*
 * Stand-in for the UI toolkit's FontWeight (1 to 1000).
 */
package unnamed;

public final class WeightSpec {
    public final int weight;

    public WeightSpec(int weight) {
        this.weight = weight;
    }
}
