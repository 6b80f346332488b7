/*
 * Reports whether notification access is granted to this app by checking that its own package is
 * among the enabled notification listener packages.
 */
package com.control.controllcenteros14.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

@TargetApi(21)
public class NotificationListener extends NotificationListenerService {

    public static boolean isNotificationAccessEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }
}
