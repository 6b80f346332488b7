/*
 * Expanded brightness panel with a vertical slider and an auto-mode button, kept in step with the
 * system screen_brightness and screen_brightness_mode settings. On construction it inflates its
 * layout, reads both settings to seed the slider, icon and button, and installs listeners that
 * write the settings back when the user drags the slider or taps the button. Writes happen only
 * when the app holds the grant to write system settings; before Android M the check is skipped.
 * The brightnessMode field mirrors the system mode and decides which way a tap toggles. Outside
 * code can push a level in through setBrightness, and child views are looked up once and kept in a
 * map.
 */
package com.control.controllcenteros14.utils.custom_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.control.center.quick.setting.icontrol.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public final class CustomBrightnessExpandView extends LinearLayout {
    private int brightnessMode;
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Throws when screen_brightness_mode has never been set, because the mode is read without a
     * default.
     */
    public CustomBrightnessExpandView(Context context, AttributeSet attributeSet) throws Settings.SettingNotFoundException {
        super(context, attributeSet);
        // Must run before setupListeners, because every child lookup there depends on the inflated
        // layout.
        inflate(getContext(), R.layout.custom_brightness_expand, this);
        setupListeners();
        CustomSeekBarVerticalView customSeekBarVerticalView = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarBrightnessExpand);
        customSeekBarVerticalView.setPadding(0, 0, 0, 0);
    }

    // Picks the brightness icon from the level as a percentage of the 0..255 range.
    private final void setIconForLevel(int level) {
        // Scales the level to a percentage and truncates it, e.g. 128 gives 128/255*100 = 50.19,
        // so 50, and 255 gives 100.
        int brightness = (int) ((((float) level) / ((float) 255)) * ((float) 100));
        // The ranges share their edges, and the earlier branch wins: 25 picks icon 1, 50 picks
        // icon 2 and 70 picks icon 3. Anything above 70, including levels above 255, picks icon 4.
        if (-1 <= brightness && 25 >= brightness) {
            ((AppCompatImageView) findCachedView(R.id.ivBrightness)).setImageResource(R.drawable.ic_brightness1);
        } else if (25 <= brightness && 50 >= brightness) {
            ((AppCompatImageView) findCachedView(R.id.ivBrightness)).setImageResource(R.drawable.ic_brightness2);
        } else if (50 <= brightness && 70 >= brightness) {
            ((AppCompatImageView) findCachedView(R.id.ivBrightness)).setImageResource(R.drawable.ic_brightness3);
        } else {
            ((AppCompatImageView) findCachedView(R.id.ivBrightness)).setImageResource(R.drawable.ic_brightness4);
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private final void setupListeners() throws Settings.SettingNotFoundException {
        Context context = getContext();
        // Falls back to 0 when the setting is missing, so the slider starts at its minimum.
        int brightness = Settings.System.getInt(context.getContentResolver(), "screen_brightness", 0);
        CustomSeekBarVerticalView customSeekBarVerticalView = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarBrightnessExpand);
        customSeekBarVerticalView.setProgress(brightness);
        setIconForLevel(brightness);
        ((CustomSeekBarVerticalView) findCachedView(R.id.seekBarBrightnessExpand)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(CustomBrightnessExpandView.this.getContext()) : true) {
                    Context context = CustomBrightnessExpandView.this.getContext();
                    // Switches the system to manual mode (0) before writing the level. Neither the
                    // brightnessMode field nor the auto button is updated here.
                    Settings.System.putInt(context.getContentResolver(), "screen_brightness_mode", 0);
                    Context context1 = CustomBrightnessExpandView.this.getContext();
                    Settings.System.putInt(context1.getContentResolver(), "screen_brightness", progress);
                    setIconForLevel(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        Context context2 = getContext();
        // Unlike the brightness read above, this read has no default and throws
        // SettingNotFoundException out of the constructor.
        this.brightnessMode = Settings.System.getInt(context2.getContentResolver(), "screen_brightness_mode");
        // Manual mode (0) dims the auto button to 0.3 and enables the slider. Any other value
        // shows the button fully opaque and locks the slider. Both branches set the same
        // background.
        if (this.brightnessMode == 0) {
            CircleImageView circleImageView = (CircleImageView) findCachedView(R.id.ivAutoExpand);
            circleImageView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_switch_light_control));
            CircleImageView circleImageView2 = (CircleImageView) findCachedView(R.id.ivAutoExpand);
            circleImageView2.setAlpha(0.3f);
            CustomSeekBarVerticalView customSeekBarVerticalView2 = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarBrightnessExpand);
            customSeekBarVerticalView2.setEnabled(true);
        } else {
            CircleImageView circleImageView3 = (CircleImageView) findCachedView(R.id.ivAutoExpand);
            circleImageView3.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_switch_light_control));
            CircleImageView circleImageView4 = (CircleImageView) findCachedView(R.id.ivAutoExpand);
            circleImageView4.setAlpha(1.0f);
            CustomSeekBarVerticalView customSeekBarVerticalView3 = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarBrightnessExpand);
            customSeekBarVerticalView3.setEnabled(false);
        }
        ((CircleImageView) findCachedView(R.id.ivAutoExpand)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // A null event counts as no action and falls through to return false.
                Integer action = event != null ? event.getAction() : null;
                // Consuming DOWN is required for this view to receive the matching UP that
                // performs the toggle.
                if (action != null && action == MotionEvent.ACTION_DOWN) {
                    Animation animation = AnimationUtils.loadAnimation(CustomBrightnessExpandView.this.getContext(), R.anim.scale_out);
                    ((CircleImageView) findCachedView(R.id.ivAutoExpand)).startAnimation(animation);
                    return true;
                }
                // MOVE, CANCEL and any other action return false without toggling, so a cancelled
                // press never plays scale_in or changes the mode.
                if (action == null || action != MotionEvent.ACTION_UP) {
                    return false;
                }
                Animation animation = AnimationUtils.loadAnimation(CustomBrightnessExpandView.this.getContext(), R.anim.scale_in);
                ((CircleImageView) findCachedView(R.id.ivAutoExpand)).startAnimation(animation);
                // As on the slider, without the grant to write system settings nothing changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(CustomBrightnessExpandView.this.getContext())) {
                    return true;
                }
                // Toggle between manual (0) and automatic (1) brightness mode.
                if (getBrightnessMode() == 0) {
                    // The field is updated first, so the next tap toggles back the other way.
                    setBrightnessMode(1);
                    Settings.System.putInt(CustomBrightnessExpandView.this.getContext().getContentResolver(), "screen_brightness_mode", 1);
                    CircleImageView circleImageView = (CircleImageView) findCachedView(R.id.ivAutoExpand);
                    circleImageView.setAlpha(1.0f);
                    CustomSeekBarVerticalView seekBarView = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarBrightnessExpand);
                    // The slider is locked while the system controls brightness.
                    seekBarView.setEnabled(false);
                    CircleImageView circleImageView2 = (CircleImageView) findCachedView(R.id.ivAutoExpand);
                    circleImageView2.setBackground(ContextCompat.getDrawable(CustomBrightnessExpandView.this.getContext(), R.drawable.bg_switch_light_control));
                } else {
                    setBrightnessMode(0);
                    CustomSeekBarVerticalView seekBarView = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarBrightnessExpand);
                    // Returning to manual mode unlocks the slider again.
                    seekBarView.setEnabled(true);
                    Settings.System.putInt(CustomBrightnessExpandView.this.getContext().getContentResolver(), "screen_brightness_mode", 0);
                    CircleImageView circleImageView = (CircleImageView) findCachedView(R.id.ivAutoExpand);
                    circleImageView.setBackground(ContextCompat.getDrawable(CustomBrightnessExpandView.this.getContext(), R.drawable.bg_switch_light_control));
                    CircleImageView circleImageView2 = (CircleImageView) findCachedView(R.id.ivAutoExpand);
                    circleImageView2.setAlpha(0.3f);
                }
                return true;
            }
        });
    }

    /**
     * Returns the cached view for the id, or finds it and stores it. A missing id stores null, and
     * since a null hit is treated as a miss, every later call for that id repeats findViewById.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        View found = findViewById(id);
        this.viewCache.put(id, found);
        return found;
    }

    public final int getBrightnessMode() {
        return this.brightnessMode;
    }

    /**
     * Updates the slider and icon. When the value changes, the slider's listener also writes it to
     * the system if the grant is held.
     */
    public final void setBrightness(int level) {
        CustomSeekBarVerticalView customSeekBarVerticalView = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarBrightnessExpand);
        customSeekBarVerticalView.setProgress(level);
        setIconForLevel(level);
    }

    /**
     * Changes only the field. The system setting, button and slider are left as they are.
     */
    public final void setBrightnessMode(int i) {
        this.brightnessMode = i;
    }
}
