/*
 * Replaces the fragment in an activity's container and commits the transaction. The transaction
 * joins the back stack either way; addToBackStack only decides whether the entry is named by tag.
 * replaceFragmentWithDefaults applies a default mask: bit 4 forces addToBackStack true, and bit 8
 * sets the tag to the fragment's simple class name. Mask 12 gives both, and marker is ignored.
 */
package com.control.controllcenteros14.fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public final class ActivityFragmentKt {
    public static final void replaceFragment(AppCompatActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(containerViewId, fragment, tag);
        transaction.addToBackStack(!addToBackStack ? null : tag);
        transaction.commit();
    }

    public static void replaceFragmentWithDefaults(AppCompatActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack, String tag, int defaultMask, Object marker) {
        if ((defaultMask & 4) != 0) {
            addToBackStack = true;
        }
        if ((defaultMask & 8) != 0) {
            tag = fragment.getClass().getSimpleName();
        }
        replaceFragment(activity, containerViewId, fragment, addToBackStack, tag);
    }
}
