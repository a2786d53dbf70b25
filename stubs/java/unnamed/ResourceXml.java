/*
 * Stand-in for androidx.core's TypedArrayUtils.hasAttribute: whether the parser's current tag has
 * the attribute in the android namespace.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public final class ResourceXml {
    private ResourceXml() {
    }

    public static boolean hasAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
    }
}
