// Stand-in for the outside SDK's entry point that MainApplication calls; the SDK itself is not
// served. It keeps the application and the configuration it is handed, and does nothing else.
package h.e.a;

import android.content.Context;

public final class e_2 {
    private static Context context;
    private static a config;

    private e_2() {
    }

    public static void a(Context context, a config) {
        e_2.context = context;
        e_2.config = config;
    }
}
