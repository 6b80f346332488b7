/*
 * The home screen: it inflates fragment_home, wires tiles that either swap the content of
 * frm_container for another settings screen or call AppActions, and drives a switch that starts
 * and stops FloatWidgetService. The switch state is saved under APP_PREF_SHOW_FLOATING in the
 * private APP_PREF_NAME preferences, which onViewCreated loads before setupUi so the switch
 * listener can read and write them. Turning the switch on checks overlay permission on API 23 and
 * later; without it, a dialog sends the user to the system screen with request code 102, and
 * onActivityResult either starts the service or turns the switch back off. All views are reached
 * through findCachedView, whose map onDestroyView empties.
 */
package com.control.controllcenteros14.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.actions.app.AppActions;
import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.fragment.FragmentFragmentKt;
import com.control.controllcenteros14.background.BackgroundFragment;
import com.control.controllcenteros14.control_app.AppItemFragment;
import com.control.controllcenteros14.ui.music.MusicAppFragment;
import com.control.controllcenteros14.ui.settings.WidgetSettingsFragment;
import com.control.controllcenteros14.ui.vibration.VibrationFragment;
import com.control.controllcenteros14.service.FloatWidgetService;
import com.control.controllcenteros14.ui.record.RecordSettingsFragment;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;

public final class HomeFragment extends Fragment {

    /**
     * Maps a view id (boxed Integer) to the View found for it in the current view hierarchy;
     * created lazily by findCachedView.
     */
    private HashMap viewCache;

    /**
     * Assigned in onViewCreated; every listener and onActivityResult read it, so none of them may
     * run before that assignment.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Replaces the content of frm_container with the widget settings screen; three different
     * layouts call this.
     */
    private final void openDetailFragment() {
        FragmentFragmentKt.replaceFragmentWithDefaults(this, R.id.frm_container, new WidgetSettingsFragment(), false, null, 12, null);
    }

    private final void setupUi() {
        setupSwitchAndClicks();
    }

    /**
     * Restores the switch from preferences before attaching the listener, so the restore does not
     * start or stop the service.
     */
    private final void setupSwitchAndClicks() {
        SwitchCompat switchCompat = (SwitchCompat) findCachedView(R.id.swOnOff);
        switchCompat.setChecked(this.sharedPreferences.getBoolean("APP_PREF_SHOW_FLOATING", false));
        ((SwitchCompat) findCachedView(R.id.swOnOff)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Checking the switch either asks for overlay permission or starts the service;
                // unchecking stores false and stops it.
                if (isChecked) {
                    // Below API 23 there is no overlay check, so the service starts straight away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(HomeFragment.this.getContext())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeFragment.this.requireContext());
                        builder.setMessage("You should grand Overlay permission to use this function. Go to grand permission ?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Context context;
                                // Opens the system overlay permission page for this app's package;
                                // the result comes back to onActivityResult with code 102.
                                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                        Uri.parse(new StringBuilder().append("package:")
                                        .append((context = HomeFragment.this.getContext()) != null ? context.getPackageName() : null)
                                        .toString()));
                                HomeFragment.this.startActivityForResult(intent, 102);
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Unchecking here fires the switch listener's off branch, which
                                // stores false and stops the service.
                                SwitchCompat onOffSwitch = (SwitchCompat) HomeFragment.this.findCachedView(R.id.swOnOff);
                                onOffSwitch.setChecked(false);
                                dialog.dismiss();
                            }
                        });
                        // Back or a tap outside the dialog leaves the widget off, as No does.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                ((SwitchCompat) HomeFragment.this.findCachedView(R.id.swOnOff)).setChecked(false);
                            }
                        });
                        builder.show();
                    } else {
                        // The flag is written before the service starts, so it stays true even
                        // when getActivity() is null and no service is started.
                        sharedPreferences.edit().putBoolean("APP_PREF_SHOW_FLOATING", true).apply();
                        Intent intent = new Intent(HomeFragment.this.getContext(), FloatWidgetService.class);
                        Activity activity = HomeFragment.this.getActivity();
                        if (activity != null) {
                            activity.startService(intent);
                        }
                    }
                } else {
                    // Runs on every change to off, including the resets from the dialog and from
                    // onActivityResult.
                    sharedPreferences.edit().putBoolean("APP_PREF_SHOW_FLOATING", false).apply();
                    Activity activity = HomeFragment.this.getActivity();
                    if (activity != null) {
                        activity.stopService(new Intent(HomeFragment.this.getContext(), FloatWidgetService.class));
                    }
                }
            }
        });
        ((ConstraintLayout) findCachedView(R.id.settingsOptionLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                openDetailFragment();
            }
        });
        ((ConstraintLayout) findCachedView(R.id.settingsLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                openDetailFragment();
            }
        });
        ((ConstraintLayout) findCachedView(R.id.settingsEntryLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                openDetailFragment();
            }
        });
    }

    /**
     * Empties the map but keeps the map object, so later lookups refill it.
     */
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Looks a view up by id once and keeps it until the view is destroyed
    public View findCachedView(int id) {
        // The cache is created on the first lookup, not in a constructor.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        HashMap hashMap = this.viewCache;
        View view = (View) hashMap.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        // Before onCreateView or after the view is destroyed there is no root, so null is returned
        // and nothing is cached.
        View rootView = getView();
        if (rootView == null) {
            return null;
        }
        View foundView = rootView.findViewById(id);
        // A null result is stored as well, but because get then returns null, the lookup is
        // retried on the next call.
        hashMap.put(Integer.valueOf(id), foundView);
        return foundView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        ReviewManagerFactory.create(requireContext());
        // Must run before setupUi, since setupSwitchAndClicks reads sharedPreferences right away.
        SharedPreferences preferences = requireContext().getSharedPreferences("APP_PREF_NAME", Context.MODE_PRIVATE);
        this.sharedPreferences = preferences;
        setupUi();
        ((ConstraintLayout) findCachedView(R.id.recordLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentFragmentKt.replaceFragmentWithDefaults(HomeFragment.this, R.id.frm_container,
                        new RecordSettingsFragment(), false, null, 12, null);
            }
        });
        ((ConstraintLayout) findCachedView(R.id.musicLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentFragmentKt.replaceFragmentWithDefaults(HomeFragment.this, R.id.frm_container,
                        new MusicAppFragment(), false, null, 12, null);
            }
        });
        ((ConstraintLayout) findCachedView(R.id.controlAppLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentFragmentKt.replaceFragmentWithDefaults(HomeFragment.this, R.id.frm_container,
                        new AppItemFragment(), false, null, 12, null);
            }
        });
        ((ConstraintLayout) findCachedView(R.id.vibrationLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentFragmentKt.replaceFragmentWithDefaults(HomeFragment.this, R.id.frm_container,
                        new VibrationFragment(), false, null, 12, null);
            }
        });
        ((ConstraintLayout) findCachedView(R.id.backgroundLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentFragmentKt.replaceFragmentWithDefaults(HomeFragment.this, R.id.frm_container,
                        new BackgroundFragment(), false, null, 12, null);
            }
        });
        ((AppCompatImageView) findCachedView(R.id.rateButtonIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppActions.rateApp(HomeFragment.this.requireContext());
            }
        });
        ((AppCompatImageView) findCachedView(R.id.rateIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppActions.rateApp(HomeFragment.this.requireContext());
            }
        });
        ((ConstraintLayout) findCachedView(R.id.rateLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppActions.rateApp(HomeFragment.this.requireContext());
            }
        });
        ((AppCompatImageView) findCachedView(R.id.shareIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppActions.shareApp(HomeFragment.this.requireContext());
            }
        });
        ((ConstraintLayout) findCachedView(R.id.shareLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppActions.shareApp(HomeFragment.this.requireContext());
            }
        });
        ((ConstraintLayout) findCachedView(R.id.moreAppsLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppActions.openMoreApps(HomeFragment.this.requireContext());
            }
        });
        ((AppCompatImageView) findCachedView(R.id.moreAppsIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppActions.openMoreApps(HomeFragment.this.requireContext());
            }
        });
    }

    /**
     * Handles only request code 102; on API 23 and later with the grant in place, it saves true
     * and starts the service, as the switch's direct path does.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 102: returning from the overlay permission screen
        if (requestCode == 102 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getContext())) {
            this.sharedPreferences.edit().putBoolean("APP_PREF_SHOW_FLOATING", true).apply();
            Intent serviceIntent = new Intent(getContext(), FloatWidgetService.class);
            Activity activity = getActivity();
            if (activity != null) {
                activity.startService(serviceIntent);
            }
        } else if (requestCode == 102) {
            // Back without the grant: the switch turns off again, which stores false.
            ((SwitchCompat) findCachedView(R.id.swOnOff)).setChecked(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without clearing, a recreated view would get views from the old hierarchy out of the
        // cache.
        clearViewCache();
    }
}
