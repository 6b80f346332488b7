package com.control.controllcenteros14.data.model;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.media.session.MediaController;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * A media app: either one that exposes a media browser service (componentName set, no token) or
 * one with an active media session (sessionToken set, no component).
 */
public final class MediaAppDetails
{

	public final String packageName;
	public final String appName;
	public final ComponentName componentName;
	public final MediaSessionCompat.Token sessionToken;

	/**
	 * An app found through its media browser service.
	 */
	public MediaAppDetails(ServiceInfo serviceInfo, PackageManager packageManager, Resources resources)
    {
		this.packageName = serviceInfo.packageName;
		this.appName = serviceInfo.applicationInfo.loadLabel(packageManager).toString();
		this.componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
		this.sessionToken = null;
	}

	/**
	 * An app found through one of its active media sessions.
	 */
	public MediaAppDetails(MediaController controller, PackageManager packageManager, Resources resources)
    {
		this.packageName = controller.getPackageName();
		String label;
		try {
			label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(this.packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// The session's package is not visible, so its name stands in for the label.
			label = this.packageName;
		}
		this.appName = label;
		this.componentName = null;
		this.sessionToken = MediaSessionCompat.Token.fromToken(controller.getSessionToken());
	}
}
