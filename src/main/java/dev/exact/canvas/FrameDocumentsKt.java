/*
 * Builds a JavaScript expression that yields true or false for whether the document has finished
 * loading when its URL equals sourceURL, and null for any other document.
 */
package dev.exact.canvas;

import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class FrameDocumentsKt {
    public static final String frameDocumentReady(String sourceURL) {
        sourceURL.getClass();
        StringBuilder b1 = new StringBuilder();
        b1.append("\n");
        b1.append("    (() => {\n");
        b1.append("        const {getPrototypeOf, getOwnPropertyDescriptor} = ({}).constructor;\n");
        b1.append("        const read = name => {\n");
        // Getters come from the prototype chain, not from document itself, so a property the page
        // set directly on document cannot change the answer.
        b1.append("            for (let proto = getPrototypeOf(document); proto; proto = getPrototypeOf(proto)) {\n");
        b1.append("                const property = getOwnPropertyDescriptor(proto, name);\n");
        b1.append("                if (property && property.get) return property.get.call(document);\n");
        b1.append("            }\n");
        b1.append("        };\n");
        b1.append("        return read('URL') === ");
        b1.append(JSONObject.quote(sourceURL));
        b1.append(" ? read('readyState') === 'complete' : null;\n");
        b1.append("    })()\n");
        return StringsKt.trimIndent(b1.toString());
    }
}
