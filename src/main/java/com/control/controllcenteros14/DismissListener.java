/*
 * Shared stateless button listener that dismisses the clicked dialog, whichever button fired it.
 */
package com.control.controllcenteros14;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
