/*
 * Stand-in for one link of the typeface cache's result chain: a result, its typeface, and the
 * link before it.
 */
package unnamed;

public final class ResultLink {
    public final TypefaceResult result;
    public final Object value;
    public final ResultLink next;

    public ResultLink(TypefaceResult result, ResultLink next) {
        this.result = result;
        this.value = result.value;
        this.next = next;
    }
}
