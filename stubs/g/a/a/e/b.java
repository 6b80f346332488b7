// Stand-in for the colour-picker library's group helper that WidgetSettingsFragment uses; the
// library is not served.
package g.a.a.e;

import g.a.a.f.e_2;

public final class b {
    private b() {
    }

    /** Registers the pickers in the group. */
    @SafeVarargs
    public static void b(a<?> group, g.a.a.h.a.a<e_2>... pickers) {
        for (g.a.a.h.a.a<e_2> picker : pickers) {
            group.add(picker);
        }
    }
}
