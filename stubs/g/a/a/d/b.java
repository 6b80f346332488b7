// Stand-in for the colour-picker library's colour converter that WidgetSettingsFragment uses; the
// library is not served.
package g.a.a.d;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import g.a.a.f.e_2;

public final class b {
    private b() {
    }

    /** Sets the HSL colour from a colour int, its alpha included. */
    public static void a(e_2 color, int colorInt) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(colorInt, hsl);
        color.set(hsl[0], hsl[1], hsl[2], Color.alpha(colorInt));
    }
}
