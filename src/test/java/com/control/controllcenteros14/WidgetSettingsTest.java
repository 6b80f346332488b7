/*
 * Tests the widget settings screen opened from home: each position, size, color and alpha change
 * is saved to preferences and, when the overlay permission holds, sent to FloatWidgetService as an
 * intent. The service is built from the intent the home switch sends; deliver() then hands each
 * later intent to that same running service, standing in for the system, and the test checks how
 * the overlay redraws its handle. Each test gets a fresh MainActivity, and the second checks that
 * without the overlay permission changes are still saved but nothing is sent.
 */
package com.control.controllcenteros14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.service.FloatWidgetService;
import com.control.controllcenteros14.ui.settings.WidgetSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: the widget settings screen, opened from home, and the running handle it redraws. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetSettingsTest {
    /**
     * In the order of the position codes 1 to 4 (top, bottom, right, left), so HANDLES[code - 1]
     * is the handle that should show.
     */
    private static final int[] HANDLES = {R.id.view_show_widget_top, R.id.view_show_widget_bottom,
            R.id.view_show_widget_right, R.id.view_show_widget_left};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("APP_PREF_NAME", 0);
    private MainActivity main;
    private ServiceController<FloatWidgetService> service;

    @Before
    public void hostState() {
        HostPhone.settle();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void settingsSaveAndTheRunningHandleFollows() {
        home().findViewById(R.id.swOnOff).performClick();
        // The home switch queues the start intent; the service is built from it and started with
        // start id 1.
        service = Robolectric.buildService(FloatWidgetService.class, sent()).create().startCommand(0, 1);
        View screen = openSettings();
        int[] gravity = {Gravity.TOP, Gravity.BOTTOM, Gravity.END, Gravity.START};
        int[] radios = {R.id.rb_top, R.id.rb_bottom, R.id.rb_left, R.id.rb_right};
        // Clicking top, bottom, left, right stores 1, 2, 4, 3; e.g. rb_left stores 4, so
        // gravity[3] START and HANDLES[3] apply.
        int[] codes = {1, 2, 4, 3};
        for (int i = 0; i < 4; i++) {
            screen.findViewById(radios[i]).performClick();
            assertEquals(codes[i], prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 0));
            deliver("PREF_ACTION_CHANGE_POSITION");
            // window() reads the attributes the window manager applied, not just the params the
            // service built.
            assertEquals(gravity[codes[i] - 1], window().gravity);
            for (int h = 0; h < 4; h++) {
                // Only the handle for the current code is visible; the other three are GONE.
                assertEquals(h == codes[i] - 1 ? View.VISIBLE : View.GONE, overlay().findViewById(HANDLES[h]).getVisibility());
            }
        }
        // After the loop the position is right (code 3), so the right handle is the one shown.
        View handle = overlay().findViewById(R.id.view_show_widget_right);
        SeekBar size = screen.findViewById(R.id.seekbar_size);
        size.setProgress(40);
        // Progress 40 is stored as 100, while the next test's 180 is stored unchanged, so low
        // values are raised.
        assertEquals(100, prefs.getInt("APP_PREF_LENGTH_VIEW_SHOW_WIDGET", 0));
        deliver("PREF_ACTION_CHANGE_SIZE");
        // At xhdpi the handle's height is the stored length doubled: 100 gives 200 px, and 250
        // below gives 500 px.
        assertEquals(200, handle.getLayoutParams().height);
        size.setProgress(250);
        deliver("PREF_ACTION_CHANGE_SIZE");
        assertEquals(500, handle.getLayoutParams().height);
        assertEquals(10, handle.getLayoutParams().width);

        ((SeekBar) screen.findViewById(R.id.seek_bar_color)).setProgress(120);
        // Color and alpha send the same action, so each change is delivered on its own.
        deliver("PREF_ACTION_CHANGE_COLOR");
        ((SeekBar) screen.findViewById(R.id.seek_bar_alpha)).setProgress(128);
        deliver("PREF_ACTION_CHANGE_COLOR");
        int color = prefs.getInt("PREF_FLOATING_COLOR", 0);
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        // The stored color's hue follows the color bar's progress, within one degree.
        assertEquals(120f, hsl[0], 1f);
        assertEquals(128, prefs.getInt("PREF_FLOATING_ALPHA", 0));
        GradientDrawable bg = (GradientDrawable) handle.getBackground();
        // The handle's background takes both the stored color and the stored alpha.
        assertEquals(color, bg.getColor().getDefaultColor());
        assertEquals(128, bg.getAlpha());

        screen.findViewById(R.id.view_back).performClick();
        idle();
        // Reopening the screen must fill every control from the saved values.
        screen = openSettings();
        assertEquals(R.id.rb_right, ((RadioGroup) screen.findViewById(R.id.rg_position)).getCheckedRadioButtonId());
        assertEquals(250, ((SeekBar) screen.findViewById(R.id.seekbar_size)).getProgress());
        assertEquals(120, ((SeekBar) screen.findViewById(R.id.seek_bar_color)).getProgress());
        assertEquals(128, ((SeekBar) screen.findViewById(R.id.seek_bar_alpha)).getProgress());
        // Every change intent was delivered, so none is left queued.
        assertNull(sent());
    }

    @Test
    public void withoutOverlayPermissionNothingIsSent() {
        // With overlay drawing refused, the screen still saves each change but sends nothing to
        // the service.
        ShadowSettings.setCanDrawOverlays(false);
        View screen = openSettings();
        screen.findViewById(R.id.rb_top).performClick();
        ((SeekBar) screen.findViewById(R.id.seekbar_size)).setProgress(180);
        ((SeekBar) screen.findViewById(R.id.seek_bar_color)).setProgress(30);
        ((SeekBar) screen.findViewById(R.id.seek_bar_alpha)).setProgress(60);
        // Top is stored as code 1, as in the first test.
        assertEquals(1, prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 0));
        assertEquals(180, prefs.getInt("APP_PREF_LENGTH_VIEW_SHOW_WIDGET", 0));
        assertEquals(60, prefs.getInt("PREF_FLOATING_ALPHA", 0));
        assertNull(sent());
    }

    private View home() {
        // The home screen is whichever fragment holds frm_container right after setup.
        return main.getSupportFragmentManager().findFragmentById(R.id.frm_container).requireView();
    }

    private View openSettings() {
        // The click swaps the fragment in frm_container; the looper must drain before the new
        // fragment is found.
        home().findViewById(R.id.settingsLayout).performClick();
        idle();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frm_container);
        assertTrue(f instanceof WidgetSettingsFragment);
        return f.requireView();
    }

    /** The next intent sent to FloatWidgetService, or null when none was sent. */
    private Intent sent() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            assertEquals(FloatWidgetService.class.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    private void deliver(String action) {
        Intent intent = sent();
        // A missing intent is compared as null, so the failure names the expected action rather
        // than throwing.
        assertEquals(action, intent == null ? null : intent.getAction());
        // Start id 2 follows the id 1 used when the service was first started.
        service.withIntent(intent).startCommand(0, 2);
        idle();
    }

    private View overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(service.get().getSystemService(Application.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            // The overlay is found by its root id, not by its position in the window manager's
            // list.
            if (v.getId() == R.id.root_container) return v;
        }
        throw new AssertionError("no overlay");
    }

    /** The attributes the window manager applied to the overlay's window. */
    private WindowManager.LayoutParams window() {
        // ViewRootImpl is hidden API, so reflection reaches the attributes it holds for the
        // overlay's window.
        Object root = ReflectionHelpers.callInstanceMethod(overlay(), "getViewRootImpl");
        return ReflectionHelpers.getField(root, "mWindowAttributes");
    }

    private static void idle() {
        // Runs the work a click or delivered intent posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
