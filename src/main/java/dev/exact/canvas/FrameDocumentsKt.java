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
        StringBuilder script = new StringBuilder();
        script.append("\n");
        script.append("    (() => {\n");
        script.append("        const {getPrototypeOf, getOwnPropertyDescriptor} = ({}).constructor;\n");
        script.append("        const read = name => {\n");
        // Getters come from the prototype chain, not from document itself, so a property the page
        // set directly on document cannot change the answer.
        script.append("            for (let proto = getPrototypeOf(document); proto; proto = getPrototypeOf(proto)) {\n");
        script.append("                const property = getOwnPropertyDescriptor(proto, name);\n");
        script.append("                if (property && property.get) return property.get.call(document);\n");
        script.append("            }\n");
        script.append("        };\n");
        script.append("        return read('URL') === ");
        script.append(JSONObject.quote(sourceURL));
        script.append(" ? read('readyState') === 'complete' : null;\n");
        script.append("    })()\n");
        return StringsKt.trimIndent(script.toString());
    }
}
