package com.control.controllcenteros14.ui.vibration

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.control.center.quick.setting.icontrol.R
import com.control.controllcenteros14.MainActivity

class VibrationFragment : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vibration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        sharedPreferences = requireContext().getSharedPreferences(
            "APP_PREF_NAME", Context.MODE_PRIVATE)
        // The default true matches FloatWidgetService, which vibrates on a touch of the handle
        // when nothing is stored.
        requireView().findViewById<SwitchCompat>(R.id.sw_vibrate).apply {
            isChecked = sharedPreferences.getBoolean("APP_PREF_VIBRATE", true)
            // Each change is written at once, so the preference always matches the switch.
            setOnCheckedChangeListener { _, checked ->
                sharedPreferences.edit().putBoolean("APP_PREF_VIBRATE", checked).apply()
            }
        }

        requireView().findViewById<View>(R.id.backButton).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The system UI is hidden only when the host is MainActivity, and onDestroy sets the
        // status bar up again.
        if (activity is MainActivity) {
            (activity as MainActivity).hideSystemUi()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        if (activity is MainActivity) {
            (activity as MainActivity).setupStatusBar()
        }
        super.onDestroy()
    }
}
