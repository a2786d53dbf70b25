/*
 * Stand-in for androidx.webkit's internal feature table: the multi-profile feature, checked through
 * the real androidx.webkit.WebViewFeature, and the error raised when it is missing.
 */
package unnamed;

import androidx.webkit.WebViewFeature;

public final class WebViewFeatures {
    public static final Feature profileFeature = new Feature(WebViewFeature.MULTI_PROFILE);

    private WebViewFeatures() {
    }

    public static UnsupportedOperationException unsupportedOperation() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }

    public static final class Feature {
        public final String name;

        Feature(String name) {
            this.name = name;
        }

        public boolean isSupported() {
            return WebViewFeature.isFeatureSupported(name);
        }
    }
}
