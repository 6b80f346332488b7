package com.control.controllcenteros14.media;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import com.control.controllcenteros14.data.model.MediaAppDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps that have an active media session, one entry per session, each with its token.
 */
public final class MediaAppLoader
{
    private final MediaSessionManager sessionManager;

    private final ComponentName listenerComponent;

    private final PackageManager packageManager;

    private final Resources resources;

    /**
     * listenerComponent is this app's notification listener, which the system checks for access.
     */
    public MediaAppLoader(MediaSessionManager sessionManager, ComponentName listenerComponent, PackageManager packageManager, Resources resources)
    {
        this.sessionManager = sessionManager;
        this.listenerComponent = listenerComponent;
        this.packageManager = packageManager;
        this.resources = resources;
    }

    /**
     * Returns a new list on every call. Without notification access the system refuses the
     * sessions, and the list comes back empty.
     */
    public final List<MediaAppDetails> load()
    {
        ArrayList<MediaAppDetails> arrayList = new ArrayList<>();
        List<MediaController> controllers;
        try {
            controllers = sessionManager.getActiveSessions(listenerComponent);
        } catch (SecurityException e) {
            return arrayList;
        }
        for (MediaController controller : controllers) {
            arrayList.add(new MediaAppDetails(controller, packageManager, resources));
        }
        return arrayList;
    }
}
