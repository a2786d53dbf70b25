/*
 * Stand-in for a small options record of the merged state holder: two ints, two flags and two more
 * ints, in the order given.
 */
package unnamed;

public final class StateOptions {
    public final int first;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final int second;
    public final int third;

    public StateOptions(int first, boolean firstFlag, boolean secondFlag, int second, int third) {
        this.first = first;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.second = second;
        this.third = third;
    }
}
