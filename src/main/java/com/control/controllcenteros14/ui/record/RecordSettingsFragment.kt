/*
 * Shows and edits screen-recording settings kept in the private "APP_PREF_NAME" shared
 * preferences: video resolution, orientation, HD flag, video bit rate, encoder and frame rate,
 * plus audio on/off, sample rate, audio bit rate and source. When the view is created, each setup
 * method writes the stored value, or its default, into a value label and attaches a click listener
 * to its row. A click opens a RecordSetupDialog that lists the option strings and preselects the
 * stored value's index. The index the dialog passes back is written to preferences and then read
 * again to refresh the label, and the dialog is dismissed. All dialogs share the single picker
 * field, and prefs must be loaded before any setup method runs.
 */
package com.control.controllcenteros14.ui.record

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.control.center.quick.setting.icontrol.R
import com.control.controllcenteros14.MainActivity
import com.control.controllcenteros14.ui.record.dialog.RecordSetupDialog

class RecordSettingsFragment : Fragment() {
    /**
     * Options are held as strings for display. Numeric settings are stored as Int and matched back
     * with toString, so a stored value not spelled exactly like an entry gives index -1. The list
     * is mutable because onViewCreated may append the screen size.
     */
    private val resolutions = arrayListOf("480x360", "720x480", "1280x720", "1920x1080")
    private val videoBitRates = arrayListOf("800", "1200", "1600", "2000", "2500", "5000", "10000", "12000", "16000", "20000", "25000")
    private val frameRates = arrayListOf("15", "25", "30", "60", "90", "120")
    private val videoEncoders = arrayListOf("DEFAULT", "H264", "HEVC", "VP8")
    private val audioSources = arrayListOf("DEFAULT", "CAMCORDER", "MIC", "REMOTE_SUBMIX")
    private val audioBitRates = arrayListOf("80", "160", "240", "320", "400", "480")
    private val sampleRates = arrayListOf("8000", "11025", "12000", "16000", "22050", "24000", "32000", "44100", "48000")

    /**
     * Null until onViewCreated, and it stays null if the fragment has no context then. Every read
     * and write goes through ?., so reads then give null and writes do nothing.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Only savePreference sets this; the picker callbacks use a local editor instead.
     */
    private var prefsEditor: SharedPreferences.Editor? = null

    /**
     * Holds the most recent dialog, and each row click replaces it. It is assigned once apply {
     * showIfHidden() } returns, which is before any user pick, so a callback's
     * picker?.updateSelection and dismiss reach the dialog from the latest click.
     */
    private var picker: RecordSetupDialog? = null
    /**
     * Hides the system UI through the host when the host is a MainActivity, then inflates
     * fragment_record. onDestroyView undoes this with setupStatusBar.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as? MainActivity)?.hideSystemUi()
        return inflater.inflate(R.layout.fragment_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loaded before the setup calls below, since every one of them reads prefs.
        prefs = context?.getSharedPreferences("APP_PREF_NAME", Context.MODE_PRIVATE)

        // The device's own screen size is offered as an extra resolution, once, though the view
        // is made again each time the screen comes back
        val screenSize = "${resources.displayMetrics.heightPixels}x${resources.displayMetrics.widthPixels}"
        // Height comes first, so a 1080x2400 portrait display gives "2400x1080". When the value is
        // added it becomes resolutions.last(), which setupResolution uses as its lookup default.
        if (screenSize !in resolutions) resolutions.add(screenSize)

        // Must run before setupSettings. Setting isChecked here happens before the checked-change
        // listener exists, so loading the stored state does not write it back.
        setupAudioSwitch()
        setupSettings()
    }

    override fun onDestroyView() {
        (activity as? MainActivity)?.setupStatusBar()
        super.onDestroyView()
    }

    private fun setupAudioSwitch() {
        // Defaults to false, meaning audio is off and the audio section starts hidden.
        val isEnableAudio = prefs?.getBoolean(
            "PREF_IS_ENABLE_AUDIO",
            false
        ) ?: false
        requireView().findViewById<SwitchCompat>(R.id.sw_open_audio).apply {
            isChecked = isEnableAudio
        }
        requireView().findViewById<ConstraintLayout>(R.id.layout_setting_audio).apply {
            visibility = if (isEnableAudio) View.VISIBLE else View.GONE
        }
        // Tapping the tip text pops the fragment manager's back stack.
        requireView().findViewById<View>(R.id.audioTextTip).setOnClickListener {
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Stored as Int under PREF_AUDIO_BITRATE with default 480. For example, 480 is shown as "480"
     * and matches index 5 in audioBitRates.
     */
    private fun setupAudioBitRate() {
        requireView().findViewById<TextView>(R.id.tv_audio_bit_rate_value).text = prefs?.getInt(
            "PREF_AUDIO_BITRATE",
            480
        ).toString()
        requireView().findViewById<ConstraintLayout>(R.id.audioBitRateLayout).setOnClickListener {
            val selectedIndex = audioBitRates.indexOf(
                prefs?.getInt(
                    "PREF_AUDIO_BITRATE",
                    480
                ).toString()
            )
            // Half the screen height, for example 1200 on a display 2400 pixels tall.
            val dialogHeight = (0.5 * resources.displayMetrics.heightPixels).toInt()
            picker = RecordSetupDialog(
                requireContext(), "Bit Rate",
                audioBitRates, selectedIndex, dialogHeight
            ) {
                val editor = prefs?.edit()
                // The index from the dialog picks the string, which is parsed back to Int. Every
                // entry is numeric, so toInt succeeds.
                editor?.putInt(
                    "PREF_AUDIO_BITRATE",
                    audioBitRates[it].toInt()
                )
                editor?.apply()
                picker?.updateSelection(it)
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // this read already sees the new value.
                requireView().findViewById<TextView>(R.id.tv_audio_bit_rate_value).text = prefs?.getInt(
                    "PREF_AUDIO_BITRATE",
                    480
                ).toString()
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    /**
     * The source is stored as the entry string itself, with default "MIC" (index 2), and is shown
     * in the tv_audio_encoder_value label.
     */
    private fun setupAudioSource() {
        requireView().findViewById<TextView>(R.id.tv_audio_encoder_value).text = prefs?.getString(
            "PREF_AUDIO_SOURCE",
            "MIC"
        )
        requireView().findViewById<ConstraintLayout>(R.id.audioSourceLayout).setOnClickListener {
            val selectedIndex = audioSources.indexOf(
                prefs?.getString(
                    "PREF_AUDIO_SOURCE",
                    "MIC"
                )
            )
            // Uses a fixed height of 600 rather than a share of the screen, passed unchanged to
            // the dialog.
            picker = RecordSetupDialog(
                requireContext(), "Audio Resource",
                audioSources, selectedIndex, 600
            ) {
                val editor = prefs?.edit()
                editor?.putString(
                    "PREF_AUDIO_SOURCE",
                    audioSources[it]
                )
                editor?.apply()
                picker?.updateSelection(it)
                requireView().findViewById<TextView>(R.id.tv_audio_encoder_value).text = prefs?.getString(
                    "PREF_AUDIO_SOURCE",
                    "MIC"
                )
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    private fun setupSampleRate() {
        // The default 48000 matches the last entry of sampleRates, index 8.
        requireView().findViewById<TextView>(R.id.tv_sample_rate_value).text = prefs?.getInt(
            "PREF_AUDIO_SAMPLE_RATE",
            48000
        ).toString()
        requireView().findViewById<ConstraintLayout>(R.id.sampleRateLayout).setOnClickListener {
            val selectedIndex = sampleRates.indexOf(
                prefs?.getInt(
                    "PREF_AUDIO_SAMPLE_RATE",
                    48000
                ).toString()
            )
            // Seventy percent of the screen height, for example 1680 on a display 2400 pixels
            // tall.
            val dialogHeight = (0.7 * resources.displayMetrics.heightPixels).toInt()
            picker = RecordSetupDialog(
                requireContext(), "Sample Rate",
                sampleRates, selectedIndex, dialogHeight
            ) {
                val editor = prefs?.edit()
                editor?.putInt(
                    "PREF_AUDIO_SAMPLE_RATE",
                    sampleRates[it].toInt()
                )
                editor?.apply()
                picker?.updateSelection(it)
                requireView().findViewById<TextView>(R.id.tv_sample_rate_value).text = prefs?.getInt(
                    "PREF_AUDIO_SAMPLE_RATE",
                    48000
                ).toString()
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    private fun setupSettings() {
        // Toggling saves PREF_IS_ENABLE_AUDIO at once and shows or hides the audio section, the
        // same rule setupAudioSwitch applied at load.
        requireView().findViewById<SwitchCompat>(R.id.sw_open_audio).setOnCheckedChangeListener { _, isChecked ->
            savePreference("PREF_IS_ENABLE_AUDIO", isChecked)
            requireView().findViewById<ConstraintLayout>(R.id.layout_setting_audio).apply {
                visibility = if (isChecked) View.VISIBLE else View.GONE
            }
        }
        setupResolution()
        setupOrientation()
        setupHdQuality()
        setupVideoBitRate()
        setupVideoEncoder()
        setupFrameRate()

        // The audio rows are wired even while their section is hidden, so they work as soon as the
        // switch turns audio on.
        setupSampleRate()
        setupAudioBitRate()
        setupAudioSource()
    }

    private fun setupOrientation() {
        // Orientation is stored as 0 for portrait, and any other value is shown as landscape. The
        // stored number also serves as the dialog index.
        val type = prefs?.getInt("PREF_ORIENTATION", 0)
        requireView().findViewById<TextView>(R.id.tv_orientation_value).text = if (type != 0) {
            " LANDSCAPE"
        } else {
            "PORTRAIT"
        }
        requireView().findViewById<ConstraintLayout>(R.id.orientationLayout).setOnClickListener {
            // Used directly as the index into the two-entry list, so 0 selects Portrait and 1
            // selects Landscape.
            val selectedIndex = prefs?.getInt("PREF_ORIENTATION", 0) ?: 0
            picker = RecordSetupDialog(
                requireContext(), "Orientation",
                arrayListOf("Portrait", "Landscape"), selectedIndex, 600
            ) {
                val editor = prefs?.edit()
                // Any index other than 0 is stored as 1.
                editor?.putInt(
                    "PREF_ORIENTATION",
                    if (it == 0) 0 else 1
                )
                editor?.apply()
                val newType = prefs?.getInt("PREF_ORIENTATION", 0)
                requireView().findViewById<TextView>(R.id.tv_orientation_value).text = if (newType != 0) {
                    " LANDSCAPE"
                } else {
                    "PORTRAIT"
                }
                picker?.updateSelection(it)
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    private fun setupHdQuality() {
        // The label shows the Boolean as "true" or "false", with default true.
        requireView().findViewById<TextView>(R.id.tv_quantity_value).text = prefs?.getBoolean(
            "PREF_RECORD_HD_QUANTITY",
            true
        ).toString()
        requireView().findViewById<ConstraintLayout>(R.id.hdRecordLayout).setOnClickListener {
            // true maps to index 0 ("True") and false to index 1. The callback reverses this with
            // it == 0.
            val selectedIndex = if (prefs?.getBoolean(
                    "PREF_RECORD_HD_QUANTITY", true)
                    == true
            ) {
                0
            } else {
                1
            }
            picker = RecordSetupDialog(
                requireContext(), "Record HD",
                arrayListOf("True", "False"), selectedIndex, 600
            ) {
                val editor = prefs?.edit()
                editor?.putBoolean(
                    "PREF_RECORD_HD_QUANTITY",
                    it == 0
                )
                editor?.apply()
                picker?.updateSelection(it)
                requireView().findViewById<TextView>(R.id.tv_quantity_value).text = prefs?.getBoolean(
                    "PREF_RECORD_HD_QUANTITY",
                    true
                ).toString()
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    private fun setupResolution() {
        // The label falls back to "720x480" when nothing is stored.
        val resolution = prefs?.getString(
            "PREF_VIDEO_RESOLUTION",
            "720x480"
        )
        requireView().findViewById<TextView>(R.id.tv_resolution_value).text = resolution
        requireView().findViewById<ConstraintLayout>(R.id.resolutionLayout).setOnClickListener {
            // This lookup falls back to resolutions.last() rather than the label's default, so
            // with no stored value the dialog preselects the last entry.
            val selectedIndex = resolutions.indexOf(
                prefs?.getString(
                    "PREF_VIDEO_RESOLUTION",
                    resolutions.last()
                )
            )
            // Uses a fixed height of 800, passed unchanged to the dialog.
            picker = RecordSetupDialog(
                requireContext(), "Resolution",
                resolutions, selectedIndex, 800
            ) {
                val editor = prefs?.edit()
                editor?.putString(
                    "PREF_VIDEO_RESOLUTION",
                    resolutions[it]
                )
                editor?.apply()
                picker?.updateSelection(it)
                requireView().findViewById<TextView>(R.id.tv_resolution_value).text = prefs?.getString(
                    "PREF_VIDEO_RESOLUTION",
                    resolutions.last()
                )
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    private fun setupVideoBitRate() {
        // The default 10000 matches index 6 of videoBitRates.
        requireView().findViewById<TextView>(R.id.tv_bit_rate_value).text = prefs?.getInt(
            "PREF_VIDEO_BITRATE",
            10000
        ).toString()
        // Writes the stored video bit rate to the debug log under tag TAG1 each time the view is
        // set up.
        Log.d("TAG1", prefs?.getInt("PREF_VIDEO_BITRATE",
        10000).toString())
        requireView().findViewById<ConstraintLayout>(R.id.bitRateLayout).setOnClickListener {
            val selectedIndex =
                videoBitRates.indexOf(prefs?.getInt(
            "PREF_VIDEO_BITRATE",
            10000).toString())
            val dialogHeight = (0.7 * resources.displayMetrics.heightPixels).toInt()
            picker = RecordSetupDialog(
                requireContext(), "Video Bitrate",
                videoBitRates, selectedIndex, dialogHeight
            ) {
                val editor = prefs?.edit()
                editor?.putInt(
                    "PREF_VIDEO_BITRATE",
                    videoBitRates[it].toInt()
                )
                editor?.apply()
                picker?.updateSelection(it)
                requireView().findViewById<TextView>(R.id.tv_bit_rate_value).text = prefs?.getInt(
                    "PREF_VIDEO_BITRATE",
                    10000
                ).toString()
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    private fun setupVideoEncoder() {
        // The encoder is stored as the entry string, with default "DEFAULT" at index 0.
        requireView().findViewById<TextView>(R.id.tv_encode_value).text = prefs?.getString(
            "PREF_VIDEO_ENCODER",
            "DEFAULT"
        )
        requireView().findViewById<ConstraintLayout>(R.id.videoEncoderLayout).setOnClickListener {
            val selectedIndex =
                videoEncoders.indexOf(
                    prefs?.getString(
                    "PREF_VIDEO_ENCODER",
                    "DEFAULT"
                ))
            val dialogHeight = (0.5 * resources.displayMetrics.heightPixels).toInt()
            picker = RecordSetupDialog(
                requireContext(), "Video Encoder",
                videoEncoders, selectedIndex, dialogHeight
            ) {
                val editor = prefs?.edit()
                editor?.putString(
                    "PREF_VIDEO_ENCODER",
                    videoEncoders[it]
                )
                editor?.apply()
                picker?.updateSelection(it)
                requireView().findViewById<TextView>(R.id.tv_encode_value).text = prefs?.getString(
                    "PREF_VIDEO_ENCODER",
                    "DEFAULT"
                )
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    private fun setupFrameRate() {
        // The default 60 matches index 3 of frameRates.
        requireView().findViewById<TextView>(R.id.tv_frame_rate_value).text = prefs?.getInt(
            "PREF_VIDEO_FRAME_RATE",
            60
        ).toString()
        requireView().findViewById<ConstraintLayout>(R.id.frameRateLayout).setOnClickListener {
            val selectedIndex = frameRates.indexOf(prefs?.getInt(
            "PREF_VIDEO_FRAME_RATE",
            60).toString())
            // Half the screen height, the same share used by the encoder and audio bit rate
            // dialogs.
            val dialogHeight = (0.5 * resources.displayMetrics.heightPixels).toInt()
            picker = RecordSetupDialog(
                requireContext(), "Frame Rate (fps)",
                frameRates, selectedIndex, dialogHeight
            ) {
                val editor = prefs?.edit()
                editor?.putInt(
                    "PREF_VIDEO_FRAME_RATE",
                    frameRates[it].toInt()
                )
                editor?.apply()
                picker?.updateSelection(it)
                requireView().findViewById<TextView>(R.id.tv_frame_rate_value).text = prefs?.getInt(
                    "PREF_VIDEO_FRAME_RATE",
                    60
                ).toString()
                picker?.dismiss()
            }.apply {
                showIfHidden()
            }
        }
    }

    /**
     * Used by the audio switch listener. It keeps the editor in prefsEditor, applies the change at
     * once, and does nothing when prefs is null.
     */
    private fun savePreference(key: String, value: Boolean) {
        prefsEditor = prefs?.edit()
        prefsEditor?.putBoolean(key, value)
        prefsEditor?.apply()
    }
}
