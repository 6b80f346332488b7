/*
 * Lets the user choose which installed media app counts as the main music app, saving its package
 * name under PREF_MUSIC_APP_DETAIL in the APP_PREF_NAME preferences. When the view is created, it
 * loads the media app list, finds the saved package's position and gives the list, that position
 * and a click callback to MusicAppAdapter. The callback stores the tapped package and moves the
 * adapter's selection. Every resume checks notification listener access and, if it is off, shows a
 * blocking dialog that either opens the system settings or leaves the screen.
 */
package com.control.controllcenteros14.ui.music

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.control.center.quick.setting.icontrol.R
import com.control.controllcenteros14.MainActivity
import com.control.controllcenteros14.data.model.MediaAppDetails
import com.control.controllcenteros14.service.NotificationListener
import com.control.controllcenteros14.music.adapter.MusicAppAdapter
import com.control.controllcenteros14.media.MediaAppLister

class MusicAppFragment : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var adapter: MusicAppAdapter

    private fun showNotificationAccessDialog() {
        val enabled = NotificationListener.isNotificationAccessEnabled(requireContext())
        if (!enabled) {
            val alertDialog = AlertDialog.Builder(requireContext())
            alertDialog.setMessage("You should grand permission to access NOTIFICATION LISTENER SETTINGS to use this function. Go to grand permission ?")
            alertDialog.setPositiveButton("Yes") { _, _ ->
                startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            }
            alertDialog.setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
                parentFragmentManager.popBackStack()
            }
            // Not cancelable, so back or an outside tap cannot close it; the user must either open
            // the settings or leave the screen.
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the settings screen repeats the check, and the
        // dialog appears only while access is still off.
        showNotificationAccessDialog()
    }

    /**
     * Linear scan that returns the first matching index, or -1 when nothing is saved or the app is
     * no longer listed; for example, apps [a, b, c] and "b" give 1.
     */
    private fun indexOfSelectedApp(apps: ArrayList<MediaAppDetails>, packageName: String): Int {
        for (i in apps.indices) {
            if (apps[i].packageName == packageName) {
                return i
            }
        }
        return -1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPreferences = requireContext().getSharedPreferences("APP_PREF_NAME", Context.MODE_PRIVATE)

        val mediaApps = MediaAppLister(requireContext()).loadMediaApps() as ArrayList<MediaAppDetails>
        // An empty default means that on first launch no package matches and the index becomes -1.
        val mainMusicApp = sharedPreferences.getString("PREF_MUSIC_APP_DETAIL", "") ?: ""
        val indexSelectedApp = indexOfSelectedApp(mediaApps, mainMusicApp)
        // The lambda reads adapter only when a click happens, which is after it is assigned below.
        val onItemClick: (app: MediaAppDetails, position: Int) -> Unit = { app, pos ->
            val editor = sharedPreferences.edit()
            editor.putString("PREF_MUSIC_APP_DETAIL", app.packageName)
            editor.apply()
            adapter.setSelectedPosition(pos)
        }
        adapter = MusicAppAdapter(mediaApps, indexSelectedApp, onItemClick)

        requireView().findViewById<RecyclerView>(R.id.rv_app_music).adapter = adapter
        requireView().findViewById<View>(R.id.view_back).setOnClickListener {
            fragmentManager?.popBackStack()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The full-screen change happens only when the host is MainActivity, and onDestroy undoes
        // it under the same check.
        if (activity is MainActivity) {
            (activity as MainActivity).hideSystemUi()
        }
        return inflater.inflate(R.layout.fragment_app_music, container, false)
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
