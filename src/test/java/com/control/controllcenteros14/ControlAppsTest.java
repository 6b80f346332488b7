package com.control.controllcenteros14;

import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
import static android.view.MotionEvent.*;
import static com.control.controllcenteros14.HostPhone.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.control.center.quick.setting.icontrol.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/** Issue 7: the control apps screen (job 10) and the panel's app slots that follow it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
public class ControlAppsTest {
    private static final String FLASH = "PREF_FLASH_PACKAGE_NAME", RECORD = "PREF_RECORD_PACKAGE_NAME", SET = "PREF_INCLUDE_APP";
    private final SharedPreferences prefs = app().getSharedPreferences("APP_PREF_NAME", 0);
    private final List<Drawable> icons = new ArrayList<>();
    private RecyclerView included, more;

    @Before
    public void phone() {
        settle();
        for (String name : asList("Aa mail", "Ac notes", "Ae radio", "Af shop", "Ag tube")) icons.add(install("org.example." + name.substring(3), name, 0));
        icons.add(install("org.example.maps", "Ab maps", FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP));
        install("org.example.core", "Ad core", FLAG_SYSTEM);
    }

    private void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.controlAppLayout).performClick();
        idle();
        included = main.findViewById(R.id.includedList);
        more = main.findViewById(R.id.moreList);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.tv_app_name_info)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, int i) {
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static void press(RecyclerView list, String name) {
        row(list, names(list).indexOf(name)).findViewById(R.id.iv_action).performClick();
        idle();
    }

    private String onDisk() {
        try {
            return new String(java.nio.file.Files.readAllBytes(new java.io.File(app().getDataDir(), "shared_prefs/APP_PREF_NAME.xml").toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private Set<String> saved() {
        return prefs.getStringSet(SET, null);
    }

    @Test
    public void theDefaultsShowFirstAndPlusMinusAndTheHandleEditTheIncludedApps() {
        open();
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(bars, included.getRootView().getSystemUiVisibility() & bars);
        assertEquals(new HashSet<>(asList("Flash", "Screen Recorder")), new HashSet<>(names(included)));
        assertTrue(names(more).containsAll(asList("Aa mail", "Ab maps", "Ag tube")));
        assertFalse(names(more).contains("Ad core"));

        press(more, "Aa mail");
        press(more, "Ag tube");
        assertEquals(asList("Aa mail", "Ag tube"), names(included).subList(2, 4));
        assertTrue(saved().containsAll(asList("org.example.mail", "org.example.tube", FLASH, RECORD)));
        assertFalse(names(more).contains("Ag tube"));
        android.app.QueuedWork.waitToFinish();
        assertTrue(onDisk().contains("org.example.tube"));
        press(more, "Flash");
        assertEquals("App was selected. Please choose an other app", ShadowToast.getTextOfLatestToast());
        assertEquals(4, names(included).size());

        // An app uninstalled while the screen is open shows the default icon when its row is bound again.
        org.robolectric.Shadows.shadowOf(app().getPackageManager()).deletePackage("org.example.mail");
        press(included, "Ag tube");
        assertNotSame(icons.get(0), ((ImageView) row(included, names(included).indexOf("Aa mail")).findViewById(R.id.iv_icon_app)).getDrawable());
        assertEquals(3, names(included).size());
        assertTrue(names(more).contains("Ag tube"));
        assertFalse(saved().contains("org.example.tube"));

        List<String> o = names(included);
        View first = row(included, 0), handle = first.findViewById(R.id.iv_icon_move);
        float x = handle.getLeft() + 2, y = first.getTop() + handle.getTop() + 2, h = first.getHeight();
        included.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, x, y, 0));
        for (float rows : new float[]{0, 1.2f, 2.2f}) {
            included.dispatchTouchEvent(obtain(0, 0, ACTION_MOVE, x, y + 1 + rows * h, 0));
            idle();
        }
        included.dispatchTouchEvent(obtain(0, 0, ACTION_UP, x, y + 2.2f * h, 0));
        idle();
        assertEquals(asList(o.get(1), o.get(2), o.get(0)), names(included));
        // Minus on a row the drag moved removes that row.
        press(included, o.get(2));
        assertEquals(asList(o.get(1), o.get(0)), names(included));
        assertEquals(2, saved().size());
    }

    @Test
    public void theIncludedAppsStopAtEightAndThePanelSlotsShowTheSavedSet() {
        prefs.edit().putBoolean("PREF_IS_INIT_APP", true).putStringSet(SET, new HashSet<>(asList(FLASH, RECORD,
                "org.example.mail", "org.example.maps", "org.example.notes", "org.example.radio"))).commit();
        open();
        press(more, "Af shop");
        press(more, "Ag tube");
        press(more, "Control Centre");
        assertEquals(8, names(included).size());
        assertEquals(8, saved().size());
        assertFalse(saved().contains(app().getPackageName()));

        View panel = panel();
        Set<Drawable> shown = new HashSet<>();
        for (int id : new int[]{R.id.app_1, R.id.app_2, R.id.app_3, R.id.app_4, R.id.app_5, R.id.app_6, R.id.app_7, R.id.app_8}) {
            assertEquals(View.VISIBLE, panel.findViewById(id).getVisibility());
            shown.add(((ImageView) panel.findViewById(id)).getDrawable());
        }
        assertTrue(shown.containsAll(icons));
    }

    @Test
    public void theSearchFiltersTheMoreListByNameAndAnEmptySearchShowsAll() {
        open();
        int all = names(more).size();
        TextView search = more.getRootView().findViewById(R.id.searchEdit);
        search.setText("MA");
        idle();
        assertEquals(asList("Aa mail", "Ab maps"), names(more));
        search.setText("");
        idle();
        assertEquals(all, names(more).size());
    }
}
