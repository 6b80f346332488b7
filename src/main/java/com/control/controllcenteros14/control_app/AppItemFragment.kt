/*
 * Lets the user choose and order the apps in an included list, saved as a package-name set under
 * PREF_INCLUDE_APP. The second list, the more list, shows installedApps, built on the main thread
 * from two fixed entries plus launchable user or updated system apps, sorted by label. setupLists
 * creates both adapters before loadInstalledApps runs, because the loader fills both. Every add,
 * remove or drag rewrites the stored set. On a first visit with nothing stored, the first four
 * entries of installedApps are seeded.
 */
package com.control.controllcenteros14.control_app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.control.center.quick.setting.icontrol.R
import com.control.controllcenteros14.MainActivity
import com.control.controllcenteros14.adapter.AppListAdapter
import com.control.controllcenteros14.data.model.MediaAppDetails2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections

class AppItemFragment : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Package names saved under PREF_INCLUDE_APP. saveIncludedApps rebuilds this set from
     * includedApps on every reorder.
     */
    private var includedPackages = hashSetOf<String>()
    /**
     * Runs parallel to installedApps in the same order, so an index from indexOf here picks the
     * matching installedApps entry.
     */
    private val packageNames = arrayListOf<String>()
    /**
     * Kept in discovery order; only the adapter receives a sorted copy.
     */
    private var installedApps = arrayListOf<MediaAppDetails2>()
    private var includedApps = arrayListOf<MediaAppDetails2>()
    /**
     * Read from preferences in onViewCreated. It only decides whether defaults are seeded when the
     * stored set is empty.
     */
    private var firstTimeAccess = true
    private lateinit var includeAdapter: AppListAdapter
    private lateinit var moreAppAdapter: AppListAdapter
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (activity is MainActivity) {
            (activity as MainActivity).hideSystemUi()
        }
        return inflater.inflate(R.layout.fragment_app_item, container, false)
    }

    private fun loadInstalledApps() {
        val loading = requireView().findViewById<ProgressBar>(R.id.progressBar)
        loading.visibility = View.VISIBLE
        // Launching on Dispatchers.Main runs the whole scan on the main thread, posted after
        // onViewCreated returns rather than inside it.
        CoroutineScope(Dispatchers.Main).launch {
            // These two entries go in before any scanned app, so a first visit always seeds them
            // among the default four.
            installedApps.add(MediaAppDetails2("PREF_FLASH_PACKAGE_NAME", true, "Flash"))
            installedApps.add(MediaAppDetails2("PREF_RECORD_PACKAGE_NAME", true,  "Screen Recorder"))
            packageNames.add("PREF_FLASH_PACKAGE_NAME")
            packageNames.add("PREF_RECORD_PACKAGE_NAME")
            requireContext().packageManager.getInstalledApplications(0)
                .forEach {
                    // Each app is looked up again by package name to get the info its label is
                    // read from.
                    val appInfo = requireContext().packageManager.getApplicationInfo(it.packageName, 0)
                    val name = requireContext().packageManager.getApplicationLabel(appInfo).toString()
                    // Updated system apps and apps the user installed that have a launcher entry are listed
                    if (it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0 || it.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                        // Apps without a launch intent are skipped, so both lists hold only apps
                        // that can be opened.
                        if (activity?.packageManager?.getLaunchIntentForPackage(it.packageName) != null) {
                            installedApps.add(MediaAppDetails2(it.packageName, true, name))
                            packageNames.add(it.packageName)
                        }
                    } else if (it.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
                    }
                }
            // sortedWith returns a new list, so installedApps keeps its order and packageNames
            // indexes still line up.
            moreAppAdapter.setData(installedApps.sortedWith(AppNameComparator()))
            // Must run after installedApps and packageNames are full, since stored names are
            // resolved against them.
            applyStoredSelection()
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    private fun applyStoredSelection() {
        // A copy: edits to the set that getStringSet returns would never be written to the file.
        includedPackages = HashSet(sharedPreferences
            .getStringSet("PREF_INCLUDE_APP", hashSetOf()))
        // An empty set after the first visit means the user removed every app, so nothing is
        // seeded and the included list stays empty.
        if (includedPackages.isEmpty()) {
            if (firstTimeAccess) {
                includedPackages = hashSetOf()
                // With 10 apps found, indexes 0 to 3 are taken: Flash, Screen Recorder and the
                // first two scanned apps. With 3 found, all three are taken.
                for (i in 0 until minOf(4, installedApps.size)) {
                    includedPackages.add(installedApps[i].packageName)
                    includedApps.add(installedApps[i])
                }
                sharedPreferences.edit().apply {
                    putStringSet("PREF_INCLUDE_APP", includedPackages)
                    // setData only touches the adapter. The flag written next stops seeding on
                    // later visits.
                    includeAdapter.setData(includedApps)
                    putBoolean("PREF_THE_FIRST_TIME_ACCESS_CONTROL_APP", false)
                }.apply()
            }
        } else {
            for (i in 0 until includedPackages.size) {
                // A stored name for an app that is no longer installed or launchable gives -1 and
                // is dropped.
                val index = packageNames.indexOf(includedPackages.elementAt(i))
                if (index != -1) {
                    installedApps[index].setSelected(false)
                    includedApps.add(installedApps[index])
                }
            }
            includeAdapter.setData(includedApps)
        }
    }

    /**
     * Matches by label, not package name, so two apps with the same label count as the same app.
     */
    private fun containsApp(app: MediaAppDetails2): Boolean {
        for (i in 0 until includedApps.size) {
            if (app.appName == includedApps[i].appName) {
                return true
            }
        }
        return false
    }

    private fun saveIncludedApps() {
        // Clears and refills the set so it matches includedApps exactly, then writes it
        // asynchronously with apply.
        includedPackages.clear()
        includedApps.forEach { it -> includedPackages.add(it.packageName) }
        sharedPreferences.edit().putStringSet("PREF_INCLUDE_APP", includedPackages).apply()
    }

    private fun setupLists() {
        val includedRecyclerView = requireView().findViewById<RecyclerView>(R.id.includedList)
        // Tapping an included app removes it and saves. It goes back into the more list at its
        // index in packageNames, or at its end when the more list is shorter.
        includeAdapter = AppListAdapter(this,0) {
            app, position ->
            includedPackages.remove(app.packageName)
            sharedPreferences.edit().putStringSet("PREF_INCLUDE_APP", includedPackages).apply()
            includedApps.remove(app)
            includeAdapter.setData(includedApps)
            // Example: if the app's packageNames index is 12 and the more list holds 5 items, it
            // is inserted at 5; an index of 2 inserts at 2.
            moreAppAdapter.insertApp(minOf(packageNames.indexOf(app.packageName), moreAppAdapter.itemCount), app)
        }
        includedRecyclerView.adapter = includeAdapter
        // Only the included list gets the drag helper, so reordering happens there alone.
        touchHelper.attachToRecyclerView(includedRecyclerView)

        val moreRecyclerView = requireView().findViewById<RecyclerView>(R.id.moreList)
        moreAppAdapter = AppListAdapter(this, 1) {
            app, _ ->
            if (includedApps.size == 8) {
                return@AppListAdapter
            }
            // An app already included (same label) only gets a toast. Otherwise it moves from the
            // more list into the included list and the set is saved.
            if (containsApp(app)) {
                showToast("App was selected. Please choose an other app")
            } else {
                includedPackages.add(app.packageName)
                sharedPreferences.edit().putStringSet("PREF_INCLUDE_APP", includedPackages).apply()
                includedApps.add(app)
                includeAdapter.setData(includedApps)
                // The index is looked up in the adapter's current data, which may be a
                // search-filtered list.
                moreAppAdapter.removeItem(moreAppAdapter.indexOfApp(app))
            }
        }
        moreRecyclerView.adapter = moreAppAdapter

        requireView().findViewById<View>(R.id.backButton).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        requireView().findViewById<AppCompatEditText>(R.id.searchEdit).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // An empty query shows installedApps in discovery order, not the sorted order
                    // from loading. Typed text shows the filterApps matches, also unsorted.
                    if (p0.toString().isEmpty()) {
                        moreAppAdapter.setData(installedApps)
                    } else {
                        moreAppAdapter.setData(filterApps(p0.toString()))
                    }
                }

                override fun afterTextChanged(p0: Editable?) {
                }

            })
        }
    }

    private fun showToast(text: String) {
        val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Matches any part of the label, ignoring case; "rec" matches "Screen Recorder". Returns a new
     * list and leaves installedApps as it is.
     */
    fun filterApps(text: String): ArrayList<MediaAppDetails2> {
        val res = arrayListOf<MediaAppDetails2>()
        for (app in installedApps) {
            if (app.appName.contains(text, true)) {
                res.add(app)
            }
        }
        return res
    }

    /**
     * Built lazily on first use in setupLists. Rows drag up or down, and swiping is off because
     * the swipe flags are 0.
     */
    private val touchHelper by lazy {
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                val adapter = recyclerView.adapter as AppListAdapter
                // The backing list, the stored set and the adapter are swapped together so all
                // three keep the same order. ItemTouchHelper calls onMove once per step of a
                // longer drag.
                Collections.swap(includedApps, fromPosition, toPosition)
                saveIncludedApps()
                adapter.swapItems(fromPosition, toPosition)
                adapter.notifyItemMoved(fromPosition, toPosition)
                return true
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // The dragged row is drawn at half opacity; clearView sets it back to full when
                // the drag ends.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder?.itemView?.alpha = 0.5f
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1.0f
            }
        })
    }

    /**
     * Starts a drag on the given row through the helper that setupLists attaches to the included
     * list.
     */
    fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(viewHolder)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Preferences and the first-time flag must be read before setupLists and
        // loadInstalledApps, which both use them.
        sharedPreferences = requireContext().getSharedPreferences("APP_PREF_NAME", Context.MODE_PRIVATE)
        firstTimeAccess = sharedPreferences.getBoolean("PREF_THE_FIRST_TIME_ACCESS_CONTROL_APP", true)
        setupLists()
        loadInstalledApps()
    }


    /**
     * Sets the status bar up again after onCreateView hid system UI while inside MainActivity.
     */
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
