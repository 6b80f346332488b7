package app.generated.resources.layout.view.ids;

import com.control.center.quick.setting.icontrol.R;

/**
 * Ids of the views that CustomBrightnessExpandView and CustomSoundExpandView look up in
 * custom_brightness_expand and custom_sound_expand.
 */
public final class ViewIds {
    public static final int seekBarBrightnessExpand = R.id.seekBarBrightnessExpand;
    public static final int ivBrightness = R.id.ivBrightness;
    public static final int ivAutoExpand = R.id.ivAutoExpand;
    public static final int seekBarRington = R.id.seekBarRington;
    public static final int seekBarSystem = R.id.seekBarSystem;
    public static final int seekBarMusic = R.id.seekBarMusic;
    public static final int ivRingRon = R.id.ivRingRon;
    public static final int ivSystem = R.id.ivSystem;
    public static final int ivMusic = R.id.ivMusic;
}
