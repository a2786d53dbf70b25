/*
 * Stand-in for the UI toolkit's typeface request cache: the resolver it asks and the chain of the
 * results it keeps, newest first.
 */
package unnamed;

public final class TypefaceCache {
    public final Options resolver;
    public ResultLink lastResult;

    public TypefaceCache(Options resolver) {
        this.resolver = resolver;
    }
}
