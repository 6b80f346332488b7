/*
 * Runs a control-center panel that floats over other apps. A thin handle sits on one screen edge,
 * and touching and dragging it slides a panel of quick controls into view: Wi-Fi, Bluetooth, sync,
 * airplane mode, rotation, brightness, volume, screen timeout, media controls, app shortcuts,
 * torch and recording. inflateOverlay builds the view tree, adds it to the WindowManager and wires
 * every listener, and onConfigurationChanged rebuilds it with a layout for each orientation. The
 * stored position code (1 top, 2 bottom, 4 left, anything else right) drives the window gravity,
 * the handle size and visibility, and the slide directions. Handlers share the toggle flags that
 * mirror the tiles, the drag progress in lastX, lastY and alpha, and the window flags:
 * FLAG_NOT_TOUCH_MODAL while the panel is open and FLAG_NOT_FOCUSABLE once it closes.
 */
package com.control.controllcenteros14.service;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.MainActivity;
import com.control.controllcenteros14.data.model.MediaAppDetails;
import com.control.controllcenteros14.media.MediaAppLoader;
import com.control.controllcenteros14.ui.record.RecordActivity;
import com.control.controllcenteros14.utils.custom_view.CustomBrightnessExpandView;
import com.control.controllcenteros14.utils.custom_view.CustomSoundExpandView;
import com.control.controllcenteros14.utils.custom_view.FullscreenOverlayLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import media.control.button.action.MediaActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Started service, not bound, that owns one overlay window at a time. Touch listeners and
 * lifecycle calls run on the main thread and share the fields below. Any path that closes the
 * panel hides overlapLayout and backgroundView and switches the window back to FLAG_NOT_FOCUSABLE
 * params together, as launchApp and openWriteSettingsScreen do.
 */
public class FloatWidgetService extends Service {

    /**
     * Fetched in inflateOverlay before any window call; onConfigurationChanged and onDestroy use
     * it to remove the current rootView.
     */
    private WindowManager windowManager;
    /**
     * The inflated hierarchy currently attached to the window. Each inflateOverlay replaces it, so
     * views found through it belong only to the latest layout.
     */
    private View rootView;
    /**
     * Full-window container whose touch listener, onPortraitTouch, opens and drags the panel;
     * expandVertically also stretches it to the full screen.
     */
    private FullscreenOverlayLayout rootContainer;
    /**
     * The sliding control panel. VISIBLE means open and GONE means closed; INVISIBLE means an
     * expanded sub-view (timeout list, volume or brightness) is on top while the panel keeps its
     * layout space. onDragTouch slides it out only when it is VISIBLE.
     */
    private ConstraintLayout overlapLayout;
    /**
     * Groups that scale out on press and back in on release of their items: the top-left one for
     * airplane, Wi-Fi, sync and Bluetooth, the top-right one for media action buttons.
     */
    private ConstraintLayout topLeftLayout;
    private ConstraintLayout topRightLayout;


    /**
     * Dimming layer behind the panel. setupBackground resets it to alpha 0, drag steps set its
     * alpha from the finger position, and animateOverlayIn fades it to 1.
     */
    private AppCompatImageView backgroundView;

    /**
     * Edge handles, one per position code (top 1, bottom 2, left 4, right for 3 or any other
     * value); updateShowWidgetVisibility keeps only the one for the stored position visible.
     */
    private View showWidgetRight;
    private View showWidgetLeft;
    private View showWidgetBottom;
    private View showWidgetTop;
    /**
     * Companion views of the handles, shown and hidden in step with them by
     * updateShowWidgetVisibility and hideShowWidget.
     */
    private View viewRight;
    private View viewLeft;
    private View viewTop;
    private View viewBottom;

    /**
     * The "APP_PREF_NAME" preferences, assigned in inflateOverlay. Position, handle length, color,
     * vibration, background, music app and shortcut list are read from here on each use rather
     * than cached, so a change takes effect at the next read.
     */
    private SharedPreferences prefs;

    /**
     * Panel translation carried from a press and each drag step into the release animation; lastX
     * is used only for position 4, lastY for positions 1 and 2.
     */
    private float lastX;
    private float lastY;
    private Vibrator vibrator;

    /**
     * Whether the rotation tile is drawn as on; it picks the release animation in
     * setupRotateTouch, while toggleRotation reads the live system setting instead.
     */
    private boolean autoRotateOn;
    /**
     * Screen-timeout choice list: onTimeoutItemTouch shows it, the end of the shared scale_to_hide
     * animation hides it, and setupTimeout reassigns it.
     */
    ConstraintLayout timeoutLayout;
    AppCompatImageView pauseButton;
    AppCompatImageView resumeButton;

    /**
     * The eight app shortcut slots, found again and refilled by setupAppShortcuts each time the
     * panel opens.
     */
    AppCompatImageView appIcon1;
    AppCompatImageView appIcon2;
    AppCompatImageView appIcon3;
    AppCompatImageView appIcon4;
    AppCompatImageView appIcon5;
    AppCompatImageView appIcon6;
    AppCompatImageView appIcon7;
    AppCompatImageView appIcon8;
    /**
     * Main-looper handler that runs the delayed 1000 ms long-press checks for the volume and
     * brightness bars.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Background alpha left by the last drag step; animateOverlayIn fades from it to 1. It keeps
     * its value between openings, so a tap with no movement starts the fade from the previous
     * drag's value.
     */
    float alpha = 0;
    /**
     * Fetched again on every torch switch rather than once at creation.
     */
    private CameraManager cameraManager;

    /**
     * Window size in pixels from updateScreenSize, 0 until the first inflateOverlay; used for
     * off-screen start positions, slide distances and the alpha factors.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Compared with the Settings.Global AIRPLANE_MODE_ON string; any other value leaves the
     * airplane tile background as it was.
     */
    public static String airplaneOnValue = "1";
    public static String airplaneOffValue = "0";
    /**
     * Mirror the state drawn on the Wi-Fi, sync and Bluetooth tiles. Each show*On or show*Off
     * method sets one of them, and the toggles read them to choose a direction.
     */
    private boolean wifiEnabled = false;
    private boolean syncEnabled = false;
    private boolean bluetoothEnabled = false;
    /**
     * Shared by the volume and brightness bars: set on press, cleared on release or on a vertical
     * move over 50 px. The delayed showExpand opens the expanded view only if the flag is still
     * set after 1000 ms.
     */
    private boolean longPressed = false;
    /**
     * Browser used only when the chosen media app exposes a browser service component; it is
     * disconnected before a new one is made and in onDestroy.
     */
    private MediaBrowserCompat mediaBrowser;
    /**
     * Controller for the chosen player's session; media action buttons do nothing while it is
     * null.
     */
    private MediaControllerCompat mediaController;
    private TextView mediaTitleView;
    /**
     * Package of the chosen player from "PREF_MUSIC_APP_DETAIL". Empty means none is chosen, which
     * sends setupMusicItem and onMusicAppTouch down their prompt paths.
     */
    private String musicAppPackage = "";
    /**
     * Torch state as last switched by this service; onTorchTouch uses it to choose on or off and
     * to pick the icon.
     */
    private boolean torchOn = false;
    /**
     * Before Android 6.0 the torch stays lit only while the camera is held open.
     */
    private Camera camera;
    /**
     * Shortcut slot that holds the record marker, set by setupAppShortcut. The record actions in
     * onStartCommand use it, so they need a panel whose shortcut list contains that marker.
     */
    AppCompatImageView recordButton;

    /**
     * Changed only by the start and end record actions in onStartCommand; it decides the record
     * icon and whether a tap asks RecordActivity to start or stop.
     */
    private boolean recording = false;

    /**
     * Fetched in setupMusicItem and handed to MediaAppLoader.
     */
    private MediaSessionManager sessionManager;
    /**
     * Multiplier between music-stream steps and bar steps. With a stream maximum of 15 the bar
     * runs 0..150, and progress 73 writes 73 / 10 = 7 by integer division, so ten bar steps share
     * one volume step.
     */
    public static int volumeScale = 10;
    /**
     * Coordinates of the last press on the panel, in the panel's own frame. createSlideAnimation
     * treats the pair (0, 0) as no press recorded and falls back to the stored position's
     * direction.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    /**
     * Keeps the media title and the play/pause buttons in step with the controller's session;
     * attachMediaController also calls it once by hand right after registering.
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        private void updateTitle() {
            // getMediaTitle gives null when the metadata has no title, and the TextView then shows
            // empty text.
            String title = getMediaTitle();
            mediaTitleView.setText(title);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            updateTitle();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updateTitle();
            // A session that has not set a playback state yet reports null.
            if (state == null) {
                return;
            }
            // Only playing and paused change the buttons. States that playbackStateName maps to
            // any other name, such as buffering or stopped, leave both buttons as they were.
            if (playbackStateName(state.getState()).equals("STATE_PLAYING")) {
                resumeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            } else if (playbackStateName(state.getState()).equals("STATE_PAUSED")) {
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Returns null, so clients cannot bind; the service works only through startService intents
     * handled in onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rebuilds the overlay for the new orientation. The old rootView must be removed before
     * inflateOverlay overwrites the field, or the old window would stay attached with nothing left
     * to remove it. Orientations other than landscape and portrait only log and keep the current
     * overlay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowManager.removeView(rootView);
            inflateOverlay(R.layout.layout_loading_widget_landscape);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            windowManager.removeView(rootView);
            inflateOverlay(R.layout.new_layout_widget);
        } else {
            Log.d("---->", "orientation: " + newConfig.orientation);
        }
    }

    /**
     * Builds the first overlay with the portrait layout, whatever the current orientation is.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        inflateOverlay(R.layout.new_layout_widget);
    }


    /**
     * Detaches the window and the media links so no callback reaches views of a removed window;
     * each step is skipped when its object was never created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootView != null) {
            windowManager.removeView(rootView);
        }
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
    }

    /**
     * Routes actions sent by other components. The intent is null when the system restarts the
     * service after killing it, and then nothing is done; the return value is the Service default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // Ends recording: stops the blink, shows the stopped icon and opens
                    // MainActivity with the same action. It then runs the open animation, hides
                    // the panel and background, and returns the window to non-focusable params.
                    case "PREF_ACTION_REQUIRE_END_RECORD": {
                        recordButton.clearAnimation();
                        recording = false;
                        updateRecordIcon(recordButton);
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.setAction("PREF_ACTION_REQUIRE_END_RECORD");
                        startActivity(mainIntent);
                        animateOverlayIn(prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3));
                        overlapLayout.setVisibility(View.GONE);
                        backgroundView.setVisibility(View.GONE);
                        windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
                        break;
                    }
                    // Position change: gravity and handle size are applied again on the live
                    // window.
                    case "PREF_ACTION_CHANGE_POSITION":
                        refreshPosition();
                        break;
                    // Marks recording and starts the blink on the record slot; recordButton must
                    // already be set.
                    case "PREF_ACTION_REQUIRE_START_RECORD": {
                        recording = true;
                        updateRecordIcon(recordButton);
                        Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
                        recordButton.startAnimation(blink);
                        break;
                    }
                    // Length change resizes the handle for the current position; the color change
                    // below restyles it.
                    case "PREF_ACTION_CHANGE_SIZE":
                        resizeView(currentShowWidgetView());
                        break;
                    case "PREF_ACTION_CHANGE_COLOR":
                        applyWidgetStyle(currentShowWidgetView());
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Status bar height from the platform's "status_bar_height" dimen, or 0 when that resource is
     * not found; used as the top margin of the top handle.
     */
    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Builds the window params: wrap-content size, the overlay window type on Android 8.0 and
     * later or the toast type before it, and the caller's flag (FLAG_NOT_FOCUSABLE when closed,
     * FLAG_NOT_TOUCH_MODAL when open) plus layout flags that let the window cover the whole
     * screen. applyPosition sets gravity and, as a side effect, resizes, shows and recolors the
     * handle, so every call here refreshes the handle.
     */
    private WindowManager.LayoutParams createLayoutParams(int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_TOAST,
                flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSLUCENT);
        applyPosition(params, prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3));
        return params;
    }

    /**
     * Picks the exit slide for the panel. With position 3, a press at x 500 and release at x 800
     * gives 300 ≥ 0, so case 4 slides to +screenWidth; a release at 200 gives -300, so case 3
     * slides to -screenWidth. For top or bottom, a release below the press picks 1 (down by
     * screenHeight) and one above picks 2 (up).
     */
    private Animation createSlideAnimation(float upX, float upY) {
        int position = prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3);
        // Once a touch-down point is known, slide out in the direction of the swipe
        if (touchDownX != 0 || touchDownY != 0) {
            if (position == 3 || position == 4) {
                position = upX - touchDownX >= 0 ? 4 : 3;
            }
            // Reached only for stored positions 1 and 2, because the branch above leaves a
            // horizontal position at 3 or 4.
            if (position == 1 || position == 2) {
                position = upY - touchDownY >= 0 ? 1 : 2;
            }
        }
        switch (position) {
            case 1: return new TranslateAnimation(0, 0, 0, screenHeight);
            case 2: return new TranslateAnimation(0, 0, 0, -screenHeight);
            case 3: return new TranslateAnimation(0, -screenWidth, 0, 0);
            default: return new TranslateAnimation(0, screenWidth, 0, 0);
        }
    }


    /**
     * Flips master auto-sync according to syncEnabled; the tile and flag change before the setting
     * is written.
     */
    private void toggleSync(ImageView ivSync) {
        if (syncEnabled) {
            showSyncOff(ivSync);
            ContentResolver.setMasterSyncAutomatically(false);
        } else {
            showSyncOn(ivSync);
            ContentResolver.setMasterSyncAutomatically(true);
        }
    }

    /**
     * Names a playback state code for the callback. Only playing, skipping to next or previous,
     * and paused get their own names; anything else, such as buffering or stopped, becomes
     * "STATE_NONE".
     */
    private String playbackStateName(int state) {
        String stateName;
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                stateName = "STATE_PLAYING";
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                stateName = "STATE_SKIPPING_TO_NEXT";
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                stateName = "STATE_SKIPPING_TO_PREVIOUS";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                stateName = "STATE_PAUSED";
                break;
            default:
                stateName = "STATE_NONE";
                break;
        }
        return stateName;
    }

    /**
     * Loads SCREEN_BRIGHTNESS (0 when unset) into the bar and its icon. setupBrightness calls it
     * while no change listener is attached, so setting the progress writes nothing back.
     */
    private void initBrightness(SeekBar sbBrightness,  AppCompatImageView imageButton) {
        int brightness = Settings.System.getInt(getApplicationContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0);
        setBrightnessIcon(brightness,imageButton);
        sbBrightness.setProgress(brightness);

    }

    /**
     * Shows the live auto-rotate state first, then attaches the touch handler that changes it.
     */
    private void setupRotateItem(ConstraintLayout layoutRotateItem, AppCompatImageView ivCircle, AppCompatImageView imageKey) {
        updateRotationIcons(layoutRotateItem, ivCircle, imageKey);
        setupRotateTouch(layoutRotateItem, ivCircle, imageKey);
    }

    /**
     * ACCELEROMETER_ROTATION 1 means auto-rotate is on; a missing setting counts as off.
     */
    private void updateRotationIcons(ConstraintLayout layoutRotateItem, AppCompatImageView ivCircle, AppCompatImageView imageKey) {
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            showRotationOn(layoutRotateItem, ivCircle, imageKey);
        } else  {
            showRotationOff(layoutRotateItem, ivCircle, imageKey);
        }
    }

    /**
     * Airplane mode is not switched here. Press shrinks the tile and its group; release restores
     * them, opens the system airplane-mode settings as a new task and closes the panel. A failure
     * to start that screen is only logged.
     */
    private boolean onAirplaneTouch(CircleImageView item, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Animation scaleOutItem = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
            Animation scaleOutLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_layout);
            item.startAnimation(scaleOutLayout);
            topLeftLayout.startAnimation(scaleOutItem);
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            Animation scaleInItem = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
            Animation scaleInLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_layout);
            item.startAnimation(scaleInLayout);
            topLeftLayout.startAnimation(scaleInItem);

            try {
                Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                overlapLayout.setVisibility(View.GONE);
                windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
                backgroundView.setVisibility(View.GONE);
            } catch (Exception exception) {
                Log.d("TAG",exception.getLocalizedMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Shortcut tap: press shrinks the icon, and release restores it and launches the package. Any
     * other action, including moves, returns false unhandled.
     */
    private boolean onAppShortcutTouch(AppCompatImageView ivApp, String it, View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_layout);
            ivApp.startAnimation(animation);
            launchApp(ivApp, it);
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_layout);
            ivApp.startAnimation(animation);
            return true;
        } else {
            return false;
        }
    }

    private boolean onBrightnessTouch(ConstraintLayout brightnessLayout,
                                      View view,
                                      MotionEvent motionEvent) {
        // Any release on the expanded brightness view closes it and resyncs the compact slider
        // from the system value, through setupBrightness so that the sync writes nothing back.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            brightnessLayout.setVisibility(View.GONE);
            overlapLayout.setVisibility(View.VISIBLE);
            setupBrightness();
        }
        return false;
    }

    /**
     * Bluetooth tile: press and release animate like the other top-left tiles, and release toggles
     * through toggleBluetooth using bluetoothEnabled.
     */
    private boolean onBluetoothTouch(CircleImageView item, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Animation scaleOutItem = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
            Animation scaleOutLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_layout);
            item.startAnimation(scaleOutLayout);
            topLeftLayout.startAnimation(scaleOutItem);
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            Animation scaleInItem = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
            Animation scaleInLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_layout);
            item.startAnimation(scaleInLayout);
            topLeftLayout.startAnimation(scaleInItem);
            toggleBluetooth(item);
            return true;
        }
        return false;
    }

    /**
     * Close gesture on the open panel. Press records the point for createSlideAnimation. Release
     * slides the panel out over 300 ms, only if it is VISIBLE, and returns true either way.
     */
    private boolean onDragTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                return false;

            case MotionEvent.ACTION_MOVE:
                return false;

            case MotionEvent.ACTION_UP:
                if (overlapLayout.getVisibility() == View.VISIBLE) {
                    Animation slideAnim = createSlideAnimation(event.getX(), event.getY());
                    slideAnim.setDuration(300);
                    slideAnim.setFillAfter(true);
                    slideAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}
                        // When the slide ends, the panel and background are hidden, and
                        // clearAnimation drops the fill-after state so the panel sits at its own
                        // place next time. The flag clears the hidden system bars set by
                        // onPortraitTouch, and 300 ms later the window goes back to non-focusable
                        // params.
                        @Override public void onAnimationEnd(Animation animation) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
                                }
                            }, 300);
                            overlapLayout.setVisibility(View.GONE);
                            backgroundView.setVisibility(View.GONE);
                            overlapLayout.clearAnimation();
                            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        }
                    });
                    overlapLayout.startAnimation(slideAnim);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Opens a top or bottom panel. Root and panel are sized to the full screen, then translationY
     * animates over 300 ms from the panel's current Y, left there by placeLayoutVertical or the
     * drag, to 0.
     */
    private void expandVertically() {
        ViewGroup.LayoutParams rootParams = rootContainer.getLayoutParams();
        rootParams.width = screenWidth;
        rootParams.height = screenHeight;
        rootContainer.setLayoutParams(rootParams);

        ViewGroup.LayoutParams layoutParams = overlapLayout.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        overlapLayout.setLayoutParams(layoutParams);

        ObjectAnimator animator = ObjectAnimator.ofFloat(overlapLayout, View.TRANSLATION_Y, overlapLayout.getY(), 0f);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Timeout tile. Writing SCREEN_OFF_TIMEOUT needs the write-settings grant on Android 6.0 and
     * later; without it any event opens MainActivity to request it and returns false. With the
     * grant, release shows the timeout list and makes the panel INVISIBLE so it keeps its layout
     * under the list.
     */
    private boolean onTimeoutItemTouch(LinearLayout item,
                                       ImageView ivTimeout,
                                       View view,
                                       MotionEvent motionEvent) {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(getApplicationContext());
        }

        if (!canWrite) {

            openWriteSettingsScreen();
            return false;
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
                item.startAnimation(animation);
                ivTimeout.startAnimation(animation);
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
                item.startAnimation(animation);
                ivTimeout.startAnimation(animation);
                timeoutLayout.setVisibility(View.VISIBLE);
                overlapLayout.setVisibility(View.INVISIBLE);
                return true;
            } else return false;
        }
    }

    /**
     * Sync tile: release toggles through toggleSync using syncEnabled.
     */
    private boolean onSyncItemTouch(CircleImageView item, View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Animation scaleOutItem = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
            Animation scaleOutLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_layout);
            item.startAnimation(scaleOutLayout);
            topLeftLayout.startAnimation(scaleOutItem);
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Animation scaleInItem = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
            Animation scaleInLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_layout);
            item.startAnimation(scaleInLayout);
            topLeftLayout.startAnimation(scaleInItem);
            toggleSync(item);
            return true;
        } else return false;
    }

    /**
     * Sends MainActivity the request for the write-settings grant, then closes the overlay
     * (non-focusable window, panel and background hidden) so that activity can be used.
     */
    private void openWriteSettingsScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("PREF_ACTION_REQUIRE_WRITE_SETTING");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
        overlapLayout.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
    }

    /**
     * Below Android 10 the radio is switched directly according to wifiEnabled, with the tile
     * updated first. From Android 10 the system Wi-Fi panel opens instead and the overlay closes;
     * the flag and tile stay as they were until setupWifi reads the real state at the next
     * opening.
     */
    private void toggleWifi(ImageView ivWifi) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiEnabled) {
                showWifiOff(ivWifi);
                wifiManager.setWifiEnabled(false);
            } else {
                showWifiOn(ivWifi);
                wifiManager.setWifiEnabled(true);
            }
        } else {
            Intent panelIntent = new Intent("android.settings.panel.action.WIFI");
            panelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(panelIntent);
            windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
            overlapLayout.setVisibility(View.GONE);
            backgroundView.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the default adapter according to bluetoothEnabled, updating the tile first;
     * getDefaultAdapter returns null on hardware without Bluetooth, so the device must have an
     * adapter.
     */
    private void toggleBluetooth(ImageView ivBluetooth) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothEnabled) {
            showBluetoothOff(ivBluetooth);
            adapter.disable();
        } else {
            showBluetoothOn(ivBluetooth);
            adapter.enable();
        }
    }

    /**
     * Reads the live ACCELEROMETER_ROTATION value and writes the opposite one, updating the tile
     * first; the caller has already checked the write-settings grant.
     */
    private void toggleRotation(ConstraintLayout layoutRotation, AppCompatImageView circle, AppCompatImageView key) {
        if (Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            showRotationOff(layoutRotation, circle, key);
            Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        } else {
            showRotationOn(layoutRotation, circle, key);
            Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        }
    }

    /**
     * Release on the expanded volume view closes it and resyncs the compact bar. Setting the
     * progress fires the bar's listener, which writes the same volume back: stream 7 becomes
     * progress 70, and 70 / 10 is 7 again.
     */
    private boolean onVolumeTouch(ConstraintLayout expandViewLayout,
                                  SeekBar seekBarVolume,
                                  AudioManager audioManager,
                                  ImageView ivVolume,
                                  View view,
                                  MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            expandViewLayout.setVisibility(View.GONE);
            seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeScale);
            setVolumeIcon(seekBarVolume.getProgress(), ivVolume);
            overlapLayout.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Wi-Fi tile: release calls toggleWifi after the scale animations.
     */
    private boolean onWifiTouch(CircleImageView item, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Animation scaleOutItem = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
            Animation scaleOutLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_layout);
            item.startAnimation(scaleOutLayout);
            topLeftLayout.startAnimation(scaleOutItem);
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            Animation scaleInItem = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
            Animation scaleInLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_layout);
            item.startAnimation(scaleInLayout);
            topLeftLayout.startAnimation(scaleInItem);
            toggleWifi(item);
            return true;
        }
        return false;
    }

    /**
     * Marks sync on and paints the tile; the image resource matches showSyncOff, and only the
     * background differs.
     */
    private void showSyncOn(ImageView ivSyncImage) {
        syncEnabled = true;
        ivSyncImage.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230838));
        ivSyncImage.setImageResource(2131230965);
    }

    /**
     * Marks sync off; setupSync and toggleSync call it.
     */
    private void showSyncOff(ImageView ivSyncImage) {
        syncEnabled = false;
        ivSyncImage.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230839));
        ivSyncImage.setImageResource(2131230965);
    }

    /**
     * Marks Wi-Fi on; its background resource is the one showBluetoothOn also uses.
     */
    private void showWifiOn(ImageView ivWifiImage) {
        wifiEnabled = true;
        ivWifiImage.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230837));
        ivWifiImage.setImageResource(2131230980);
    }

    /**
     * Marks Wi-Fi off; its background is shared with showBluetoothOff.
     */
    private void showWifiOff(ImageView ivWifi) {
        wifiEnabled = false;
        ivWifi.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230840));
        ivWifi.setImageResource(2131230964);
    }

    /**
     * Marks Bluetooth on and paints the tile.
     */
    private void showBluetoothOn(ImageView ivBluetoothImage) {
        bluetoothEnabled = true;
        ivBluetoothImage.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230837));
        ivBluetoothImage.setImageResource(2131230875);
    }

    /**
     * Marks Bluetooth off and paints the tile.
     */
    private void showBluetoothOff(ImageView ivBluetooth) {
        bluetoothEnabled = false;
        ivBluetooth.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230840));
        ivBluetooth.setImageResource(2131230962);
    }

    /**
     * autoRotateOn follows the icons shown.
     */
    private void showRotationOn(ConstraintLayout rotateLayout, AppCompatImageView circle, AppCompatImageView key) {
        autoRotateOn = true;
        rotateLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230834));
        circle.setImageResource(2131230933);
        key.setImageResource(2131230932);
    }

    /**
     * Counterpart of showRotationOn. It clears autoRotateOn, so the next tap, which turns rotation
     * on, plays the shake animation.
     */
    private void showRotationOff(ConstraintLayout rotateLayout, AppCompatImageView circle, AppCompatImageView key) {
        autoRotateOn = false;
        rotateLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230836));
        circle.setImageResource(2131230931);
        key.setImageResource(2131230930);
    }

    /**
     * Launches the package's launcher activity and closes the overlay. When the package has no
     * launch intent nothing happens and the panel stays open.
     */
    private void launchApp(AppCompatImageView item, String pkg) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launchIntent != null) {
            startActivity(launchIntent);
            windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
            overlapLayout.setVisibility(View.GONE);
            backgroundView.setVisibility(View.GONE);
        }
    }

    /**
     * Torch slot: icon chosen from torchOn, touch handler attached, slot made visible.
     */
    private void setupTorch(ImageView ivTorch) {
        int drawableRes = torchOn ? R.drawable.ic_torch_on : R.drawable.ic_torch_off;
        ivTorch.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), drawableRes));
        ivTorch.setOnTouchListener((v, e) -> onTorchTouch(ivTorch, v, e));
        ivTorch.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other shortcuts, the torch switches on press; release only plays the restore
     * animation.
     */
    private boolean onTorchTouch(ImageView ivTorch, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            Animation inAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_layout);
            ivTorch.startAnimation(inAnim);
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Animation outAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_layout);
            ivTorch.startAnimation(outAnim);
            if (torchOn) {
                turnTorchOff();
            } else {
                turnTorchOn();
            }
            // The icon follows the flag, which a failed switch leaves as it was.
            ivTorch.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), torchOn ? R.drawable.ic_torch_on : R.drawable.ic_torch_off));
            return true;
        }
        return false;
    }

    /**
     * From Android 6.0 the torch is set on the first listed camera; before, the camera is opened in
     * torch mode and kept. torchOn changes only after the switch returns, so a failure leaves the
     * flag unchanged.
     */
    public void turnTorchOn() {
        cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, true);
                torchOn = true;
            } else {
                // With no argument, Camera.open opens the first back-facing camera, or returns
                // null when there is none, which the catch then absorbs; the opened camera stays
                // in the field until turnTorchOff.
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                torchOn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors turnTorchOn. On the pre-6.0 path it needs the camera that turnTorchOn left open,
     * since it releases that field.
     */
    public void turnTorchOff() {
        cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
                torchOn = false;
            } else {
                // Releasing the camera puts the torch out.
                camera.release();
                camera = null;
                torchOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record slot. When recording, release asks RecordActivity to stop and leaves the overlay up;
     * otherwise it asks it to start and closes the overlay. The recording flag itself changes only
     * through the start and end actions of onStartCommand.
     */
    private boolean onRecordTouch(AppCompatImageView ivRecord, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            Animation inAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_layout);
            ivRecord.startAnimation(inAnim);
            Intent recordIntent = new Intent(getApplicationContext(), RecordActivity.class);
            if (recording) {
                recordIntent.setAction("PREF_ACTION_STOP_RECORD");
                recordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(recordIntent);
            } else {
                recordIntent.setAction("PREF_ACTION_START_RECORD");
                recordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(recordIntent);
                windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
                overlapLayout.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);
            }
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Animation outAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_layout);
            ivRecord.startAnimation(outAnim);
            return true;
        }
        return false;
    }

    /**
     * Icon follows the recording flag.
     */
    private void updateRecordIcon(AppCompatImageView ivRecord) {
        int drawableRes = recording ? R.drawable.ic_recording : R.drawable.ic_record_stop;
        ivRecord.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), drawableRes));
    }

    /**
     * Background from "APP_PREF_BACKGROUND": 1 gives a transparent color, and any other value the
     * default drawable. The view ends visible at alpha 0 so the drag can fade it in.
     */
    private void setupBackground() {
        int background = prefs.getInt("APP_PREF_BACKGROUND", 0);
        if (background == 1) {
            backgroundView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        } else {
            backgroundView.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.default_background));
        }
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setAlpha(0f);
    }

    /**
     * Builds the media tile; it runs at inflation and again on each press of the handle. With no
     * player chosen it shows a prompt, hides pause and stops after attaching the icon handler.
     * Otherwise it loads the player's icon and asks for notification access when it is missing,
     * opening that settings screen on every call until access is granted. It then lists media apps
     * through MediaAppLoader and connects to the chosen one if it is listed.
     */
    private void setupMusicItem() {
        AppCompatImageView musicIcon = rootView.findViewById(R.id.iv_audio);
        pauseButton = rootView.findViewById(R.id.action_pause);
        resumeButton = rootView.findViewById(R.id.action_resume);

        mediaTitleView = rootView.findViewById(R.id.tv_media);
        musicAppPackage = prefs.getString("PREF_MUSIC_APP_DETAIL", "");
        if (musicAppPackage.isEmpty()) {
            mediaTitleView.setText("Click setting choose player");
            musicIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), 2131230938));
            pauseButton.setVisibility(View.GONE);
        } else {
            try {
                Drawable appIcon = getApplicationContext().getPackageManager().getApplicationIcon(musicAppPackage);
                musicIcon.setImageDrawable(appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        musicIcon.setOnTouchListener((view, e) -> onMusicAppTouch(musicIcon, view, e));

        if (musicAppPackage.isEmpty()) {
            return;
        }
        sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (!NotificationListener.isNotificationAccessEnabled(this)) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        ComponentName controller = new ComponentName(getApplicationContext(), NotificationListener.class);
        List<MediaAppDetails> mediaApps = new MediaAppLoader(sessionManager, controller, getApplicationContext().getPackageManager(), getApplicationContext().getResources()).load();
        int mediaAppIndex = indexOfPackage(musicAppPackage, mediaApps);

        if (!mediaApps.isEmpty() && mediaAppIndex != -1) {
            MediaAppDetails mediaEntry = mediaApps.get(mediaAppIndex);
            connectMediaApp(mediaEntry);
        }

        // A chosen player missing from the list gets a tap-to-open title and no media action
        // handlers; a listed one gets a handler on each action button.
        if (mediaAppIndex == -1) {
            mediaTitleView.setText("Click to open player");
            mediaTitleView.setOnClickListener(this::openMusicApp);
        } else {
            // Each button from MediaActionButton.createAll needs a view with its id in this
            // layout, since the handler is set on what findViewById returns.
            List<MediaActionButton> actions = MediaActionButton.createAll(this);
            for (MediaActionButton action: actions) {
                View actionButton = rootView.findViewById(action.getViewId());
                actionButton.setOnTouchListener((v, e) -> onAppTouch(actionButton, action, v, e));
            }
        }
    }

    /**
     * Opens the chosen player from the title text.
     */
    private void openMusicApp(View view) {
        Log.d("TAG1", "open");
        startActivity(getPackageManager().getLaunchIntentForPackage(musicAppPackage));
    }

    /**
     * Media action button. Press shrinks it and the top-right group; release restores them,
     * performs the action on the current controller if there is one, and returns false.
     */
    private boolean onAppTouch(View view, MediaActionButton mediaAction, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            Animation scaleIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_layout);
            Animation scaleIn2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
            view.startAnimation(scaleIn);
            topRightLayout.startAnimation(scaleIn2);
            if (mediaController != null) {
                mediaAction.getAction().perform(mediaController,"", null);
            }
            return false;
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Animation scaleOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
            Animation scaleOutLayout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_layout);
            view.startAnimation(scaleOutLayout);
            topRightLayout.startAnimation(scaleOut);
            return true;
        }
        return false;
    }


    /**
     * Music icon. The overlay already closes on press; release opens MainActivity to choose a
     * player when none is set, otherwise it launches the chosen one.
     */
    private boolean onMusicAppTouch(AppCompatImageView ivMusic, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Animation scaleOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
            ivMusic.startAnimation(scaleOut);
            windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
            overlapLayout.setVisibility(View.GONE);
            backgroundView.setVisibility(View.GONE);
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            Animation scaleIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
            ivMusic.startAnimation(scaleIn);
            if (musicAppPackage.isEmpty()) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setAction("PREF_ACTION_CHOOSE_MUSIC_APP");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                launchApp(ivMusic, musicAppPackage);
            }
            return true;
        }
        return false;
    }


    /**
     * Builds an overlay from the given layout and attaches it. Order matters: windowManager must
     * be set before updateScreenSize, and prefs and the handle views before currentShowWidgetView
     * and updateShowWidgetSize. The window is added before the item setups attach their listeners.
     */
    private void inflateOverlay(int layoutId) {
        int orientation = getResources().getConfiguration().orientation;

        rootView = LayoutInflater.from(this).inflate(layoutId,null);
        rootContainer = rootView.findViewById(R.id.root_container);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The first size read sets screenWidth and screenHeight before anything is sized from
        // them.
        updateScreenSize();

        overlapLayout = rootView.findViewById(R.id.over_lap);
        prefs = getApplicationContext().getSharedPreferences("APP_PREF_NAME", MODE_PRIVATE);
        topLeftLayout = rootView.findViewById(R.id.layout_top_left);
        topRightLayout = rootView.findViewById(R.id.layout_top_right);
        showWidgetRight = rootView.findViewById(R.id.view_show_widget_right);
        showWidgetLeft = rootView.findViewById(R.id.view_show_widget_left);
        showWidgetBottom = rootView.findViewById(R.id.view_show_widget_bottom);
        showWidgetTop = rootView.findViewById(R.id.view_show_widget_top);
        viewRight = rootView.findViewById(R.id.view_right);
        viewLeft = rootView.findViewById(R.id.view_left);
        viewTop = rootView.findViewById(R.id.view_top);
        viewBottom = rootView.findViewById(R.id.view_bottom);
        backgroundView = rootView.findViewById(R.id.view_background);
        timeoutLayout = rootView.findViewById(R.id.list_time_out);

        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        View showWidgetView = currentShowWidgetView();
        resizeView(showWidgetView);
        updateShowWidgetSize();

        // One-shot listener that removes itself on the first layout pass, so the gesture exclusion
        // is set once per inflation with the full-screen height. Density is cast to int, so 2.75
        // becomes 2.
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SystemGestureHelper.setGestureExclusionArea(rootContainer, screenHeight, (int) getResources().getDisplayMetrics().density);
            }
        });

        // Sizes are read again just before the window is added.
        updateScreenSize();
        windowManager.addView(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
        setupDragTouch();
        setupOverlayTouch();
        setupAirplaneItem();
        setupWifi();
        setupSync();
        setupBluetooth();
        setupBrightness();
        setupVolume();
        setupTimeoutItem();
        setupTimeout();
        setupMusicItem();
        setupAppShortcuts();

        // Rotation views are found here rather than in a setup method and are set up after the
        // other items.
        ConstraintLayout layoutRotateItem = rootView.findViewById(R.id.rotate_item);
        AppCompatImageView ivCircle = rootView.findViewById(R.id.image_circle);
        AppCompatImageView imageKey = rootView.findViewById(R.id.image_key);
        setupRotateItem(layoutRotateItem, ivCircle, imageKey);
    }

    /**
     * Rotation tile. Without the write-settings grant any event opens MainActivity to request it.
     * With the grant, press shrinks the three views. Release starts scale-in on each, then a
     * second startAnimation replaces it on the circle (shake when rotation is off, full turn when
     * on) and on the key (shake), before the setting is flipped.
     */
    private void setupRotateTouch(ConstraintLayout layoutRotateItem, AppCompatImageView ivCircle, AppCompatImageView imageKey) {
        layoutRotateItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                boolean canWrite = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canWrite = Settings.System.canWrite(getApplicationContext());
                }

                if (!canWrite) {

                    openWriteSettingsScreen();
                    return true;
                }

                else {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        Animation opAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
                        ivCircle.startAnimation(opAnim);
                        imageKey.startAnimation(opAnim);
                        layoutRotateItem.startAnimation(opAnim);
                        return true;
                    } else if (e.getAction() == MotionEvent.ACTION_UP) {
                        Animation clickAnim;
                        if (!autoRotateOn) {
                            clickAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_shake);
                        } else {
                            clickAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_360);
                        }
                        Animation scaleInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
                        Animation keyClickAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_shake);
                        ivCircle.startAnimation(scaleInAnim);
                        imageKey.startAnimation(scaleInAnim);
                        layoutRotateItem.startAnimation(scaleInAnim);
                        ivCircle.startAnimation(clickAnim);
                        imageKey.startAnimation(keyClickAnim);
                        toggleRotation(layoutRotateItem, ivCircle, imageKey);
                        return true;
                    }
                    return false;
                }
            }
        });
    }

    /**
     * Sizes a handle from the stored length in dp (default 100) and a fixed 5 dp thickness, laid
     * along the edge. At density 3, a side handle (3 or 4) becomes 15 x 300 px, and a top or
     * bottom handle 300 x 15 px.
     */
    private void resizeView(View view) {
        int positionView = prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3);
        int viewWidth = prefs.getInt("APP_PREF_LENGTH_VIEW_SHOW_WIDGET", 100);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        if (positionView == 1 || positionView == 2) {
            layoutParams.width = dpToPx(viewWidth);
            layoutParams.height = dpToPx(5);
        } else {
            layoutParams.width = dpToPx(5);
            layoutParams.height = dpToPx(viewWidth);
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Applies the same size rule to showWidgetRight in particular, then sets visibility and color
     * for the stored position.
     */
    private void updateShowWidgetSize() {
        int position = prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3);
        int viewWidth = prefs.getInt("APP_PREF_LENGTH_VIEW_SHOW_WIDGET", 100);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) showWidgetRight.getLayoutParams();
        if (position == 1 || position == 2) {
            layoutParams.width = dpToPx(viewWidth);
            layoutParams.height = dpToPx(5);
        } else {
            layoutParams.width = dpToPx(5);
            layoutParams.height = dpToPx(viewWidth);
        }
        showWidgetRight.setLayoutParams(layoutParams);
        updateShowWidgetVisibility();
    }

    /**
     * Paints the handle with "PREF_FLOATING_COLOR" (a layout color resource when unset) and
     * "PREF_FLOATING_ALPHA", 0..255 with 255 opaque. The handle's background must be a
     * GradientDrawable, or the cast fails.
     */
    private void applyWidgetStyle(View widgetView) {
        int defaultColor = ContextCompat.getColor(getApplicationContext(), R.color.applovin_sdk_xmarkColor);
        int widgetColor = prefs.getInt("PREF_FLOATING_COLOR", defaultColor);
        int widgetAlpha = prefs.getInt("PREF_FLOATING_ALPHA", 255);
        GradientDrawable background = (GradientDrawable) widgetView.getBackground();
        background.setColor(widgetColor);
        background.setAlpha(widgetAlpha);
    }

    /**
     * Shows exactly one handle and its companion view: 1 top, 2 bottom, 4 left, and any other
     * value right. Position 1 also gets a top margin equal to the status bar height. The shown
     * handle is then restyled.
     */
    private void updateShowWidgetVisibility() {
        int position = prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3);
        if (position != 1) {
            if (position != 2) {
                if (position != 4) {
                    showWidgetTop.setVisibility(View.GONE);
                    showWidgetBottom.setVisibility(View.GONE);
                    showWidgetLeft.setVisibility(View.GONE);
                    showWidgetRight.setVisibility(View.VISIBLE);
                    viewTop.setVisibility(View.GONE);
                    viewBottom.setVisibility(View.GONE);
                    viewLeft.setVisibility(View.GONE);
                    viewRight.setVisibility(View.VISIBLE);
                } else {
                    showWidgetTop.setVisibility(View.GONE);
                    showWidgetBottom.setVisibility(View.GONE);
                    showWidgetLeft.setVisibility(View.VISIBLE);
                    showWidgetRight.setVisibility(View.GONE);
                    viewTop.setVisibility(View.GONE);
                    viewBottom.setVisibility(View.GONE);
                    viewLeft.setVisibility(View.VISIBLE);
                    viewRight.setVisibility(View.GONE);
                }
            } else {
                showWidgetTop.setVisibility(View.GONE);
                showWidgetBottom.setVisibility(View.VISIBLE);
                showWidgetLeft.setVisibility(View.GONE);
                showWidgetRight.setVisibility(View.GONE);
                viewTop.setVisibility(View.GONE);
                viewBottom.setVisibility(View.VISIBLE);
                viewLeft.setVisibility(View.GONE);
                viewRight.setVisibility(View.GONE);
            }
        } else {
            setTopMargin(showWidgetTop);
            setTopMargin(viewTop);
            showWidgetTop.setVisibility(View.VISIBLE);
            showWidgetBottom.setVisibility(View.GONE);
            showWidgetLeft.setVisibility(View.GONE);
            showWidgetRight.setVisibility(View.GONE);
            viewTop.setVisibility(View.VISIBLE);
            viewBottom.setVisibility(View.GONE);
            viewLeft.setVisibility(View.GONE);
            viewRight.setVisibility(View.GONE);
        }
        View showWidgetView = currentShowWidgetView();
        applyWidgetStyle(showWidgetView);
    }

    /**
     * Repositions the live window using its own current params, which keeps its flags, then
     * resizes the handle for the new position.
     */
    private void refreshPosition() {
        int position = prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
        applyPosition(params, position);
        windowManager.updateViewLayout(rootView, params);
        View showWidgetView = currentShowWidgetView();
        resizeView(showWidgetView);
    }

    /**
     * Sets gravity for a position code and zeroes the offset across the edge: x for left and
     * right, y for top and bottom. It ends with updateShowWidgetSize, so it also resizes and shows
     * the handle.
     */
    private void applyPosition(WindowManager.LayoutParams params, int position) {
        if (position != 1) {
            if (position != 2) {
                if (position != 4) {
                    params.gravity = Gravity.END;
                } else {
                    params.gravity = Gravity.START;
                }
                params.x = 0;
            } else {
                params.gravity = Gravity.BOTTOM;
                params.y = 0;
            }
        } else {
            params.gravity = Gravity.TOP;
            params.y = 0;
        }
        updateShowWidgetSize();
    }

    /**
     * Hides the handle for a position with INVISIBLE, which keeps its space in the layout; any
     * code other than 1, 2 and 4 hides the right one.
     */
    private void hideShowWidget(int position) {
        if (position != 1) {
            if (position != 2) {
                if (position != 4) {
                    showWidgetRight.setVisibility(View.INVISIBLE);
                    viewRight.setVisibility(View.INVISIBLE);
                } else {
                    showWidgetLeft.setVisibility(View.INVISIBLE);
                    viewLeft.setVisibility(View.INVISIBLE);
                }
            } else {
                showWidgetBottom.setVisibility(View.INVISIBLE);
                viewBottom.setVisibility(View.INVISIBLE);
            }
        } else {
            showWidgetTop.setVisibility(View.INVISIBLE);
            viewTop.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handle gesture. Every event first sizes the panel to the screen, shows it, hides the system
     * bars and calls setupBackground, which resets the background to alpha 0 until this event sets
     * it. Press hides the handle, vibrates for 80 ms unless "APP_PREF_VIBRATE" is false, parks the
     * panel off-screen and refreshes the tiles from system state. Move drags the panel and sets
     * alpha from the finger. Release switches the window to FLAG_NOT_TOUCH_MODAL and animates the
     * panel in.
     */
    private boolean onPortraitTouch(View v, MotionEvent e) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) overlapLayout.getLayoutParams();
        Log.d("TAG1","postrait");
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        overlapLayout.setLayoutParams(layoutParams);
        overlapLayout.setVisibility(View.VISIBLE);
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setupBackground();

        // Alpha scales: on a 1080 px wide screen, a right-edge drag at rawX 810 gives 1 - 810/1080
        // = 0.25, and a left-edge drag at the same x gives 0.75. Vertical positions use rawY over
        // the height in the same way.
        float factorX = (float) (1.0 / screenWidth);
        float factorY = (float) (1.0 / screenHeight);
        int position = prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hideShowWidget(position);
                if (prefs.getBoolean("APP_PREF_VIBRATE", true)) {
                    this.vibrator.vibrate(80);
                }

                // The start translation is stored so the first move and the release animation
                // begin where the panel was parked.
                if (position == 3 || position == 4) {
                    placeLayoutHorizontal(position);
                    lastX = overlapLayout.getX();
                } else {
                    placeLayoutVertical(position);
                    lastY = overlapLayout.getY();
                }

                // Tiles read system state again so changes made elsewhere while the panel was
                // closed show correctly.
                setupMusicItem();
                setupAirplaneItem();
                setupWifi();
                setupSync();
                setupBluetooth();
                setupBrightness();
                setupVolume();
                setupAppShortcuts();
                return true;

            case MotionEvent.ACTION_UP:
                // Without FLAG_NOT_FOCUSABLE the open panel can take focus and input, and
                // FLAG_NOT_TOUCH_MODAL still lets touches outside the window reach the windows
                // behind it.
                windowManager.updateViewLayout(rootView, createLayoutParams(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL));
                hideShowWidget(position);
                animateOverlayIn(position);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (position == 3) {
                    alpha = 1 - (e.getRawX() * factorX);
                    backgroundView.setAlpha(alpha);
                }
                if (position == 4) {
                    alpha = e.getRawX() * factorX;
                    backgroundView.setAlpha(alpha);
                }
                if (position == 1) {
                    alpha = e.getRawY() * factorY;
                    backgroundView.setAlpha(alpha);
                }
                if (position == 2) {
                    alpha = 1 - (e.getRawY() * factorY);
                    backgroundView.setAlpha(alpha);
                }
                if (position == 3 || position == 4) {
                    dragHorizontal(position, e.getRawX());
                } else {
                    dragVertical(position, e.getRawY());
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Reads the Wi-Fi state, paints the tile and attaches its handler; it runs again at each
     * opening.
     */
    private void setupWifi() {
        CircleImageView item = rootView.findViewById(R.id.item_wifi);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            showWifiOn(item);
        } else  {
            showWifiOff(item);
        }
        item.setOnTouchListener((v, e) -> onWifiTouch(item, v, e));
    }

    /**
     * Record slot: icon from the recording flag, handler attached, slot made visible.
     */
    private void setupRecord(AppCompatImageView ivRecord) {
        updateRecordIcon(ivRecord);
        ivRecord.setOnTouchListener((v, e) -> onRecordTouch(ivRecord, v, e));
        ivRecord.setVisibility(View.VISIBLE);
    }

    /**
     * Fills one shortcut slot. An empty entry is GONE when its whole row is empty and INVISIBLE
     * otherwise, so a partly filled row keeps its spacing. The flash and record markers turn the
     * slot into the torch or record control. Any other entry is a package name; if it is not
     * installed, the slot keeps its layout image but still gets the launch handler.
     */
    private void setupAppShortcut(AppCompatImageView ivApp, String it, boolean remove) {

        if (it.isEmpty()) {
            ivApp.setVisibility(remove ? View.GONE : View.INVISIBLE);
            return;
        }

        if (it.equals("PREF_FLASH_PACKAGE_NAME")) {
            setupTorch(ivApp);
            return;
        }

        if (it.equals("PREF_RECORD_PACKAGE_NAME")) {
            setupRecord(ivApp);
            recordButton = ivApp;
            return;
        }

        try {
            Drawable appIcon = getPackageManager().getApplicationIcon(it);
            ivApp.setImageDrawable(appIcon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ivApp.setOnTouchListener((v, e) -> onAppShortcutTouch(ivApp, it, v, e));
        ivApp.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the eight slots from "PREF_INCLUDE_APP" in the set's iteration order, which is not
     * sorted, padded with "" up to eight; entries past the eighth are not shown. Slots 0..3 form
     * one row and 4..7 the other, and a row counts as empty when its first slot is. With 3 apps,
     * slots 0..2 show icons, slot 3 is INVISIBLE and slots 4..7 are GONE.
     */
    private void setupAppShortcuts() {
        appIcon1 = rootView.findViewById(R.id.app_1);
        appIcon2 = rootView.findViewById(R.id.app_2);
        appIcon3 = rootView.findViewById(R.id.app_3);
        appIcon4 = rootView.findViewById(R.id.app_4);
        appIcon5 = rootView.findViewById(R.id.app_5);
        appIcon6 = rootView.findViewById(R.id.app_6);
        appIcon7 = rootView.findViewById(R.id.app_7);
        appIcon8 = rootView.findViewById(R.id.app_8);
        Set<String> appPack = prefs.getStringSet("PREF_INCLUDE_APP", new HashSet<String>());
        ArrayList<String> appArray = new ArrayList<>();
        appArray.addAll(appPack);
        int size = appArray.size();
        while (size < 8) {
            appArray.add("");
            size = size + 1;
        }

        boolean isRemove1 = appArray.get(0).isEmpty();
        boolean isRemove2 = appArray.get(4).isEmpty();
        setupAppShortcut(appIcon1,appArray.get(0), isRemove1);
        setupAppShortcut(appIcon2, appArray.get(1), isRemove1);
        setupAppShortcut(appIcon3, appArray.get(2), isRemove1);
        setupAppShortcut(appIcon4, appArray.get(3), isRemove1);

        setupAppShortcut(appIcon5, appArray.get(4), isRemove2);
        setupAppShortcut(appIcon6, appArray.get(5), isRemove2);
        setupAppShortcut(appIcon7, appArray.get(6), isRemove2);
        setupAppShortcut(appIcon8, appArray.get(7), isRemove2);
    }

    /**
     * Fades the background over 300 ms from the alpha the drag left to 1, then moves the panel
     * home: sideways for 3 and 4, vertically through expandVertically for the rest.
     */
    private void animateOverlayIn(int position) {
        ObjectAnimator bgAnim = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, alpha, 1f);
        bgAnim.setDuration(300);
        bgAnim.start();

        if (position == 3 || position == 4) {
            animateTranslationX(position);
        } else {
            expandVertically();
        }
    }

    /**
     * Animates translationX to 0 over 200 ms, starting from the panel's current X for position 3
     * or from lastX for position 4.
     */
    private void animateTranslationX(int position) {
        float startX, endX = 0;
        ObjectAnimator animator;
        if (position == 3) {
            startX = overlapLayout.getX();
            animator = ObjectAnimator.ofFloat(overlapLayout, View.TRANSLATION_X, startX, endX);
        } else {
            animator = ObjectAnimator.ofFloat(overlapLayout, View.TRANSLATION_X, lastX, endX);
        }
        animator.setDuration(200);
        animator.start();
    }



    /**
     * Position 1 starts one screen height above, at -screenHeight; any other vertical position
     * starts one screen height below, at +screenHeight.
     */
    private void placeLayoutVertical(int position) {
        float startY = (position == 1) ? -screenHeight : screenHeight;
        overlapLayout.setY(startY);
        overlapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Parks the panel one screen width off to the right for position 3 and to the left otherwise,
     * then shows it.
     */
    private void placeLayoutHorizontal(int position) {
        float startX = (position == 3) ? screenWidth : -screenWidth;
        overlapLayout.setX(startX);
        overlapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the panel with the finger through a zero-length animation. Position 4 puts the panel's
     * right edge at the finger: width 1080 and rawX 300 give -780, which is stored in lastX.
     * Position 3 puts its left edge at the finger and stores nothing, because animateTranslationX
     * reads the current X for 3.
     */
    private void dragHorizontal(int position, float rawX) {
        ObjectAnimator animator = (position == 4)
                ? ObjectAnimator.ofFloat(overlapLayout, View.TRANSLATION_X, lastX, -screenWidth + rawX)
                : ObjectAnimator.ofFloat(overlapLayout, View.TRANSLATION_X, overlapLayout.getX(), rawX);
        animator.setDuration(0);
        animator.start();
        if (position == 4) {
            lastX = -screenWidth + rawX;
        }
    }

    /**
     * Same for vertical edges, and lastY is stored for both. Position 1 puts the bottom edge at
     * the finger: height 2340 and rawY 600 give -1740. Position 2 puts the top edge at rawY.
     */
    private void dragVertical(int position, float rawY) {
        ObjectAnimator animator = (position == 1)
                ? ObjectAnimator.ofFloat(overlapLayout, View.TRANSLATION_Y, lastY, -screenHeight + rawY)
                : ObjectAnimator.ofFloat(overlapLayout, View.TRANSLATION_Y, lastY, rawY);
        animator.setDuration(0);
        animator.start();
        lastY = (position == 1) ? -screenHeight + rawY : rawY;
    }

    /**
     * Reads the adapter state into bluetoothEnabled, paints the tile and attaches its handler; the
     * device needs a Bluetooth adapter.
     */
    private void setupBluetooth() {
        CircleImageView itemBluetooth = rootView.findViewById(R.id.item_bluetooth_mode);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothEnabled = adapter.isEnabled();
        if (bluetoothEnabled) {
            showBluetoothOn(itemBluetooth);
        } else {
            showBluetoothOff(itemBluetooth);
        }

        itemBluetooth.setOnTouchListener((v, e) -> onBluetoothTouch(itemBluetooth, v, e));
    }

    /**
     * Compact volume bar. Max and progress come from the music stream times volumeScale, and the
     * change listener is attached only afterwards, so this first sync writes nothing back. After
     * that, every progress change, by the user or by code, sets the stream volume. A press held
     * 1000 ms without release or a vertical move over 50 px opens the expanded sound view.
     */
    private void setupVolume() {
        SeekBar seekBarVolume = rootView.findViewById(R.id.seek_bar_volume);
        ImageView ivVolume = rootView.findViewById(R.id.iv_volume);
        seekBarVolume.setPadding(0, 0, 0, 0);
        ConstraintLayout expVolume = rootView.findViewById(R.id.expand_audio);
        CustomSoundExpandView customSoundExpand = rootView.findViewById(R.id.custom_sound_expand);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeScale);
        seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeScale);
        setVolumeIcon(seekBarVolume.getProgress(), ivVolume);

        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setVolumeIcon(i, ivVolume);
                // Integer division makes bar positions 70..79 all set volume 7 when volumeScale is
                // 10.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i / volumeScale, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekBarVolume.setOnTouchListener(new View.OnTouchListener() {
            float y;

            // Runs 1000 ms after a press and does nothing if the press ended or moved in the
            // meantime.
            private void showExpand(ConstraintLayout expViewLay, CustomSoundExpandView expView) {
                if (longPressed) {
                    expViewLay.setVisibility(View.VISIBLE);
                    expView.syncMusicBar();
                    overlapLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Animation scaleOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
                    ivVolume.startAnimation(scaleOut);
                    seekBarVolume.startAnimation(scaleOut);
                    longPressed = true;
                    y = event.getY();
                    handler.postDelayed(() -> showExpand(expVolume, customSoundExpand), 1000);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Animation scaleIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
                    seekBarVolume.startAnimation(scaleIn);
                    ivVolume.startAnimation(scaleIn);
                    longPressed = false;
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The 50 px threshold is measured in the bar's own coordinates, from the press
                    // point.
                    if (Math.abs(event.getY() - y) > 50) {
                        longPressed = false;
                    }
                }
                return false;
            }
        });

        expVolume.setOnTouchListener((v, e) -> onVolumeTouch(expVolume, seekBarVolume, audioManager, ivVolume, v, e));
    }

    /**
     * Compact brightness bar, rebuilt at each opening. Touches need the write-settings grant on
     * Android 6.0 and later and otherwise open the request screen. A press held 1000 ms without a
     * 50 px vertical move opens the expanded view at the current brightness.
     */
    private void setupBrightness() {
        SeekBar sbBrightness = rootView.findViewById(R.id.seek_bar_brightness);
        ConstraintLayout expBrightness = rootView.findViewById(R.id.expand_brightness_1);
        CustomBrightnessExpandView customBrightnessExpand = rootView.findViewById(R.id.custom_brightness_expand);
        AppCompatImageView imageButton = rootView.findViewById(R.id.iv_brightness);
        sbBrightness.setPadding(0, 0, 0, 0);
        sbBrightness.setOnTouchListener(new View.OnTouchListener() {
            float y;

            private void showExpand(ConstraintLayout expViewLay, CustomBrightnessExpandView expView) {
                if (longPressed) {
                    Log.d("TAG1","'long click'");
                    int tempBrightnessLevel = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
                    expViewLay.setVisibility(View.VISIBLE);
                    expView.setBrightness(tempBrightnessLevel);
                    overlapLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean canWrite = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canWrite = Settings.System.canWrite(getApplicationContext());
                }

                if (!canWrite) {
                    openWriteSettingsScreen();
                    return true;
                }

                else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Animation scaleOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out);
                        sbBrightness.startAnimation(scaleOut);
                        y = event.getY();
                        longPressed = true;
                        handler.postDelayed(() -> showExpand(expBrightness, customBrightnessExpand), 1000);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        Animation scaleIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in);
                        sbBrightness.startAnimation(scaleIn);
                        longPressed = false;
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(event.getY() - y) > 50) {
                            longPressed = false;
                        }
                    }
                }
                return false;
            }
        });

        expBrightness.setOnTouchListener((v, e) -> onBrightnessTouch(expBrightness, v, e));
        // Runs with no change listener (an earlier setup's is dropped first), so the sync does not
        // write the setting back.
        sbBrightness.setOnSeekBarChangeListener(null);
        initBrightness(sbBrightness,imageButton);

        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int changedValue, boolean b) {
                // Manual mode is written before the level so automatic brightness does not
                // override the chosen value.
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, changedValue);
                setBrightnessIcon(changedValue,imageButton);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Reads master auto-sync into syncEnabled, paints the tile and attaches its handler.
     */
    private void setupSync() {
        CircleImageView syncItem = rootView.findViewById(R.id.item_sync);
        syncEnabled = ContentResolver.getMasterSyncAutomatically();
        if (syncEnabled) {
            showSyncOn(syncItem);
        } else {
            showSyncOff(syncItem);
        }

        syncItem.setOnTouchListener((v, e) -> onSyncItemTouch(syncItem, v, e));
    }

    /**
     * Timeout tile handler; the list itself is built by setupTimeout.
     */
    private void setupTimeoutItem() {
        LinearLayout timeoutItem = rootView.findViewById(R.id.timeout_item);
        ImageView ivTimeout = rootView.findViewById(R.id.iv_timeout);
        timeoutItem.setOnTouchListener((v, e) -> onTimeoutItemTouch(timeoutItem, ivTimeout, v, e));
    }

    /**
     * Builds the timeout list. It highlights the button matching SCREEN_OFF_TIMEOUT, and a missing
     * setting is only logged. One shared scale_to_hide animation shows the panel again when it
     * starts and hides the list when it ends. A release on the list outside the buttons plays it,
     * and each button writes its timeout and plays it.
     */
    private void setupTimeout() {
        timeoutLayout = rootView.findViewById(R.id.list_time_out);
        AppCompatButton btnTime15s = timeoutLayout.findViewById(R.id.timeout_15s);
        AppCompatButton btnTime30s = timeoutLayout.findViewById(R.id.timeout_30s);
        AppCompatButton btnTime1m = timeoutLayout.findViewById(R.id.timeout_1m);
        AppCompatButton btnTime2m = timeoutLayout.findViewById(R.id.timeout_2m);
        AppCompatButton btnTime10m = timeoutLayout.findViewById(R.id.timeout_10m);
        AppCompatButton btnTime30m = timeoutLayout.findViewById(R.id.timeout_30m);

        try {
            int timeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            highlightTimeoutButton(timeout, btnTime15s, btnTime30s, btnTime1m, btnTime2m, btnTime10m, btnTime30m);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        Animation scaleAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_hide);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                overlapLayout.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationEnd(Animation animation) {
                timeoutLayout.setVisibility(View.GONE);
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });

        timeoutLayout.setOnTouchListener((v, e) -> onTimeoutTouch(scaleAnim, v, e));

        // The 15 s button is wired through ButtonClickListener with this service, and the other
        // five through lambdas to their apply methods.
        btnTime15s.setOnClickListener(new ButtonClickListener(this,
                btnTime15s, btnTime30s, btnTime1m, btnTime2m, btnTime10m, btnTime30m,
                scaleAnim));

        btnTime30s.setOnClickListener(v -> applyTimeout30s(
                btnTime15s, btnTime30s, btnTime1m, btnTime2m, btnTime10m, btnTime30m,
                scaleAnim, v));

        btnTime1m.setOnClickListener(v -> applyTimeout1m(
                btnTime15s, btnTime30s, btnTime1m, btnTime2m, btnTime10m, btnTime30m,
                scaleAnim, v));

        btnTime2m.setOnClickListener(v -> applyTimeout2m(
                btnTime15s, btnTime30s, btnTime1m, btnTime2m, btnTime10m, btnTime30m,
                scaleAnim, v));

        btnTime10m.setOnClickListener(v -> applyTimeout10m(
                btnTime15s, btnTime30s, btnTime1m, btnTime2m, btnTime10m, btnTime30m,
                scaleAnim, v));

        btnTime30m.setOnClickListener(v -> applyTimeout30m(
                btnTime15s, btnTime30s, btnTime1m, btnTime2m, btnTime10m, btnTime30m,
                scaleAnim, v));
    }

    /**
     * Release on the list background closes it through the shared animation; it returns false so
     * the list's own handling still runs.
     */
    private boolean onTimeoutTouch(Animation scale, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            timeoutLayout.startAnimation(scale);
        }
        return false;
    }

    /**
     * Handle for the stored position, with the same codes as updateShowWidgetVisibility; unknown
     * values fall back to the right handle.
     */
    private View currentShowWidgetView() {
        int position = prefs.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3);
        switch (position) {
            case 1: return showWidgetTop;
            case 2: return showWidgetBottom;
            case 4: return showWidgetLeft;
            default: return showWidgetRight;
        }
    }

    /**
     * Puts the view below the status bar by editing its margin params in place.
     */
    private void setTopMargin(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.setMargins(0, getStatusBarHeight(), 0, 0);
    }

    /**
     * Gives the button matching the timeout in ms the highlight color and the rest white. Only the
     * six exact values match: 300000 (5 minutes), for example, is only logged, and the colors stay
     * as they were.
     */
    private void highlightTimeoutButton(int value,
                                        AppCompatButton btn15s, AppCompatButton btn30s, AppCompatButton btn1m,
                                        AppCompatButton btn2m, AppCompatButton btn10m, AppCompatButton btn30m) {
        switch (value) {
            case 15000:
                btn15s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gnt_red));
                btn30s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn1m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn2m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn10m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 30000:
                btn15s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gnt_red));
                btn1m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn2m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn10m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 60000:
                btn15s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn1m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gnt_red));
                btn2m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn10m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 120000:
                btn15s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn1m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn2m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gnt_red));
                btn10m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 600000:
                btn15s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn1m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn2m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn10m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gnt_red));
                btn30m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 1800000:
                btn15s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30s.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn1m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn2m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn10m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                btn30m.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gnt_red));
                break;
            default:
                Log.d("--->", "timeout: " + value);
                break;
        }
    }

    /**
     * Paints the airplane tile from the global AIRPLANE_MODE_ON string ("1" or "0") and attaches
     * its handler, which opens settings rather than switching the mode.
     */
    private void setupAirplaneItem() {
        CircleImageView item = rootView.findViewById(R.id.item_air_plane_mode);
        String airplaneMode = Settings.Global.getString(getApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
        if (airplaneMode.equals(airplaneOnValue)) {
            item.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230841));
        } else if (airplaneMode.equals(airplaneOffValue)) {
            item.setBackground(ContextCompat.getDrawable(getApplicationContext(), 2131230839));
        }

        item.setOnTouchListener((v, e) -> onAirplaneTouch(item, v, e));
    }

    /**
     * The full-window container handles opening and dragging.
     */
    private void setupOverlayTouch() {
        rootContainer.setOnTouchListener((v, e) -> onPortraitTouch(v, e));
    }

    /**
     * The panel itself handles the close swipe.
     */
    private void setupDragTouch() {
        overlapLayout.setOnTouchListener((v, e) -> onDragTouch(v, e));
    }

    /**
     * Writes 15 s, highlights it, hides the list at once and then plays the closing animation on
     * it.
     */
    private void applyTimeout15s(AppCompatButton btn15s, AppCompatButton btn30s, AppCompatButton btn1m,
                                 AppCompatButton btn2m, AppCompatButton btn10m, AppCompatButton btn30m,
                                 Animation scale, View v) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        highlightTimeoutButton(15000, btn15s, btn30s, btn1m, btn2m, btn10m, btn30m);
        timeoutLayout.setVisibility(View.GONE);
        timeoutLayout.startAnimation(scale);
    }

    /**
     * Public route into applyTimeout15s with the same arguments.
     */
    public void handleTimeout15s(AppCompatButton btn15s, AppCompatButton btn30s, AppCompatButton btn1m,
                                 AppCompatButton btn2m, AppCompatButton btn10m, AppCompatButton btn30m,
                                 Animation scale, View v) {
        applyTimeout15s(btn15s, btn30s, btn1m, btn2m, btn10m, btn30m, scale, v);
    }



    /**
     * Writes 2 minutes, highlights that button and closes the list through the shared animation.
     */
    private void applyTimeout2m(AppCompatButton btn15s, AppCompatButton btn30s, AppCompatButton btn1m,
                                AppCompatButton btn2m, AppCompatButton btn10m, AppCompatButton btn30m,
                                Animation scale, View v) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        highlightTimeoutButton(120000, btn15s, btn30s, btn1m, btn2m, btn10m, btn30m);
        timeoutLayout.startAnimation(scale);
    }

    /**
     * Writes 1 minute, highlights that button and closes the list through the shared animation.
     */
    private void applyTimeout1m(AppCompatButton btn15s, AppCompatButton btn30s, AppCompatButton btn1m,
                                AppCompatButton btn2m, AppCompatButton btn10m, AppCompatButton btn30m,
                                Animation scale, View v) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        highlightTimeoutButton(60000, btn15s, btn30s, btn1m, btn2m, btn10m, btn30m);
        timeoutLayout.startAnimation(scale);
    }

    /**
     * Writes 30 minutes, highlights that button and closes the list through the shared animation.
     */
    private void applyTimeout30m(AppCompatButton btn15s, AppCompatButton btn30s, AppCompatButton btn1m,
                                 AppCompatButton btn2m, AppCompatButton btn10m, AppCompatButton btn30m,
                                 Animation scale, View v) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
        highlightTimeoutButton(1800000, btn15s, btn30s, btn1m, btn2m, btn10m, btn30m);
        timeoutLayout.startAnimation(scale);
    }

    /**
     * Writes 10 minutes, highlights that button and closes the list through the shared animation.
     */
    private void applyTimeout10m(AppCompatButton btn15s, AppCompatButton btn30s, AppCompatButton btn1m,
                                 AppCompatButton btn2m, AppCompatButton btn10m, AppCompatButton btn30m,
                                 Animation scale, View v) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        highlightTimeoutButton(600000, btn15s, btn30s, btn1m, btn2m, btn10m, btn30m);
        timeoutLayout.startAnimation(scale);
    }

    /**
     * Writes 30 s, highlights that button and closes the list through the shared animation.
     */
    private void applyTimeout30s(AppCompatButton btn15s, AppCompatButton btn30s, AppCompatButton btn1m,
                                 AppCompatButton btn2m, AppCompatButton btn10m, AppCompatButton btn30m,
                                 Animation scale, View v) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        highlightTimeoutButton(30000, btn15s, btn30s, btn1m, btn2m, btn10m, btn30m);
        timeoutLayout.startAnimation(scale);
    }

    /**
     * Icon band from brightness as a truncated percent of 255. Progress 128 gives 50.19, so 50,
     * which falls in the third band [50, 70); values over 255 fall into the last band.
     */
    private void setBrightnessIcon(int progress, AppCompatImageView iv) {
        int value = (int) (progress / 255.0f * 100);
        if (value >= 0 && value < 25) {
            iv.setImageResource(2131230877);
        } else if (value >= 25 && value < 50) {
            iv.setImageResource(2131230880);
        } else if (value >= 50 && value < 70) {
            iv.setImageResource(2131230883);
        } else {
            iv.setImageResource(2131230886);
        }
    }

    /**
     * Icon band from the bar position as an integer percent of its maximum. With a stream maximum
     * of 15 the bar max is 150, so progress 70 gives 7000 / 150 = 46, in the [25, 50) band; only 0
     * gets the first icon.
     */
    private void setVolumeIcon(int progress, ImageView iv) {
        // The bar's maximum is the music stream's maximum times volumeScale.
        int value = progress * 100 / (((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeScale);
        if (value == 0) {
            iv.setImageResource(2131230914);
        } else if (value > 0 && value < 25) {
            iv.setImageResource(2131230979);
        } else if (value >= 25 && value < 50) {
            iv.setImageResource(2131230974);
        } else if (value >= 50 && value < 70) {
            iv.setImageResource(2131230976);
        } else {
            iv.setImageResource(2131230978);
        }
    }

    /**
     * Converts dp to px, truncating: 5 dp at density 2.625 is 13.125, so 13 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Fills screenWidth and screenHeight from the current window bounds on Android 11 and later,
     * and from the default display's metrics before that.
     */
    private void updateScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            screenWidth = metrics.getBounds().width();
            screenHeight = metrics.getBounds().height();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
    }


    /**
     * Links to the chosen media app. With a browser service component, any earlier browser is
     * disconnected and a new one connects, and the controller is attached once it reports
     * connected. Without one, the controller is attached at once from the app's session token.
     */
    private void connectMediaApp(final MediaAppDetails appDetails) {
        ComponentName mediaServiceComponentName = appDetails.componentName;
        if (mediaServiceComponentName != null) {
            if (mediaBrowser != null) {
                mediaBrowser.disconnect();
            }
            mediaBrowser = new MediaBrowserCompat(
                    this,
                    mediaServiceComponentName,
                    new MediaBrowserCompat.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            attachMediaController(appDetails);
                        }
                    },
                    null);
            mediaBrowser.connect();
        } else {
            attachMediaController(appDetails);
        }
    }

    /**
     * Uses the app's own session token, or else the connected browser's, so on the browser path
     * this must run after the connection. The two direct callback calls put the current state and
     * title on screen without waiting for the next change.
     */
    private void attachMediaController(final MediaAppDetails appDetails) {
        MediaSessionCompat.Token token = appDetails.sessionToken;
        if (token == null) {
            token = mediaBrowser.getSessionToken();
        }
        // The previous controller stops reporting to the callback before it is replaced.
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        mediaController = new MediaControllerCompat(this, token);
        mediaController.registerCallback(mediaCallback);
        mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mediaCallback.onMetadataChanged(mediaController.getMetadata());
    }

    /**
     * Adds the entry only when the value is neither null nor empty.
     */
    private void putIfNotEmpty(HashMap<String, String> map, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Index of the first app with that package name, or -1 when none matches or the list is empty.
     */
    private int indexOfPackage(String targetPackage, List<MediaAppDetails> mediaApps) {
        for (int i = 0; i <= mediaApps.size() - 1; i++) {
            if (mediaApps.get(i).packageName.equals(targetPackage)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Title of the current media item: "" with no controller, and null when there is no metadata
     * or its title is empty.
     */
    private String getMediaTitle() {
        if (mediaController == null) return "";
        PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        HashMap<String, String> titles = new HashMap<>();
        String playbackStateString = playbackStateName(playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE);
        titles.put("PlaybackSate", playbackStateString);
        MediaMetadataCompat metadata = mediaController.getMetadata();
        if (metadata != null) {
            putIfNotEmpty(
                    titles,
                    "MUSIC_TITLE_KEY",
                    metadata.getString("android.media.metadata.TITLE"));
        }
        if (playbackState != null && playbackState.getActions() != 0L) {
            putIfNotEmpty(titles, "ACTION_PREPARE_FROM_MEDIA_ID", "Supported");
            putIfNotEmpty(titles, "ACTION_PLAY_FROM_MEDIA_ID", "Supported");
            putIfNotEmpty(titles, "ACTION_PREPARE_FROM_URI", "Supported");
            putIfNotEmpty(titles, "ACTION_PLAY_FROM_URI", "Supported");
            putIfNotEmpty(titles, "ACTION_PREPARE", "Supported");
            putIfNotEmpty(titles, "ACTION_PLAY", "Supported");
        }
        return titles.get("MUSIC_TITLE_KEY");
    }
}
