// Stand-in for the colour-picker library's alpha seek bar that WidgetSettingsFragment uses; the
// library is not served. It picks the alpha 0..255.
package codes.side.andcolorpicker.alpha;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import g.a.a.f.e_2;

public class HSLAlphaColorPickerSeekBar extends AppCompatSeekBar implements g.a.a.h.a.a<e_2> {
    private g.a.a.e.a<?> group;
    private boolean showing;

    public HSLAlphaColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(255);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!showing && group != null) {
                    group.change(HSLAlphaColorPickerSeekBar.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void show(e_2 color) {
        showing = true;
        setProgress(color.q());
        showing = false;
    }

    @Override
    public void put(e_2 color, int value) {
        color.set(color.k(), color.p(), color.o(), value);
    }

    @Override
    public void join(g.a.a.e.a<?> group) {
        this.group = group;
    }
}
