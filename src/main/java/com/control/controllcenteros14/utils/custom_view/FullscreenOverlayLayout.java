package com.control.controllcenteros14.utils.custom_view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Root of the overlay layouts. FloatWidgetService casts its children's params to
 * ConstraintLayout.LayoutParams.
 */
public class FullscreenOverlayLayout extends ConstraintLayout {

    public FullscreenOverlayLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
