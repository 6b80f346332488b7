// Stand-in for the colour-picker library's picker type that WidgetSettingsFragment's listener
// receives; the library is not served. Both seek bars are pickers.
package g.a.a.h.a;

public interface a<T> {
    /** Shows the colour, without reporting a change. */
    void show(T color);

    /** Puts this picker's value into the colour. */
    void put(T color, int value);
}
