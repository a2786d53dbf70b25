/*
 * Stand-in for androidx.core's ComplexColorCompat under its renamed name (the real class has no
 * public constructor): a shader or a plain colour. inflate reads a colour resource through
 * ComplexColorCompat.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Shader;
import androidx.core.content.res.ComplexColorCompat;

public final class ComplexColor {
    public final Shader shader;
    public int color;

    public ComplexColor(Shader shader, int color) {
        this.shader = shader;
        this.color = color;
    }

    public static ComplexColor inflate(Resources resources, int resId, Resources.Theme theme) {
        ComplexColorCompat compat = ComplexColorCompat.inflate(resources, resId, theme);
        if (compat == null) {
            throw new IllegalArgumentException("Failed to inflate colour resource 0x" + Integer.toHexString(resId));
        }
        return new ComplexColor(compat.getShader(), compat.getColor());
    }
}
