/*
 * Settings screen for the floating widget's position, color with alpha, and size, all kept in the
 * APP_PREF_NAME preferences. Each control is first filled from the saved value. On every change,
 * it writes the preference and then, if overlay permission is granted on API 23 or later, starts
 * FloatWidgetService with an action naming the setting that changed. onViewCreated has to assign
 * sharedPreferences before calling the setup methods, because all of them read it.
 */
package com.control.controllcenteros14.ui.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import codes.side.andcolorpicker.alpha.HSLAlphaColorPickerSeekBar
import codes.side.andcolorpicker.hsl.HSLColorPickerSeekBar
import com.control.center.quick.setting.icontrol.R
import com.control.controllcenteros14.MainActivity
import com.control.controllcenteros14.service.FloatWidgetService

class WidgetSettingsFragment : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences

    private fun initColorPicker() {
        // If nothing is saved, the color comes from a color resource and the alpha defaults to
        // 255, which is fully opaque.
        val colorInt = sharedPreferences.getInt("PREF_FLOATING_COLOR", ContextCompat.getColor(requireContext(), R.color.applovin_sdk_xmarkColor))
        val alpha = sharedPreferences.getInt("PREF_FLOATING_ALPHA", 255)

        g.a.a.e.a<g.a.a.f.e_2>().apply {
            g.a.a.e.b.b(
                this,
                requireView().findViewById<HSLColorPickerSeekBar>(R.id.seek_bar_color),
                requireView().findViewById<HSLAlphaColorPickerSeekBar>(R.id.seek_bar_alpha)
            )
            j(object : HSLColorPickerSeekBar.b() {
                override fun f(picker: g.a.a.h.a.a<g.a.a.f.e_2>, color: g.a.a.f.e_2, value: Int) {
                    // Alpha is stored separately; the color itself is saved from its HSL parts
                    sharedPreferences.edit().putInt("PREF_FLOATING_ALPHA", color.q()).apply()
                    // ColorUtils.HSLToColor returns an opaque ARGB int, so the alpha survives only
                    // in PREF_FLOATING_ALPHA and is put back when the picker is loaded.
                    sharedPreferences.edit().putInt("PREF_FLOATING_COLOR", ColorUtils.HSLToColor(floatArrayOf(color.k(), color.p(), color.o()))).apply()

                    // Settings.canDrawOverlays exists only from API 23, so the version test must
                    // come first; without overlay permission the service is not started, and the
                    // new value simply waits in the preferences.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
                        requireContext().startService(Intent(requireContext(), FloatWidgetService::class.java).apply {
                            action = "PREF_ACTION_CHANGE_COLOR"
                        })
                    }
                }
            })

            // The saved alpha is merged into the saved color; for example, alpha 128 on 0xFF112233
            // gives 0x80112233.
            p(g.a.a.f.e_2().also { g.a.a.d.b.a(it, ColorUtils.setAlphaComponent(colorInt, alpha)) })
        }
    }

    private fun setupPositionRadio() {
        // Position codes: 1 top, 2 bottom, 3 right, 4 left
        requireView().findViewById<RadioGroup>(R.id.rg_position)
            .check(
                when (sharedPreferences.getInt("APP_PREF_POSITION_VIEW_SHOW_WIDGET", 3)) {
                    // Any value outside 1, 2 and 4 falls through to the right button, which
                    // matches the default of 3.
                    2 -> R.id.rb_bottom
                    4 -> R.id.rb_left
                    1 -> R.id.rb_top
                    else -> R.id.rb_right
                }
            )

        // The listener is attached after check(), so setting the initial button does not write the
        // preference back or start the service.
        requireView().findViewById<RadioGroup>(R.id.rg_position)
            .setOnCheckedChangeListener { _, position ->
                sharedPreferences.edit().putInt(
                    "APP_PREF_POSITION_VIEW_SHOW_WIDGET", when (position) {
                        R.id.rb_bottom -> {
                            2
                        }
                        R.id.rb_left -> {
                            4
                        }
                        R.id.rb_top -> {
                            1
                        }
                        else -> {
                            // Every other id maps to right (3), including -1, which the group
                            // reports when its check is cleared.
                            3
                        }
                    }
                ).apply()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
                    requireContext().startService(
                        Intent(
                            requireContext(),
                            FloatWidgetService::class.java
                        ).apply {
                            action = "PREF_ACTION_CHANGE_POSITION"
                        }
                    )
                }
            }
        // The back arrow is wired here, so it works only because onViewCreated calls this method.
        requireView().findViewById<View>(R.id.view_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
    }

    private fun setupSizeSeekBar() {
        // The saved length is 100 when nothing is stored, and the listener is attached only after
        // this assignment, so restoring the value does not trigger a write.
        requireView().findViewById<AppCompatSeekBar>(R.id.seekbar_size).progress =
            sharedPreferences.getInt(
                "APP_PREF_LENGTH_VIEW_SHOW_WIDGET", 100
            )
        requireView().findViewById<AppCompatSeekBar>(R.id.seekbar_size).setOnSeekBarChangeListener(object:
            SeekBar.OnSeekBarChangeListener {
            // Fires on every progress step whether or not the user moved the bar, so dragging can
            // start the service many times.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                sharedPreferences.edit().putInt(
                    "APP_PREF_LENGTH_VIEW_SHOW_WIDGET", when {
                        // The stored length is clamped to at least 100, while the bar keeps its
                        // own value; for example, progress 40 stores 100 and progress 250 stores
                        // 250.
                        progress < 100 -> 100
                        else -> progress
                    }
                ).apply()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
                    requireContext().startService(
                        Intent(requireContext(), FloatWidgetService::class.java).apply {
                            action = "PREF_ACTION_CHANGE_SIZE"
                        }
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the setup calls below, since each of them reads sharedPreferences
        // through the lateinit property.
        sharedPreferences = requireContext().getSharedPreferences("APP_PREF_NAME", Context.MODE_PRIVATE)

        setupPositionRadio()
        initColorPicker()
        setupSizeSeekBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hides the system UI in onCreate, before the view exists; onDestroy restores the status
        // bar only under the same MainActivity check.
        if (activity is MainActivity) {
            (activity as MainActivity).hideSystemUi()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        if (activity is MainActivity) {
            (activity as MainActivity).setupStatusBar()
        }
        super.onDestroy()
    }
}
