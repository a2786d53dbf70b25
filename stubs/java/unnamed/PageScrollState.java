/*
 * Stand-in for the UI toolkit's PagerState, as far as prefetching goes: the observable layout, the
 * prefetcher and its context.
 */
package unnamed;

public class PageScrollState {
    public final ValueState layoutInfo = new ValueState();
    public final PagePrefetcher prefetcher = new PagePrefetcher();
    public Object prefetchContext;
}
