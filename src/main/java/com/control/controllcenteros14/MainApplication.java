/*
 * At process start, fills an a.a_2 builder with two strings and a false flag besides the string
 * given to its constructor. It then passes the built value and this Application to e_2.a.
 */
package com.control.controllcenteros14;

import android.app.Application;

import h.e.a.a;
import h.e.a.e_2;

public final class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        a.a_2 config = new a.a_2("YOUR_API_KEY");
        config.b("iOS 14 Control Center");
        config.d("support@contact.example");
        config.c(false);
        e_2.a(this, config.a());
    }
}
