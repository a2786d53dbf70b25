/*
 * Four-argument function that turns family, weight, style and synthesis specs into an Android
 * Typeface by calling the cache's resolver. Style and synthesis are passed on as their int values.
 * Results that take the branch are pushed onto the cache's lastResult chain.
 */
package unnamed;

import android.graphics.Typeface;
import kotlin.jvm.functions.Function4;

public final class TypefaceLoader implements Function4 {
    public final TypefaceCache cache;

    public TypefaceLoader(final TypefaceCache cache) {
        this.cache = cache;
    }

    @Override
    public final Object invoke(final Object value0, final Object value1, final Object value2, final Object value3) {
        final FamilySpec familyName = (FamilySpec) value0;
        final WeightSpec fontWeightVar = (WeightSpec) value1;
        final StyleSpec styleSpec = (StyleSpec) value2;
        final SynthesisSpec synthesisSpec = (SynthesisSpec) value3;

        final TypefaceCache typefaceCache = this.cache;

        final Options optionsG = typefaceCache.resolver;
        final int style = styleSpec.value;
        final int synthesis = synthesisSpec.value;
        // The cast throws ClassCastException unless the cache's resolver is a FontResolver.
        final TypefaceResult fontMatching = ((FontResolver) optionsG).resolve(familyName, fontWeightVar, style, synthesis);
        if (!(fontMatching instanceof TypefaceResult)) {
            // The new link becomes the head of lastResult and points at the previous head.
            final ResultLink link = new ResultLink(fontMatching, typefaceCache.lastResult);
            typefaceCache.lastResult = link;
            final Object typeface = link.value;
            // getClass() acts as a null check: a null typeface throws NullPointerException before
            // the cast.
            typeface.getClass();
            return (Typeface) typeface;
        }
        final Object typeface2 = fontMatching.value;
        // The same null check applies when the value is taken directly from the result.
        typeface2.getClass();
        return (Typeface) typeface2;
    }
}
