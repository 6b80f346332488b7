// Stand-in for the colour-picker library's hue seek bar that WidgetSettingsFragment uses; the
// library is not served. It picks the hue 0..360.
package codes.side.andcolorpicker.hsl;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import g.a.a.f.e_2;

public class HSLColorPickerSeekBar extends AppCompatSeekBar implements g.a.a.h.a.a<e_2> {
    public HSLColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only hue in this stub; the library's seek bar of this name also has saturation and
        // lightness modes.
        setMax(360);
    }

    @Override
    public void show(e_2 color) {
        setProgress(Math.round(color.k()));
    }

    @Override
    public void put(e_2 color, int value) {
        color.set(value, color.p(), color.o(), color.q());
    }

    /** Listener of a group: f gets the picker that changed, the group's colour and the new value. */
    public abstract static class b {
        public abstract void f(g.a.a.h.a.a<e_2> picker, e_2 color, int value);
    }
}
