/*
 * Expanded volume panel with three vertical sliders, for the ring, system and music streams, each
 * paired with an icon. bindVolumeSlider wires each pair: it sizes the slider at ten steps per
 * volume unit, seeds it from AudioManager and installs a listener that writes the volume back and
 * refreshes the icon. Writes require the grant to write system settings, which is not checked
 * before Android M. syncMusicBar rebinds the music slider so it picks up the current volume again.
 * Child views come through findCachedView, which keeps them in a map keyed by id.
 */
package com.control.controllcenteros14.utils.custom_view;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.control.center.quick.setting.icontrol.R;

import java.util.HashMap;

public final class CustomSoundExpandView extends LinearLayout {
    private HashMap<Integer, View> viewCache;

    public CustomSoundExpandView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(getContext(), R.layout.custom_sound_expand, this);
        // Must follow inflate, because binding looks up the child sliders and icons.
        setupSeekBars();
        CustomSeekBarVerticalView customSeekBarVerticalView = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarMusic);
        customSeekBarVerticalView.setPadding(0, 0, 0, 0);
        CustomSeekBarVerticalView customSeekBarVerticalView2 = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarRington);
        customSeekBarVerticalView2.setPadding(0, 0, 0, 0);
        CustomSeekBarVerticalView customSeekBarVerticalView3 = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarSystem);
        customSeekBarVerticalView3.setPadding(0, 0, 0, 0);
    }

    // The level is scaled against the slider's own stream's maximum volume (15 when no audio
    // service).
    private final void setIconForLevel(int level, ImageView image, int streamType) {
        int volume;
        // Since progress is volume times 10, the level divided by the maximum and then multiplied
        // by 10 gives volume as a percentage of the maximum.
        int i = 10;
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            volume = audioManager.getStreamMaxVolume(streamType);
        } else {
            volume = 15;
        }
        // Example: volume 7 of a maximum of 15 gives a progress of 70, so 70/15*10 = 46.67,
        // truncated to 46, which falls in the second range. A full volume gives 100 and falls
        // through to the last branch.
        int volume2 = (int) ((((float) level) / volume) * i);
        // Zero is tested first so it shows the mute icon instead of falling into the 0..25 range.
        // Shared edges go to the earlier branch.
        if (volume2 == 0) {
            image.setImageResource(R.drawable.ic_mute_0);
        } else if (0 <= volume2 && 25 >= volume2) {
            image.setImageResource(2131230979);
        } else if (25 <= volume2 && 50 >= volume2) {
            image.setImageResource(2131230974);
        } else if (50 <= volume2 && 70 >= volume2) {
            image.setImageResource(2131230976);
        } else {
            image.setImageResource(2131230978);
        }
    }

    /**
     * Binds each slider with its own icon and stream type.
     */
    private final void setupSeekBars() {
        CustomSeekBarVerticalView customSeekBarVerticalView = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarRington);
        AppCompatImageView appCompatImageView = (AppCompatImageView) findCachedView(R.id.ivRingRon);
        bindVolumeSlider(AudioManager.STREAM_RING, customSeekBarVerticalView, appCompatImageView);
        CustomSeekBarVerticalView customSeekBarVerticalView2 = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarSystem);
        AppCompatImageView appCompatImageView2 = (AppCompatImageView) findCachedView(R.id.ivSystem);
        bindVolumeSlider(AudioManager.STREAM_SYSTEM, customSeekBarVerticalView2, appCompatImageView2);
        CustomSeekBarVerticalView customSeekBarVerticalView3 = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarMusic);
        AppCompatImageView appCompatImageView3 = (AppCompatImageView) findCachedView(R.id.ivMusic);
        bindVolumeSlider(AudioManager.STREAM_MUSIC, customSeekBarVerticalView3, appCompatImageView3);
    }

    // Seek bar values are the stream volume times 10.
    private final void bindVolumeSlider(final int streamType, SeekBar seekBar, final ImageView imageView) {
        final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The fallback of 150 matches the maximum of 15 that setIconForLevel assumes when there is
        // no audio service.
        seekBar.setMax(audioManager != null ? audioManager.getStreamMaxVolume(streamType) * 10 : 150);
        seekBar.setProgress(audioManager != null ? audioManager.getStreamVolume(streamType) * 10 : 0);
        setIconForLevel(seekBar.getProgress(), imageView, streamType);
        // Setting the listener replaces any earlier one, so rebinding through syncMusicBar does
        // not stack listeners.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                boolean canWrite;
                boolean playSound = false;
                // Without the grant, dragging moves the slider but neither the volume nor the icon
                // changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canWrite = Settings.System.canWrite(CustomSoundExpandView.this.getContext());
                } else {
                    canWrite = true;
                }
                if (canWrite) {
                    if (audioManager != null) {
                        // Only non-music streams play a sound on change. Music changes are
                        // silent.
                        if (streamType != AudioManager.STREAM_MUSIC) {
                            playSound = true;
                        }
                        // Integer division maps progress back to volume, e.g. 47 gives 4. Ring and
                        // system changes pass FLAG_PLAY_SOUND as audible feedback.
                        audioManager.setStreamVolume(streamType, progress / 10, playSound ? AudioManager.FLAG_PLAY_SOUND : 0);
                    }
                    // Runs even when there is no audio service, so the icon still follows the
                    // slider.
                    setIconForLevel(progress, imageView, streamType);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Same lookup as the brightness panel: a null result is stored but treated as a miss, so
     * missing ids are searched again on every call.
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

    /**
     * Re-reads the music stream's maximum and current volume, then resets the slider range,
     * position and icon.
     */
    public final void syncMusicBar() {
        CustomSeekBarVerticalView customSeekBarVerticalView = (CustomSeekBarVerticalView) findCachedView(R.id.seekBarMusic);
        AppCompatImageView appCompatImageView = (AppCompatImageView) findCachedView(R.id.ivMusic);
        bindVolumeSlider(AudioManager.STREAM_MUSIC, customSeekBarVerticalView, appCompatImageView);
    }
}
