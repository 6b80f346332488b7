/*
 * Tests the screen-recording feature under Robolectric: the record settings dialogs on the main
 * screen, the floating widget's record slot that starts and stops a recording through
 * RecordActivity, and the paths where audio permission or capture consent is refused. All tests
 * share one preferences file, which settings() seeds so RecordActivity reads known values, and a
 * projectionCalls list filled by the fake projection that consent() hands back. A recording runs
 * as: tap the slot, build the started RecordActivity, answer its capture request with consent(),
 * read the static recorder with recorder(), then pass the service's follow-up intent back with
 * deliver() so the slot redraws. idle() follows each click or tap because dialogs and posted work
 * run only when the main looper drains.
 */
package com.control.controllcenteros14;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.compat.Compatibility;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.service.FloatWidgetService;
import com.control.controllcenteros14.ui.record.RecordActivity;
import com.control.controllcenteros14.ui.record.dialog.RecordSetupDialog;
import com.control.controllcenteros14.utils.DateFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the UI steps are asserted to write into this file, and settings()
     * seeds it before a recording.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("APP_PREF_NAME", 0);
    /**
     * Method names the fake IMediaProjection receives, in call order; a finished recording must
     * have added "stop".
     */
    private final List<String> projectionCalls = new ArrayList<>();

    @Before
    public void hostState() {
        HostPhone.settle();
        // As on a phone for an app targeting 28: capture needs no projection callback (MEDIA_PROJECTION_REQUIRES_CALLBACK).
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
    }

    @After
    public void clearHostState() {
        // Compatibility overrides are process-wide, so they are cleared after each test to keep
        // them out of later tests.
        Compatibility.clearOverrides();
    }

    @Test
    public void eachRecordSettingShowsItsDialogAndSavesTheChoice() {
        // setup() drives create, start and resume, so the views exist before they are clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.recordLayout).performClick();
        // Runs the work the click posted before views on the next page are looked up.
        idle();
        View sw = main.findViewById(R.id.sw_open_audio), audio = main.findViewById(R.id.layout_setting_audio);
        // The audio settings group stays hidden until the switch turns it on, and turning it on
        // stores true.
        assertEquals(View.GONE, audio.getVisibility());
        sw.performClick();
        assertEquals(View.VISIBLE, audio.getVisibility());
        assertTrue(prefs.getBoolean("PREF_IS_ENABLE_AUDIO", false));
        // layout, value view, title, checked row, row picked, key, saved value, shown value
        Object[][] rows = {
                {R.id.resolutionLayout, R.id.tv_resolution_value, "Resolution", 1, 2, "PREF_VIDEO_RESOLUTION", "1280x720", "1280x720"},
                {R.id.orientationLayout, R.id.tv_orientation_value, "Orientation", 0, 1, "PREF_ORIENTATION", 1, "LANDSCAPE"},
                {R.id.hdRecordLayout, R.id.tv_quantity_value, "Record HD", 0, 1, "PREF_RECORD_HD_QUANTITY", false, "false"},
                {R.id.bitRateLayout, R.id.tv_bit_rate_value, "Video Bitrate", 6, 0, "PREF_VIDEO_BITRATE", 800, "800"},
                {R.id.videoEncoderLayout, R.id.tv_encode_value, "Video Encoder", 0, 3, "PREF_VIDEO_ENCODER", "VP8", "VP8"},
                {R.id.frameRateLayout, R.id.tv_frame_rate_value, "Frame Rate (fps)", 3, 2, "PREF_VIDEO_FRAME_RATE", 30, "30"},
                {R.id.sampleRateLayout, R.id.tv_sample_rate_value, "Sample Rate", 8, 7, "PREF_AUDIO_SAMPLE_RATE", 44100, "44100"},
                {R.id.audioBitRateLayout, R.id.tv_audio_bit_rate_value, "Bit Rate", 5, 0, "PREF_AUDIO_BITRATE", 80, "80"},
                {R.id.audioSourceLayout, R.id.tv_audio_encoder_value, "Audio Resource", 2, 1, "PREF_AUDIO_SOURCE", "CAMCORDER", "CAMCORDER"}};
        // Each pass opens one setting's dialog, checks the row marked before any choice, picks
        // another row and checks the dialog closed, the stored value and the shown text; e.g. for
        // resolution, row 1 is checked, row 2 is picked, "1280x720" is stored and shown.
        for (Object[] r : rows) {
            main.findViewById((int) r[0]).performClick();
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // getLatestDialog returns the most recently shown dialog, so each pass sees the one
            // its own click opened.
            assertTrue(d instanceof RecordSetupDialog && d.isShowing());
            assertEquals(r[2], ((TextView) d.findViewById(R.id.tv_record_setup_option)).getText().toString());
            RecyclerView list = d.findViewById(R.id.rv_setup_record);
            // The title is the failure message, so a wrong checked row names its setting.
            assertTrue(r[2].toString(), radio(list, (int) r[3]).isChecked());
            radio(list, (int) r[4]).performClick();
            idle();
            assertFalse(d.isShowing());
            // getAll() keeps the stored type, so orientation must be stored as Integer 1 and HD as
            // Boolean false; the same text stored as a String would fail here.
            assertEquals(r[6], prefs.getAll().get(r[5]));
            // The shown text can differ from the stored value: orientation stores 1 but shows
            // "LANDSCAPE".
            assertEquals(r[7], ((TextView) main.findViewById((int) r[1])).getText().toString().trim());
        }
        sw.performClick();
        assertEquals(View.GONE, audio.getVisibility());
        // The default of true proves false was actually written, not just missing.
        assertFalse(prefs.getBoolean("PREF_IS_ENABLE_AUDIO", true));
    }

    @Test
    public void recordSlotStartsAndStopsARecordingWithTheSavedSettings() {
        // Seeds 1280x720, orientation 0, HD off, VP8 and audio on.
        settings("1280x720", 0, false, "VP8", true);
        // Granted in advance so the activity asks for no permission and the next started activity
        // is the capture request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only create() is run; slot() already finds the overlay view in the window manager at
        // that point.
        ServiceController<FloatWidgetService> service = Robolectric.buildService(FloatWidgetService.class).create();
        AppCompatImageView slot = slot(service.get());
        tap(slot);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("PREF_ACTION_START_RECORD", start.getAction());
        // The started intent is built into a real activity because Robolectric records starts
        // without launching them.
        RecordActivity act = record(start, Activity.RESULT_OK);
        MediaRecorder recorder = recorder();
        ShadowMediaRecorder rec = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        // With orientation 0 and HD off the recording is 360x640, while the next test's
        // orientation 1 with HD on gives 1280x720 from the same saved resolution.
        assertEquals(360, rec.getVideoWidth());
        assertEquals(640, rec.getVideoHeight());
        // The stored bitrate 2000 is multiplied by 1000 on the way to the recorder: 2000 becomes
        // 2000000, and audio 160 becomes 160000 below.
        assertEquals(2000000, rec.getVideoEncodingBitRate());
        assertEquals(30, rec.getVideoFrameRate());
        assertEquals(MediaRecorder.VideoEncoder.VP8, rec.getVideoEncoder());
        // VP8 picks the WEBM format and a .webm file; the next test's DEFAULT encoder gives MPEG_4
        // and .mp4.
        assertEquals(MediaRecorder.OutputFormat.WEBM, rec.getOutputFormat());
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals(44100, rec.getAudioSamplingRate());
        assertEquals(160000, rec.getAudioEncodingBitRate());
        assertTrue(movie(".webm").exists());
        // Recording adds a display to the default one; after stopping the count is back to 1.
        assertEquals(2, displays());
        assertTrue(act.isFinishing());
        // RecordActivity tells the service that recording began; delivering that intent switches
        // the slot to the recording icon with an endlessly repeating animation (-1).
        deliver(service, "PREF_ACTION_REQUIRE_START_RECORD");
        assertEquals(R.drawable.ic_recording, shadowOf(slot.getDrawable()).getCreatedFromResId());
        assertEquals(-1, slot.getAnimation().getRepeatCount());

        // The same slot, tapped while recording, starts RecordActivity with the stop action
        // instead.
        tap(slot);
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals("PREF_ACTION_STOP_RECORD", stop.getAction());
        assertTrue(Robolectric.buildActivity(RecordActivity.class, stop).setup().get().isFinishing());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        // Stopping releases the recorder and closes its output file descriptor.
        assertFalse(rec.getOutputFileDescriptor().valid());
        // The stop reached the host projection through the fake built in consent().
        assertTrue(projectionCalls.contains("stop"));
        assertEquals(1, displays());
        deliver(service, "PREF_ACTION_REQUIRE_END_RECORD");
        assertEquals(R.drawable.ic_record_stop, shadowOf(slot.getDrawable()).getCreatedFromResId());
        assertNull(slot.getAnimation());
        // After the end intent reaches the service, MainActivity is started with that same action.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("PREF_ACTION_REQUIRE_END_RECORD", main.getAction());
    }

    @Test
    public void refusedAudioRecordsWithoutItAndRefusedConsentRecordsNothing() {
        // Audio is on but not granted, so the activity first asks for RECORD_AUDIO.
        settings("1280x720", 1, true, "DEFAULT", true);
        Intent start = new Intent(app, RecordActivity.class).setAction("PREF_ACTION_START_RECORD");
        RecordActivity act = Robolectric.buildActivity(RecordActivity.class, start).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // The denial is passed straight to the activity, standing for the user's answer.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        consent(act, Activity.RESULT_OK);
        ShadowMediaRecorder rec = shadowOf(recorder());
        assertEquals(1280, rec.getVideoWidth());
        assertEquals(720, rec.getVideoHeight());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, rec.getOutputFormat());
        // After the refusal recording still runs but without audio, so no sampling rate is ever
        // set and 0 stays.
        assertEquals(0, rec.getAudioSamplingRate());
        assertTrue(movie(".mp4").exists());
        assertEquals("PREF_ACTION_REQUIRE_START_RECORD", shadowOf(app).getNextStartedService().getAction());
        // Ends the first recording before the second case, then drops the queued service intents
        // and the file so the checks below see only the refused run.
        Robolectric.buildActivity(RecordActivity.class, new Intent(start).setAction("PREF_ACTION_STOP_RECORD")).setup();
        shadowOf(app).clearStartedServices();
        movie(".mp4").delete();

        // Audio is off here, so the capture request is the first thing asked.
        settings("1280x720", 0, true, "DEFAULT", false);
        act = record(start, Activity.RESULT_CANCELED);
        assertTrue(act.isFinishing());
        // A null recorder here also relies on the earlier stop having cleared the static field.
        assertNull(recorder());
        assertFalse(movie(".mp4").exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void settings(String resolution, int orientation, boolean hd, String encoder, boolean audio) {
        // commit() writes synchronously, so an activity built right after reads these values.
        prefs.edit().putString("PREF_VIDEO_RESOLUTION", resolution).putInt("PREF_ORIENTATION", orientation)
                .putBoolean("PREF_RECORD_HD_QUANTITY", hd).putInt("PREF_VIDEO_BITRATE", 2000)
                .putString("PREF_VIDEO_ENCODER", encoder).putInt("PREF_VIDEO_FRAME_RATE", 30)
                .putBoolean("PREF_IS_ENABLE_AUDIO", audio).putInt("PREF_AUDIO_SAMPLE_RATE", 44100)
                .putInt("PREF_AUDIO_BITRATE", 160).putString("PREF_AUDIO_SOURCE", "MIC")
                .putStringSet("PREF_INCLUDE_APP", Collections.singleton("PREF_RECORD_PACKAGE_NAME")).commit();
    }

    /**
     * setup() must come first, since consent() answers the capture request the started activity
     * made.
     */
    private RecordActivity record(Intent start, int result) {
        RecordActivity act = Robolectric.buildActivity(RecordActivity.class, start).setup().get();
        consent(act, result);
        return act;
    }

    /** The host's consent screen answers; on consent its data carries the host's projection token. */
    private void consent(Activity act, int result) {
        // Also checks that the activity asked for the system screen-capture intent.
        ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
        MediaProjectionManager mpm = app.getSystemService(MediaProjectionManager.class);
        assertEquals(mpm.createScreenCaptureIntent().getComponent(), asked.intent.getComponent());
        Intent data = null;
        if (result == Activity.RESULT_OK) {
            // The Binder and the proxy point at each other: asBinder() returns the token, and
            // attachInterface lets an in-process lookup of the token return the proxy.
            Binder token = new Binder();
            IMediaProjection host = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                        // Every call is logged; methods other than asBinder return false, 0 or
                        // null by return type, so boolean, int and object returns all get a value.
                        projectionCalls.add(m.getName());
                        if (m.getName().equals("asBinder")) return token;
                        Class<?> t = m.getReturnType();
                        return t == boolean.class ? false : t == int.class ? 0 : null;
                    });
            token.attachInterface(host, IMediaProjection.class.getName());
            Bundle extras = new Bundle();
            extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
            data = new Intent().putExtras(extras);
        }
        // On refusal data stays null, as when a user cancels the capture screen.
        shadowOf(act).receiveResult(asked.intent, result, data);
    }

    /**
     * Reads RecordActivity's private static recorder field; get(null) works only because the field
     * is static.
     */
    private static MediaRecorder recorder() {
        try {
            Field f = RecordActivity.class.getDeclaredField("recorder");
            f.setAccessible(true);
            return (MediaRecorder) f.get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become test failures rather than unchecked errors.
            throw new AssertionError(e);
        }
    }

    private int displays() {
        return app.getSystemService(DisplayManager.class).getDisplays().length;
    }

    /**
     * Rebuilds the file name from the current time, so it matches only while formatDate gives the
     * same text as when the recording was named.
     */
    private File movie(String ext) {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                DateFormatter.INSTANCE.formatDate(System.currentTimeMillis()) + ext);
    }

    /**
     * Takes the first view the service added to its window manager and returns its app_1 view.
     */
    private static AppCompatImageView slot(FloatWidgetService service) {
        WindowManager wm = (WindowManager) service.getSystemService(WindowManager.class);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        return shadow.getViews().get(0).findViewById(R.id.app_1);
    }

    /**
     * Sends a raw down and up at (0,0) instead of performClick, so the view's touch handling runs,
     * then drains the looper for the work it posts.
     */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private void deliver(ServiceController<FloatWidgetService> service, String action) {
        Intent told = shadowOf(app).getNextStartedService();
        assertEquals(action, told.getAction());
        // Hands the captured intent to the already created service with start id 2, standing in
        // for the system delivering it.
        service.withIntent(told).startCommand(0, 2);
        idle();
    }

    private static android.widget.RadioButton radio(RecyclerView list, int row) {
        // Scrolling first binds the row's view holder; a row outside the laid-out area would
        // otherwise give null here.
        list.scrollToPosition(row);
        idle();
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rb_record_setup);
    }

    private static void idle() {
        // Runs every task due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
