/*
 * Gives every test the same baseline phone, installs fake launchable apps, starts
 * FloatWidgetService to reach its overlay, and delivers taps. Call settle first, because the
 * service and its tiles read the settings, camera and overlay permission it writes. tap sends
 * events straight to one view, while press routes them through the window root so that hit-testing
 * picks the receiver.
 */
package com.control.controllcenteros14;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.*;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.service.FloatWidgetService;

import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.util.List;

/** The host state a phone always has, the apps installed on it, and the panel the service puts on it. */
final class HostPhone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the baseline the tests rely on: airplane mode off, manual brightness at 100, a
     * 30-second screen timeout, one camera with id "0" for the torch, overlay drawing allowed, and
     * an icon for this app's own package.
     */
    static void settle() {
        ContentResolver cr = app().getContentResolver();
        Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        shadowOf(app().getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), new ColorDrawable(0));
    }

    /** A launchable app with its label, flags and icon, and a service for each given action. */
    static Drawable install(String pkg, String label, int flags, String... serviceActions) {
        // Every service action gets a filter on the same pkg + ".Service" component; with no
        // actions the app has only its launcher activity, pkg + ".Main".
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = flags;
        pm.installPackage(p);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(pm.addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main")).getComponentName(), launcher);
        for (String action : serviceActions) {
            pm.addIntentFilterForService(pm.addServiceIfNotPresent(new ComponentName(pkg, pkg + ".Service")).getComponentName(), new IntentFilter(action));
        }
        // The colour comes from the package name's hash, and this same object is returned so
        // callers can compare it by identity with what the UI shows.
        Drawable icon = new ColorDrawable(pkg.hashCode());
        pm.setApplicationIcon(pkg, icon);
        return icon;
    }

    /** Starts FloatWidgetService as the home switch does; returns the root of the overlay it added last. */
    static View panel() {
        Robolectric.buildService(FloatWidgetService.class, new Intent(app(), FloatWidgetService.class)).create().startCommand(0, 1);
        idle();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
        // The last view is taken because a test may start the service more than once and then
        // reads the newest overlay.
        return views.get(views.size() - 1).findViewById(R.id.root_container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** A finger's tap on v's middle, sent to v's window as the screen sends it, so that the view on top there takes it. */
    static void press(View v) {
        int[] at = new int[2];
        // Centre of v in window coordinates: a 100x60 view at (20, 300) is pressed at (70, 330).
        v.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        }
        idle();
    }
}
