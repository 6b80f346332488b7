/*
 * Lists every service that declares the media browser service intent action and wraps each one in
 * a MediaAppDetails entry. The package manager and resources are taken from the context once, at
 * construction. Each call builds a new list in the order the package manager returns, and the list
 * is empty when nothing matches.
 */
package com.control.controllcenteros14.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.control.controllcenteros14.data.model.MediaAppDetails;

import java.util.ArrayList;
import java.util.List;

public final class MediaAppLister
{
    private final PackageManager packageManager;

    private final Resources resources;

    public MediaAppLister(Context context)
    {
        this.packageManager = context.getPackageManager();
        this.resources = context.getResources();
    }

    public final List<MediaAppDetails> loadMediaApps()
    {
        ArrayList<MediaAppDetails> arrayList = new ArrayList<>();
        Intent intent = new Intent("android.media.browse.MediaBrowserService");
        // Each result also carries the intent filter that matched.
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo resolveInfo : list) {
            // Each resolved service gives one entry, so a package exposing two such services
            // appears twice.
            arrayList.add(new MediaAppDetails(resolveInfo.serviceInfo, packageManager, resources));
        }
        return arrayList;
    }
}
