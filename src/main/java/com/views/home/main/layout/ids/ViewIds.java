package com.views.home.main.layout.ids;

import com.control.center.quick.setting.icontrol.R;

/**
 * Ids of the views in fragment_home that HomeFragment looks up.
 */
public final class ViewIds {
    public static final int swOnOff = R.id.swOnOff;
    public static final int settingsOptionLayout = R.id.settingsOptionLayout;
    public static final int settingsLayout = R.id.settingsLayout;
    public static final int settingsEntryLayout = R.id.settingsEntryLayout;
    public static final int recordLayout = R.id.recordLayout;
    public static final int musicLayout = R.id.musicLayout;
    public static final int controlAppLayout = R.id.controlAppLayout;
    public static final int vibrationLayout = R.id.vibrationLayout;
    public static final int backgroundLayout = R.id.backgroundLayout;
    public static final int rateLayout = R.id.rateLayout;
    public static final int shareLayout = R.id.shareLayout;
    public static final int moreAppsLayout = R.id.moreAppsLayout;
    public static final int rateButtonIcon = R.id.rateButtonIcon;
    public static final int rateIcon = R.id.rateIcon;
    public static final int shareIcon = R.id.shareIcon;
    public static final int moreAppsIcon = R.id.moreAppsIcon;
}
