/*
 * Hosts the app's fragments in R.id.frm_container and routes intent actions to dialogs or screens.
 * onCreate sets the layout and a transparent status bar, shows HomeFragment and handles the launch
 * intent. It then opens the preferences and seeds their defaults on first run. onNewIntent sends
 * later intents through the same handleIntent switch. The three known actions open a record-saved
 * dialog, push MusicAppFragment, or ask for write-settings permission, and permissionRequested
 * keeps that last dialog to one at a time. Back pops fragments until only the first entry is left,
 * then finishes the activity.
 */
package com.control.controllcenteros14;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.fragment.ActivityFragmentKt;
import com.control.controllcenteros14.home.HomeFragment;
import com.control.controllcenteros14.ui.music.MusicAppFragment;

import kotlin.collections.SetsKt;

import java.util.Set;

public final class MainActivity extends AppCompatActivity {
    private SharedPreferences preferences;

    /**
     * True while the write-settings dialog is showing. It is set when the dialog opens and cleared
     * by Yes, No or cancel, so a repeated action does not stack a second dialog.
     */
    private boolean permissionRequested = false;

    // Handle intent
    private final void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Any other action does nothing.
                switch (action) {
                    case "PREF_ACTION_REQUIRE_END_RECORD":
                        showRecordSavedDialog();
                        return;
                    case "PREF_ACTION_CHOOSE_MUSIC_APP":
                        // Show fragment
                        showChooseMusicAppFragment();
                        return;
                    case "PREF_ACTION_REQUIRE_WRITE_SETTING":
                        // A repeat of this action while the dialog is up falls through to the
                        // return below without showing anything.
                        if (!permissionRequested) {
                            permissionRequested = true;
                            // Handle show dialog
                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("App require Change System Setting. Go to grand permission ?");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    permissionRequested = false;
                                    // Settings.System.canWrite and the manage-write-settings
                                    // screen exist only from API 23, so older devices get no
                                    // prompt after Yes.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestWriteSettings();
                                    }
                                }
                            });

                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    permissionRequested = false;
                                }
                            });
                            // Back or a tap outside clears the flag as well.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    permissionRequested = false;
                                }
                            });
                            builder.show();
                            return;
                        }
                        return;
                }
            }
        }
    }

    /**
     * Seeds recording defaults and the included-apps set on first run only. PREF_IS_INIT_APP is
     * written in the same batch, so later launches keep any values changed since.
     */
    private final void initPreferences() {
        // The two PREF_ names are pseudo packages that AppListAdapter draws with built-in icons;
        // the other two are real package names.
        Set<String> includedApps = SetsKt.setOf(new String[]{"PREF_FLASH_PACKAGE_NAME",
                "PREF_RECORD_PACKAGE_NAME", "com.google.android.deskclock",
                "com.google.android.apps.messaging"});

        // preferences is assigned in onCreate just before this call; while it is null, nothing is
        // seeded.
        if (preferences != null) {
            if (!preferences.getBoolean("PREF_IS_INIT_APP", false)) {
                SharedPreferences sharedPreferences = preferences;
                SharedPreferences.Editor editor = null;
                if (sharedPreferences != null) {
                    editor = preferences.edit();
                }
                if (editor != null) {
                    editor.putInt("PREF_VIDEO_FRAME_RATE", 60);
                    editor.putInt("PREF_VIDEO_BITRATE", 10000);
                    editor.putString("PREF_VIDEO_RESOLUTION", "720x480");
                    editor.putInt("PREF_AUDIO_BITRATE", 480);
                    editor.putInt("PREF_AUDIO_SAMPLE_RATE", 48000);
                    editor.putInt("PREF_ORIENTATION", 0);
                    editor.putBoolean("PREF_RECORD_HD_QUANTITY", true);
                    editor.putString("PREF_VIDEO_ENCODER", "DEFAULT");
                    editor.putString("PREF_AUDIO_SOURCE", "MIC");
                    editor.putBoolean("PREF_IS_INIT_APP", true);
                    editor.putStringSet("PREF_INCLUDE_APP", includedApps);
                    if (editor != null) {
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Mask 12 sets bits 4 and 8, so the fragment goes on the back stack under the tag
     * "MusicAppFragment".
     */
    private final void showChooseMusicAppFragment() {
        // Handle push fragment with back stack
        ActivityFragmentKt.replaceFragmentWithDefaults(this, R.id.frm_container, new MusicAppFragment(), false, null, 12, null);

    }

    private final void requestWriteSettings() {
        // Nothing happens if the app can already write system settings.
        if (!Settings.System.canWrite(this)) {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Opens the system permission screen scoped to this app's package.
            startActivityForResult(intent, 103);
        }
    }

    private final void showRecordSavedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Save record success. Do you want to open folder ?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Opens the internal video media collection in whatever app handles VIEW for that
                // URI. If no app does, startActivity throws ActivityNotFoundException before the
                // dismiss below runs.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("content://media/internal/video/media"));
                startActivity(intent);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // Cancel reuses the shared listener, which only dismisses.
        builder.setNegativeButton("Cancel", DismissListener.INSTANCE);

        builder.show();
    }

    public final void hideSystemUi() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Immersive, with the status and navigation bars hidden and the layout kept behind them,
        // as setupStatusBar's layout flags keep it.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public final void setupStatusBar() {
        // Transparent status bar with the layout drawn behind it
        Window window = getWindow();
        // setStatusBarColor takes effect only once the translucent flag is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both steps come first. Color 0 is fully
        // transparent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0);
        Window currentWindow = getWindow();
        View decorView = currentWindow.getDecorView();
        // These layout flags let content draw under the status bar while keeping the insets
        // stable.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // onCreate puts HomeFragment on the back stack as its first entry, so a count of 1 means
        // only home is showing. Popping that entry would leave the container empty, so the
        // activity finishes instead.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            this.getSupportFragmentManager().popBackStack();
        } else {
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupStatusBar();
        ActivityFragmentKt.replaceFragmentWithDefaults(this, R.id.frm_container, new HomeFragment(), false, null, 12, null);
        // handleIntent does not read preferences, so it can run before they are assigned. A
        // music-chooser launch commits after HomeFragment, so Back returns to home.
        handleIntent(this.getIntent());
        preferences = getSharedPreferences("APP_PREF_NAME", MODE_PRIVATE);

        initPreferences();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents delivered to the running activity take the same route. getIntent() is not
        // updated here, so it still returns the launch intent.
        handleIntent(intent);
        super.onNewIntent(intent);
    }
}
