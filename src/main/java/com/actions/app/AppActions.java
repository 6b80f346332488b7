package com.actions.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.control.center.quick.setting.icontrol.R;

/**
 * The home screen's rate, share and more-apps actions, all through the store's market:// links.
 */
public final class AppActions {

    // The store page of this app
    public static void rateApp(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }

    // A share chooser whose text is the link to this app's store page
    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "market://details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    // The store's list of the publisher's apps; the name comes from R.string.publisher_name
    public static void openMoreApps(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:" + Uri.encode(context.getString(R.string.publisher_name)))));
    }
}
