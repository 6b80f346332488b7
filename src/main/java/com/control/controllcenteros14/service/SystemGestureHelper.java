package com.control.controllcenteros14.service;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SystemGestureHelper
{
    /**
     * This list is shared across calls. Each call clears it first, so only the latest area stays
     * excluded.
     */
    static List<Rect> exclusionRects = new ArrayList<>();

    /**
     * Multiplies and then truncates toward zero, so width 3 with factor 200 gives 600.
     */
    public static int scaleWidth(int width, int factor)
    {
        return (int) ((width) * (float) factor);
    }

    /**
     * Does nothing below API 29. The area starts at the view's top-left corner.
     */
    public static void setGestureExclusionArea(View view, int height, int width)
    {
        // requires Q (api 29)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return;

        // you must clear the existing list, or it will accumulate
        exclusionRects.clear();
        // width and height of the exclusion rectangle
        Rect exclusionRect = new Rect(0, 0, scaleWidth(width, 200), height);
        // add the exclusion rect to our list
        exclusionRects.add(exclusionRect);
        // and this is the method in View to set the exclusion rectangle
        view.setSystemGestureExclusionRects(exclusionRects);
    }
}
