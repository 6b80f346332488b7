/*
 * Holds a media app's package name and display name, rejecting either when null with a
 * NullPointerException that names the field; the constructor's selected flag is accepted but never
 * kept.
 */
package com.control.controllcenteros14.data.model;

import java.util.Objects;

public final class MediaAppDetails2
{

	private final String packageName;
	private final String appName;

	public MediaAppDetails2(String packageName, boolean selected, String appName)
    {
		this.packageName = Objects.requireNonNull(packageName, "packageName");
		this.appName = Objects.requireNonNull(appName, "appName");
	}

	public final String getAppName()
    {
		return this.appName;
	}

	public final String getPackageName()
    {
		return this.packageName;
	}

	// The selection state is not stored.
	public final void setSelected(boolean selected)
    {
	}
}
