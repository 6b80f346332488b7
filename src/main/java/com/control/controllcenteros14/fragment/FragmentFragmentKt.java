/*
 * Does the same replacement as the activity helper, through the fragment manager the host fragment
 * belongs to. When that manager is null, because the host is not attached, the call does nothing.
 * The back-stack flag and default mask work as in the activity helper: entries are always added,
 * and mask bits 4 and 8 force a named entry tagged with the fragment's simple class name.
 */
package com.control.controllcenteros14.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class FragmentFragmentKt {
    public static final void replaceFragment(Fragment host, int containerViewId, Fragment fragment, boolean addToBackStack, String tag) {
        FragmentManager manager = host.getFragmentManager();
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            if (transaction != null) {
                transaction.replace(containerViewId, fragment, tag);
            }

            if (transaction != null) {
                transaction.addToBackStack(!addToBackStack ? null : tag);
            }

            if (transaction != null) {
                transaction.commit();
            }
        }
    }

    public static void replaceFragmentWithDefaults(Fragment host, int containerViewId, Fragment fragment, boolean addToBackStack, String tag, int defaultMask, Object marker) {
        if ((defaultMask & 4) != 0) {
            addToBackStack = true;
        }
        if ((defaultMask & 8) != 0) {
            tag = fragment.getClass().getSimpleName();
        }
        replaceFragment(host, containerViewId, fragment, addToBackStack, tag);
    }
}
