package com.control.controllcenteros14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.background.BackgroundFragment;
import com.control.controllcenteros14.control_app.AppItemFragment;
import com.control.controllcenteros14.home.HomeFragment;
import com.control.controllcenteros14.service.FloatWidgetService;
import com.control.controllcenteros14.ui.music.MusicAppFragment;
import com.control.controllcenteros14.ui.record.RecordSettingsFragment;
import com.control.controllcenteros14.ui.settings.WidgetSettingsFragment;
import com.control.controllcenteros14.ui.vibration.VibrationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Issue 3: the home screen, its switch, entries and small screens, and MainActivity's actions. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("APP_PREF_NAME", Context.MODE_PRIVATE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> launch(String action) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(action)).setup();
        idle();
        return c;
    }

    private static MainActivity home() {
        return launch(null).get();
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frm_container);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private static void assertService(Intent i) {
        assertEquals(FloatWidgetService.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void switchWithPermissionSavesAndStartsThenStops() {
        HostPhone.settle();
        MainActivity a = home();
        tap(a, R.id.swOnOff);
        assertTrue(prefs.getBoolean("APP_PREF_SHOW_FLOATING", false));
        Intent started = nextService();
        assertService(started);
        FloatWidgetService service = Robolectric.buildService(FloatWidgetService.class, started).create().startCommand(0, 1).get();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class)))
                .getViews().stream().anyMatch(v -> v.getId() == R.id.root_container));
        tap(a, R.id.swOnOff);
        assertFalse(prefs.getBoolean("APP_PREF_SHOW_FLOATING", true));
        assertService(shadowOf(app).getNextStoppedService());
        // the saved state is shown again without a new start
        prefs.edit().putBoolean("APP_PREF_SHOW_FLOATING", true).commit();
        assertTrue(((CompoundButton) home().findViewById(R.id.swOnOff)).isChecked());
        assertNull(nextService());
    }

    @Test
    public void switchWithoutPermissionAsksFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = home();
        tap(a, R.id.swOnOff);
        assertTrue(message().contains("Overlay permission"));
        assertFalse(prefs.contains("APP_PREF_SHOW_FLOATING"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CompoundButton) a.findViewById(R.id.swOnOff)).isChecked());
        assertFalse(prefs.getBoolean("APP_PREF_SHOW_FLOATING", true));
        assertService(shadowOf(app).getNextStoppedService());
        assertNull(nextService());
        // back on the dialog, or back from the settings screen without the grant, leaves it off too
        CompoundButton sw = a.findViewById(R.id.swOnOff);
        tap(a, R.id.swOnOff);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(sw.isChecked());
        tap(a, R.id.swOnOff);
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(sw.isChecked());
        assertFalse(prefs.getBoolean("APP_PREF_SHOW_FLOATING", true));

        tap(a, R.id.swOnOff);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        assertNull(nextService());
        // the fragment's onActivityResult receives the result only under its own request code 102
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(prefs.getBoolean("APP_PREF_SHOW_FLOATING", false));
        assertService(nextService());
    }

    @Test
    public void entriesOpenTheirScreensAndBackReturnsHome() {
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());
        MainActivity a = home();
        int[] ids = {R.id.settingsOptionLayout, R.id.settingsLayout, R.id.settingsEntryLayout,
                R.id.recordLayout, R.id.musicLayout, R.id.controlAppLayout, R.id.vibrationLayout,
                R.id.backgroundLayout};
        Class<?>[] screens = {WidgetSettingsFragment.class, WidgetSettingsFragment.class,
                WidgetSettingsFragment.class, RecordSettingsFragment.class, MusicAppFragment.class,
                AppItemFragment.class, VibrationFragment.class, BackgroundFragment.class};
        for (int i = 0; i < ids.length; i++) {
            tap(a, ids[i]);
            assertEquals(screens[i], shown(a).getClass());
            a.onBackPressed();
            idle();
            assertTrue(shown(a) instanceof HomeFragment);
            assertFalse(a.isFinishing());
        }
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rateShareAndMoreAppsSendTheirIntents() {
        MainActivity a = home();
        String page = "market://details?id=" + app.getPackageName();
        for (int id : new int[]{R.id.rateButtonIcon, R.id.rateIcon, R.id.rateLayout}) {
            tap(a, id);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(page, i.getDataString());
        }
        for (int id : new int[]{R.id.shareIcon, R.id.shareLayout}) {
            tap(a, id);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, i.getAction());
            Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(page));
        }
        for (int id : new int[]{R.id.moreAppsLayout, R.id.moreAppsIcon}) {
            tap(a, id);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertTrue(i.getDataString().startsWith("market://search?q=pub:"));
        }
    }

    @Test
    public void backgroundScreenStoresAndShowsTheChoice() {
        MainActivity a = home();
        tap(a, R.id.backgroundLayout);
        assertTrue(((RadioButton) a.findViewById(R.id.rb_default)).isChecked());
        tap(a, R.id.rb_transparent);
        assertEquals(1, prefs.getInt("APP_PREF_BACKGROUND", 0));
        tap(a, R.id.backButton);
        assertTrue(shown(a) instanceof HomeFragment);
        tap(a, R.id.backgroundLayout);
        assertTrue(((RadioButton) a.findViewById(R.id.rb_transparent)).isChecked());
        tap(a, R.id.rb_default);
        assertEquals(0, prefs.getInt("APP_PREF_BACKGROUND", 1));
    }

    @Test
    public void vibrationScreenStoresTheChoiceDefaultOn() {
        MainActivity a = home();
        tap(a, R.id.vibrationLayout);
        assertTrue(((CompoundButton) a.findViewById(R.id.sw_vibrate)).isChecked());
        tap(a, R.id.sw_vibrate);
        assertFalse(prefs.getBoolean("APP_PREF_VIBRATE", true));
        tap(a, R.id.backButton);
        assertTrue(shown(a) instanceof HomeFragment);
        tap(a, R.id.vibrationLayout);
        assertFalse(((CompoundButton) a.findViewById(R.id.sw_vibrate)).isChecked());
        tap(a, R.id.sw_vibrate);
        assertTrue(prefs.getBoolean("APP_PREF_VIBRATE", false));
    }

    private void canWrite(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void writeSettingRequestShowsOneDialogAndOpensTheSettingsScreen() {
        String action = "PREF_ACTION_REQUIRE_WRITE_SETTING";
        canWrite(AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> c = launch(action);
        MainActivity a = c.get();
        assertTrue(shown(a) instanceof HomeFragment);
        assertTrue(message().contains("Change System Setting"));
        c.newIntent(new Intent(action));
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        assertEquals(103, asked.requestCode);

        // on the running one: No lets a later request ask again; with the grant Yes opens nothing
        c.newIntent(new Intent(action));
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        press(DialogInterface.BUTTON_NEGATIVE);
        // and so does back on the dialog
        c.newIntent(new Intent(action));
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        canWrite(AppOpsManager.MODE_ALLOWED);
        c.newIntent(new Intent(action));
        idle();
        assertEquals(4, ShadowDialog.getShownDialogs().size());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void endRecordShowsSavedDialogWhoseOkOpensTheVideoFolder() {
        ActivityController<MainActivity> c = launch("PREF_ACTION_REQUIRE_END_RECORD");
        assertTrue(message().startsWith("Save record success"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.newIntent(new Intent("PREF_ACTION_REQUIRE_END_RECORD"));
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent folder = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, folder.getAction());
        assertEquals("content://media/internal/video/media", folder.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chooseMusicAppShowsTheChooserOverHome() {
        ActivityController<MainActivity> c = launch("PREF_ACTION_CHOOSE_MUSIC_APP");
        MainActivity a = c.get();
        assertTrue(shown(a) instanceof MusicAppFragment);
        a.onBackPressed();
        idle();
        assertTrue(shown(a) instanceof HomeFragment);
        c.newIntent(new Intent("PREF_ACTION_CHOOSE_MUSIC_APP"));
        idle();
        assertTrue(shown(a) instanceof MusicAppFragment);
    }
}
