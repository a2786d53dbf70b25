/*
 * Stand-in for the UI toolkit's FontSynthesis flags (weight 1, style 2).
 */
package unnamed;

public final class SynthesisSpec {
    public final int value;

    public SynthesisSpec(int value) {
        this.value = value;
    }
}
