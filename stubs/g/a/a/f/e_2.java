// Stand-in for the colour-picker library's HSL colour class that WidgetSettingsFragment uses; the
// library is not served. Hue 0..360, saturation and lightness 0..1, alpha 0..255.
package g.a.a.f;

public class e_2 {
    private float hue;
    private float saturation;
    private float lightness;
    private int alpha;

    public float k() {
        return hue;
    }

    public float p() {
        return saturation;
    }

    public float o() {
        return lightness;
    }

    public int q() {
        return alpha;
    }

    public void set(float hue, float saturation, float lightness, int alpha) {
        this.hue = hue;
        this.saturation = saturation;
        this.lightness = lightness;
        this.alpha = alpha;
    }
}
