/*
 * Tests the overlay window that FloatWidgetService adds on a 360x640 dp xhdpi screen, which is
 * 720x1280 px, with real draw traversals so views have real sizes. Each test seeds preferences or
 * system settings, then calls start, which creates the service and fetches its single overlay. It
 * then drives the overlay with raw MotionEvents on the root, the panel or single views. The main
 * looper is advanced by fixed times so that animations and delayed hides finish. Results are
 * checked through the view properties, system settings, adapters and started activities the
 * overlay changes.
 */
package com.control.controllcenteros14;

import static android.provider.Settings.System.ACCELEROMETER_ROTATION;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_OFF_TIMEOUT;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.service.FloatWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Issue 5: the overlay FloatWidgetService adds (screen 720x1280 px), its panel and tiles, drawn frame by frame as a screen draws them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final SharedPreferences prefs = app.getSharedPreferences("APP_PREF_NAME", 0);
    /**
     * start and overlay refresh these fields, and overlay runs again after a configuration change
     * replaces the layout.
     */
    private ServiceController<FloatWidgetService> service;
    private View root, panel;

    @Before
    public void phone() {
        HostPhone.settle();
        ShadowView.setUseRealDrawTraversals(true);
        // Auto-rotate begins at 0 so that the rotate tile's write of 1 can be seen.
        Settings.System.putInt(cr, ACCELEROMETER_ROTATION, 0);
        // Write-settings access is allowed by default; withoutWriteSettingsMainActivityIsAsked
        // withdraws it.
        canWrite(AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void stopDrawing() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    private void canWrite(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void start() {
        // Creates the service and delivers start id 1 with no flags, then reads its overlay.
        service = Robolectric.buildService(FloatWidgetService.class, new Intent(app, FloatWidgetService.class)).create().startCommand(0, 1);
        overlay();
    }

    private void overlay() {
        // idle(0) runs only tasks already due. Exactly one window must exist, so a rebuilt layout
        // must replace the old window, not join it.
        idle(0);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        assertEquals(1, views.size());
        root = views.get(0).findViewById(R.id.root_container);
        panel = v(R.id.over_lap);
    }

    private <T extends View> T v(int id) {
        return root.findViewById(id);
    }

    private int sys(String key) {
        // Returns -1 for an unset key, so a missing write is not mistaken for 0.
        return Settings.System.getInt(cr, key, -1);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, float x, float y) {
        // Coordinates are in v's own frame, and the events carry zero times and no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View v) {
        touch(v, ACTION_DOWN, 1, 1);
        touch(v, ACTION_UP, 1, 1);
    }

    private void open() {
        // Drags from x 715, on the default right-edge handle, to the screen middle, then lets 400
        // ms finish the opening. This gesture suits only a right-edge handle.
        touch(root, ACTION_DOWN, 715, 600);
        touch(root, ACTION_MOVE, 360, 600);
        touch(root, ACTION_UP, 360, 600);
        idle(400);
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void handleDragOpensThePanelAndAReleaseOnItClosesIt() {
        start();
        View handle = v(R.id.view_show_widget_right), bg = v(R.id.view_background);
        assertEquals(VISIBLE, handle.getVisibility());
        assertEquals(Gravity.END, window().gravity);
        // Touching the handle vibrates for 80 ms and places the panel just off screen at x 720,
        // its own width.
        touch(root, ACTION_DOWN, 715, 600);
        assertEquals(80, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(720, panel.getX(), 0);
        // The panel follows the finger. At x 540 it is a quarter in, and the background alpha
        // matches: (720 − 540) / 720 = 0.25.
        touch(root, ACTION_MOVE, 540, 600);
        assertEquals(540, panel.getX(), 0);
        assertEquals(0.25f, bg.getAlpha(), 1e-3);
        touch(root, ACTION_UP, 540, 600);
        // Release makes the window not touch-modal so the open panel takes touches; after 400 ms
        // the panel rests at x 0 with a fully opaque background.
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        idle(400);
        assertEquals(0, panel.getX(), 0);
        assertEquals(1f, bg.getAlpha(), 0);
        assertEquals(R.drawable.default_background, shadowOf(bg.getBackground()).getCreatedFromResId());

        // A leftward swipe from x 600 to 100 closes the panel after its animation. The handle
        // returns and the window is made not focusable again.
        touch(panel, ACTION_DOWN, 600, 1200);
        touch(panel, ACTION_UP, 100, 1200);
        idle(700);
        assertEquals(GONE, panel.getVisibility());
        assertEquals(VISIBLE, handle.getVisibility());
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
    }

    @Test
    public void storedEdgeSizeColourVibrationAndBackground() {
        // Position 4 moves the handle to the left edge, and length 150 yields a 300 px handle at
        // this density. The colour and alpha tint its shape, vibration is off, and background 1
        // replaces the default image.
        prefs.edit().putInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 4).putInt("APP_PREF_LENGTH_VIEW_SHOW_WIDGET", 150)
                .putInt("PREF_FLOATING_COLOR", Color.GREEN).putInt("PREF_FLOATING_ALPHA", 128)
                .putBoolean("APP_PREF_VIBRATE", false).putInt("APP_PREF_BACKGROUND", 1).commit();
        start();
        View handle = v(R.id.view_show_widget_left), bg = v(R.id.view_background);
        assertEquals(VISIBLE, handle.getVisibility());
        assertEquals(Gravity.START, window().gravity);
        assertEquals(10, handle.getWidth());
        assertEquals(300, handle.getHeight());
        GradientDrawable shape = (GradientDrawable) handle.getBackground();
        assertEquals(Color.GREEN, shape.getColor().getDefaultColor());
        assertEquals(128, shape.getAlpha());

        // From the left the panel starts at −720; a move to x 180 brings it to −540, a quarter
        // shown, so the alpha is 0.25.
        touch(root, ACTION_DOWN, 5, 600);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(-720, panel.getX(), 0);
        touch(root, ACTION_MOVE, 180, 600);
        assertEquals(-540, panel.getX(), 0);
        assertEquals(0.25f, bg.getAlpha(), 1e-3);
        assertEquals(app.getColor(R.color.transparent), ((ColorDrawable) bg.getBackground()).getColor());
    }

    @Test
    public void verticalPanelsComeFromTheirOwnEdge() {
        // Position 1 is the top edge and 2 the bottom, so the panel starts a screen height away,
        // at −1280 or 1280. A move to y 320 gives −960 from the top (a quarter shown) or 320 from
        // the bottom (three quarters shown), and the alpha follows.
        for (int pos = 1; pos <= 2; pos++) {
            prefs.edit().putInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", pos).commit();
            start();
            touch(root, ACTION_DOWN, 360, pos == 1 ? 5 : 1275);
            assertEquals(pos == 1 ? -1280 : 1280, panel.getY(), 0);
            touch(root, ACTION_MOVE, 360, 320);
            assertEquals(pos == 1 ? -960 : 320, panel.getY(), 0);
            assertEquals(pos == 1 ? 0.25f : 0.75f, v(R.id.view_background).getAlpha(), 1e-3);
            touch(root, ACTION_UP, 360, 320);
            idle(400);
            assertEquals(0, panel.getY(), 0);
            // Destroying the service removes its window, so the next round's check finds exactly
            // one overlay.
            service.destroy();
        }
    }

    @Test
    public void rotationSwapsTheLayout() {
        start();
        View portrait = root;
        // A copy of the current configuration that differs only in orientation, delivered straight
        // to the service as a rotation.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.get().onConfigurationChanged(config);
        overlay();
        // A new root shows the layout was inflated again; the rotate tile's constraints differ
        // between the landscape and portrait layouts.
        assertNotSame(portrait, root);
        assertEquals(R.id.layout_top_right, ((ConstraintLayout.LayoutParams) v(R.id.rotate_item).getLayoutParams()).startToEnd);
        touch(root, ACTION_DOWN, 715, 300);
        assertEquals(VISIBLE, panel.getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.get().onConfigurationChanged(config);
        overlay();
        assertEquals(R.id.layout_top_left, ((ConstraintLayout.LayoutParams) v(R.id.rotate_item).getLayoutParams()).topToBottom);
    }

    @Test
    public void tilesWriteSettingsOrOpenScreens() {
        start();
        open();
        // Starting values are read first, so each toggle is checked against the opposite of where
        // it began.
        boolean sync = ContentResolver.getMasterSyncAutomatically(), bt = BluetoothAdapter.getDefaultAdapter().isEnabled();
        tap(v(R.id.item_sync));
        assertEquals(!sync, ContentResolver.getMasterSyncAutomatically());
        tap(v(R.id.item_bluetooth_mode));
        assertEquals(!bt, BluetoothAdapter.getDefaultAdapter().isEnabled());
        tap(v(R.id.rotate_item));
        assertEquals(1, sys(ACCELEROMETER_ROTATION));

        // The timeout tile hides the panel and shows the options. Clicking them from 30 min down
        // to 15 s writes each value and colours only the chosen option red.
        tap(v(R.id.timeout_item));
        idle(100);
        assertEquals(VISIBLE, v(R.id.list_time_out).getVisibility());
        assertEquals(INVISIBLE, panel.getVisibility());
        int[] ids = {R.id.timeout_15s, R.id.timeout_30s, R.id.timeout_1m, R.id.timeout_2m, R.id.timeout_10m, R.id.timeout_30m};
        int[] ms = {15000, 30000, 60000, 120000, 600000, 1800000};
        int red = app.getColor(R.color.gnt_red);
        for (int i = 5; i >= 0; i--) {
            v(ids[i]).performClick();
            assertEquals(ms[i], sys(SCREEN_OFF_TIMEOUT));
            for (int j = 0; j < 6; j++) {
                assertEquals(i == j ? red : Color.WHITE, ((TextView) v(ids[j])).getCurrentTextColor());
            }
        }
        // After a second the option list closes by itself.
        idle(1000);
        assertEquals(GONE, v(R.id.list_time_out).getVisibility());
        // press goes through the window, so these steps pass only if the closed list no longer
        // covers the tiles: sync flips back, and the list opens and works again.
        HostPhone.press(v(R.id.item_sync));
        assertEquals(sync, ContentResolver.getMasterSyncAutomatically());
        HostPhone.press(v(R.id.timeout_item));
        idle(100);
        assertEquals(VISIBLE, v(R.id.list_time_out).getVisibility());
        HostPhone.press(v(R.id.timeout_10m));
        assertEquals(600000, sys(SCREEN_OFF_TIMEOUT));
        idle(1000);
        assertEquals(GONE, v(R.id.list_time_out).getVisibility());

        // Tiles that open system screens start their activity and hide the panel, so the panel is
        // opened again before the next tile.
        tap(v(R.id.item_wifi));
        assertEquals("android.settings.panel.action.WIFI", started().getAction());
        assertEquals(GONE, panel.getVisibility());
        open();
        tap(v(R.id.item_air_plane_mode));
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, started().getAction());
        assertEquals(GONE, panel.getVisibility());
    }

    @Test
    public void withoutWriteSettingsMainActivityIsAsked() {
        // MODE_ERRORED withholds write access. Each tile that writes settings then launches
        // MainActivity with a request action and closes the panel, and rotation stays 0.
        canWrite(AppOpsManager.MODE_ERRORED);
        start();
        for (int id : new int[] {R.id.rotate_item, R.id.timeout_item, R.id.seek_bar_brightness}) {
            open();
            tap(v(id));
            Intent asked = started();
            assertEquals(MainActivity.class.getName(), asked.getComponent().getClassName());
            assertEquals("PREF_ACTION_REQUIRE_WRITE_SETTING", asked.getAction());
            assertEquals(GONE, panel.getVisibility());
        }
        assertEquals(0, sys(ACCELEROMETER_ROTATION));
    }

    @Test
    public void brightnessSliderAndLongPress() {
        start();
        open();
        SeekBar bar = v(R.id.seek_bar_brightness), big = v(R.id.seekBarBrightnessExpand);
        View expand = v(R.id.expand_brightness_1), auto = v(R.id.ivAutoExpand);
        assertEquals(100, bar.getProgress());
        // Automatic mode is switched on so the test can show that dragging returns it to manual.
        Settings.System.putInt(cr, SCREEN_BRIGHTNESS_MODE, 1);
        int h = bar.getHeight();
        // The bar is vertical: dragging from its bottom to a quarter of its height from the top
        // gives 192, about three quarters of 255.
        touch(bar, ACTION_DOWN, 5, h - 1);
        touch(bar, ACTION_MOVE, 5, h / 4f);
        assertEquals(192, sys(SCREEN_BRIGHTNESS));
        assertEquals(0, sys(SCREEN_BRIGHTNESS_MODE));
        // The move cancels the long press, so the expanded view stays closed. A new press held
        // still for 1.1 s opens it and copies 192 into the big slider.
        idle(1100);
        assertEquals(GONE, expand.getVisibility());
        touch(bar, ACTION_UP, 5, h / 4f);

        touch(bar, ACTION_DOWN, 5, h / 4f);
        idle(1100);
        assertEquals(VISIBLE, expand.getVisibility());
        assertEquals(192, big.getProgress());
        // Pressing at the big slider's bottom edge gives brightness 0. The auto button turns mode
        // 1 on and disables the slider, and a second tap turns it off.
        touch(big, ACTION_DOWN, 5, big.getHeight());
        assertEquals(0, sys(SCREEN_BRIGHTNESS));
        tap(auto);
        assertEquals(1, sys(SCREEN_BRIGHTNESS_MODE));
        assertFalse(big.isEnabled());
        tap(auto);
        assertEquals(0, sys(SCREEN_BRIGHTNESS_MODE));

        // Closing the expanded view, and opening the panel again after the system brightness
        // changed, sync the slider and leave the automatic mode on.
        tap(auto);
        touch(expand, ACTION_UP, 1, 1);
        assertEquals(GONE, expand.getVisibility());
        assertEquals(VISIBLE, panel.getVisibility());
        assertEquals(0, bar.getProgress());
        assertEquals(1, sys(SCREEN_BRIGHTNESS_MODE));

        // The handle moves to the top edge; the thumb follows the progress along the bar's length.
        touch(panel, ACTION_DOWN, 600, 1200);
        touch(panel, ACTION_UP, 100, 1200);
        idle(700);
        prefs.edit().putInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 1).commit();
        // The position change arrives as a start command with start id 2. Brightness is then
        // changed to 170 outside the app before the panel opens from the top edge.
        service.withIntent(new Intent("PREF_ACTION_CHANGE_POSITION")).startCommand(0, 2);
        Settings.System.putInt(cr, SCREEN_BRIGHTNESS, 170);
        touch(root, ACTION_DOWN, 360, 5);
        idle(100);
        assertEquals(1, sys(SCREEN_BRIGHTNESS_MODE));
        // The thumb's left bound moves along the bar's height: for a 300 px bar, 300 * 170 / 255 =
        // 200.
        assertEquals(bar.getHeight() * 170 / 255, bar.getThumb().getBounds().left);
    }

    @Test
    public void volumeSliderAndLongPress() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_MUSIC};
        for (int s : streams) {
            // Each stream starts at volume 1. The main bar scales the music stream by 10, so it
            // shows progress 10 out of max * 10.
            audio.setStreamVolume(s, 1, 0);
        }
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        start();
        open();
        SeekBar bar = v(R.id.seek_bar_volume);
        View expand = v(R.id.expand_audio);
        assertEquals(max * 10, bar.getMax());
        assertEquals(10, bar.getProgress());
        int h = bar.getHeight();
        // Dragging from the bottom to half the height sets music to max / 2, with integer
        // division.
        touch(bar, ACTION_DOWN, 5, h - 1);
        touch(bar, ACTION_MOVE, 5, h / 2f);
        touch(bar, ACTION_UP, 5, h / 2f);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        touch(bar, ACTION_DOWN, 5, h / 2f);
        idle(1100);
        assertEquals(VISIBLE, expand.getVisibility());
        int[] bars = {R.id.seekBarRington, R.id.seekBarSystem, R.id.seekBarMusic};
        for (int i = 0; i < 3; i++) {
            // Touching the top of each stream's bar raises that stream to its maximum.
            touch(v(bars[i]), ACTION_DOWN, 5, 0);
            assertEquals(audio.getStreamMaxVolume(streams[i]), audio.getStreamVolume(streams[i]));
        }
        // Lifting a finger on the expanded view closes it, and the main bar then shows the new
        // music maximum, max * 10.
        touch(expand, ACTION_UP, 1, 1);
        assertEquals(GONE, expand.getVisibility());
        assertEquals(max * 10, bar.getProgress());
    }

    @Test
    public void appSlotsAndTorch() throws Exception {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        ColorDrawable icon = new ColorDrawable(Color.BLUE);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        shadowOf(app.getPackageManager()).setApplicationIcon(notes.getPackageName(), icon);
        // The set holds a torch marker and one package; its iteration order is not fixed, so the
        // test works out below which slot holds which.
        prefs.edit().putStringSet("PREF_INCLUDE_APP", new HashSet<>(Arrays.asList("PREF_FLASH_PACKAGE_NAME", notes.getPackageName()))).commit();
        start();
        open();
        int[] ids = {R.id.app_1, R.id.app_2, R.id.app_3, R.id.app_4, R.id.app_5, R.id.app_6, R.id.app_7, R.id.app_8};
        for (int i = 0; i < 8; i++) {
            // Two entries fill slots 1 and 2; slots 3 and 4 are INVISIBLE and 5 to 8 are GONE.
            assertEquals(i < 2 ? VISIBLE : i < 4 ? INVISIBLE : GONE, v(ids[i]).getVisibility());
        }
        boolean appFirst = ((ImageView) v(ids[0])).getDrawable() == icon;
        ImageView other = v(ids[appFirst ? 0 : 1]), torch = v(ids[appFirst ? 1 : 0]);
        assertEquals(icon, other.getDrawable());
        assertEquals(R.drawable.ic_torch_off, shadowOf(torch.getDrawable()).getCreatedFromResId());
        CameraManager camera = app.getSystemService(CameraManager.class);
        // The torch drives camera "0" from HostPhone.settle; each tap flips the torch mode and
        // swaps the icon.
        tap(torch);
        assertTrue(shadowOf(camera).getTorchMode("0"));
        assertEquals(R.drawable.ic_torch_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        tap(torch);
        assertFalse(shadowOf(camera).getTorchMode("0"));

        // Tapping the app slot starts its launcher activity and closes the panel.
        tap(other);
        assertEquals(notes, started().getComponent());
        assertEquals(GONE, panel.getVisibility());
    }
}
