/*
 * Single-method contract that measures from two long values and a view configuration.
 */
package unnamed;

public interface SizeCalculator {
    long measure(long a, long b, ViewConfig viewConfig);
}
