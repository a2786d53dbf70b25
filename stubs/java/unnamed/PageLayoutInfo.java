/*
 * Stand-in for the UI toolkit's pager layout info: the constraints pages are measured with.
 */
package unnamed;

public final class PageLayoutInfo {
    public final long constraints;

    public PageLayoutInfo(long constraints) {
        this.constraints = constraints;
    }
}
