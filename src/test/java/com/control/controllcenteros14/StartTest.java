/*
 * Launches the app the way a launcher does, checks that the splash hands off to MainActivity with
 * HomeFragment shown, and checks the preference defaults written on the first start. The first
 * test also renders the main window into target/start-screen.png at the configured 360x640 dp,
 * xhdpi size. The second checks that building MainActivity again keeps a value the user saved.
 */
package com.control.controllcenteros14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.home.HomeFragment;
import com.control.controllcenteros14.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** The app's start, as a launcher runs it; also writes what shows to target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void splashOpensHomeAndSeedsDefaults() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Moves the looper clock forward 100 ms so the splash's delayed hand-off runs and the
        // splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric only records the start, so MainActivity is built from the intent the splash
        // sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frm_container) instanceof HomeFragment);
        SharedPreferences prefs = main.getSharedPreferences("APP_PREF_NAME", 0);
        assertTrue(prefs.getBoolean("PREF_IS_INIT_APP", false));
        assertTrue(prefs.getStringSet("PREF_INCLUDE_APP", null).contains("PREF_RECORD_PACKAGE_NAME"));
        assertEquals("720x480", prefs.getString("PREF_VIDEO_RESOLUTION", null));

        // Reads the static config field through reflection, since it is not public.
        Field config = h.e.a.e_2.class.getDeclaredField("config");
        config.setAccessible(true);
        assertEquals("YOUR_API_KEY", ((h.e.a.a) config.get(null)).apiKey);

        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes
        // draw() produce real pixels.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the test's working directory.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void laterStartsKeepTheUsersSettings() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = first.getSharedPreferences("APP_PREF_NAME", 0);
        prefs.edit().putInt("PREF_VIDEO_FRAME_RATE", 30).commit();
        // A second build must not overwrite the value the user saved with a default.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(30, prefs.getInt("PREF_VIDEO_FRAME_RATE", 0));
    }
}
