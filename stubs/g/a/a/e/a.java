// Stand-in for the colour-picker library's picker group that WidgetSettingsFragment uses; the
// library is not served. It holds one colour, shows it on its pickers and reports every change.
package g.a.a.e;

import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import codes.side.andcolorpicker.hsl.HSLColorPickerSeekBar;
import g.a.a.f.e_2;

public class a<T extends e_2> {
    private final List<g.a.a.h.a.a<e_2>> pickers = new ArrayList<>();
    private final List<HSLColorPickerSeekBar.b> listeners = new ArrayList<>();
    private final e_2 color = new e_2();
    private boolean showing;

    public void j(HSLColorPickerSeekBar.b listener) {
        listeners.add(listener);
    }

    /** Sets the colour and shows it on every picker, without calling the listeners. */
    public void p(T colour) {
        color.set(colour.k(), colour.p(), colour.o(), colour.q());
        showing = true;
        for (g.a.a.h.a.a<e_2> picker : pickers) {
            picker.show(color);
        }
        showing = false;
    }

    /** Joins a picker, a seek bar, whose every change goes into the colour and to the listeners. */
    void add(g.a.a.h.a.a<e_2> picker) {
        pickers.add(picker);
        ((SeekBar) picker).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!showing) {
                    picker.put(color, progress);
                    for (HSLColorPickerSeekBar.b listener : listeners) {
                        listener.f(picker, color, progress);
                    }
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
}
