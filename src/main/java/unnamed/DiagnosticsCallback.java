/*
 * A no-argument Boolean callback over a subject, chosen by the kind byte: kind 16 tells whether a
 * hatch element is still current, which keeps its diagnostics live.
 */
package unnamed;

import dev.exact.canvas.ExactElement;

import kotlin.jvm.functions.Function0;

public final class DiagnosticsCallback implements Callback<Boolean>, Function0<Boolean> {
    public final byte kind;
    public final Object subject;

    public DiagnosticsCallback(Object subject, byte kind) {
        this.subject = subject;
        this.kind = kind;
    }

    @Override
    public Boolean invoke() {
        switch (kind) {
            case 16:
                return ExactElement.isCurrent((ExactElement) subject);
            default:
                throw new IllegalStateException("DiagnosticsCallback kind " + kind);
        }
    }
}
