// Stand-in for the colour-picker library's alpha seek bar that WidgetSettingsFragment uses; the
// library is not served. It picks the alpha 0..255.
package codes.side.andcolorpicker.alpha;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import g.a.a.f.e_2;

public class HSLAlphaColorPickerSeekBar extends AppCompatSeekBar implements g.a.a.h.a.a<e_2> {
    public HSLAlphaColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(255);
    }

    @Override
    public void show(e_2 color) {
        setProgress(color.q());
    }

    @Override
    public void put(e_2 color, int value) {
        color.set(color.k(), color.p(), color.o(), value);
    }
}
