/*
 * Lets the user pick a default or a transparent background, stored as an int under
 * APP_PREF_BACKGROUND in the APP_PREF_NAME preferences. Once the view exists, the radio group is
 * set from the stored value, and each later change is written back straight away. While the
 * fragment sits in MainActivity, system UI is hidden on create and the status bar is set up again
 * on destroy.
 */
package com.control.controllcenteros14.background

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.control.center.quick.setting.icontrol.R
import com.control.controllcenteros14.MainActivity

class BackgroundFragment : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_back_ground, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        sharedPreferences = requireContext().getSharedPreferences(
            "APP_PREF_NAME", Context.MODE_PRIVATE)
        // Only 1 means transparent. A 0, which is also the default when nothing is stored, or any
        // other number checks the default button.
        val background = sharedPreferences.getInt(
            "APP_PREF_BACKGROUND", 0)
        requireView().findViewById<RadioGroup>(R.id.radioGroup).apply {
            check(when(background) {
                1 -> R.id.rb_transparent
                else -> R.id.rb_default
            })
            // The listener is attached after check, so the initial selection writes nothing. Any
            // button other than rb_transparent stores 0.
            setOnCheckedChangeListener { _, buttonId ->
                sharedPreferences.edit().apply {
                    putInt("APP_PREF_BACKGROUND", when(buttonId) {
                        R.id.rb_transparent -> 1
                        else -> 0
                    })
                }.apply()
            }
        }

        // Back pops this fragment off the parent's back stack and leaves the activity running.
        requireView().findViewById<View>(R.id.backButton).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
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

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
