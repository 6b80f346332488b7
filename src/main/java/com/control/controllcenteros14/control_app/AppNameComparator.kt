/*
 * Orders MediaAppDetails2 items by appName via compareValues; any other type fails the cast.
 */
package com.control.controllcenteros14.control_app

import com.control.controllcenteros14.data.model.MediaAppDetails2

class AppNameComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as MediaAppDetails2).appName, (p1 as MediaAppDetails2).appName)
    }

}
