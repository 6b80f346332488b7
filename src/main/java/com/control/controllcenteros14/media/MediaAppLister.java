package com.control.controllcenteros14.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.control.controllcenteros14.data.model.MediaAppDetails;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the apps that expose a media browser service, with one entry per matching service.
 */
public final class MediaAppLister
{
    private final PackageManager packageManager;

    private final Resources resources;

    /**
     * Throws if context is null. Keeps the package manager and resources for later queries.
     */
    public MediaAppLister(Context context)
    {
        Intrinsics.checkParameterIsNotNull(context, "context");
        PackageManager packageManager = context.getPackageManager();
        Intrinsics.checkExpressionValueIsNotNull(packageManager, "context.packageManager");
        this.packageManager = packageManager;
        Resources resources = context.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
        this.resources = resources;
    }

    /**
     * Returns a new list on every call. An app with several matching services appears several
     * times, because duplicates are not merged.
     */
    public final List<MediaAppDetails> loadMediaApps()
    {
        ArrayList<MediaAppDetails> arrayList = new ArrayList<>();
        Intent intent = new Intent("android.media.browse.MediaBrowserService");
        // Flag 64 is PackageManager.GET_RESOLVED_FILTER, so each result also carries the intent
        // filter that matched.
        List list = packageManager.queryIntentServices(intent, 64);
        Intrinsics.checkExpressionValueIsNotNull(list, "packageManager.queryInte\u2026RESOLVED_FILTER\n        )");
        // When nothing matches, an empty list comes back rather than null.
        if (!list.isEmpty()) {
            Iterator iterator = list.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                arrayList.add(new MediaAppDetails(((ResolveInfo) iterator.next()).serviceInfo, packageManager, resources));
            }
        }
        return arrayList;
    }
}
