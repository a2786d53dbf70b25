/*
 * Stand-in for the UI toolkit's PagerState, as far as prefetching goes: the observable layout, the
 * prefetcher and its context.
 */
package unnamed;

public class PageScrollState {
    public final ValueState layoutInfo = new ValueState();
    public final PagePrefetcher prefetcher = new PagePrefetcher();
    public Object prefetchContext;
    public int currentPage;
    public int pageCount = Integer.MAX_VALUE;

    public int currentPage() {
        return currentPage;
    }

    /**
     * Moves to page at once (kept within the pages) and returns Unit: nothing here suspends, so
     * the continuation is never needed.
     */
    public Object scrollToPage(int page, ContinuationRef continuation) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        return kotlin.Unit.INSTANCE;
    }
}
