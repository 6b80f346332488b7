/*
 * Lets one click listener carry a fixed set of views into FloatWidgetService. All eight references
 * are captured at construction and never change, so every click on any view using this instance
 * passes the same buttons and animation. The only per-click value is the view that was clicked.
 */
package com.control.controllcenteros14.service;

import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Forwards clicks to FloatWidgetService together with the six buttons and the animation.
 */
public final class ButtonClickListener implements View.OnClickListener
{
    public final FloatWidgetService floatWidgetService;
    public final AppCompatButton firstButton;
    public final AppCompatButton secondButton;
    public final AppCompatButton thirdButton;
    public final AppCompatButton fourthButton;
    public final AppCompatButton fifthButton;
    public final AppCompatButton sixthButton;
    public final Animation animation;

    public ButtonClickListener(
        FloatWidgetService floatWidgetService,
        AppCompatButton firstButton,
        AppCompatButton secondButton,
        AppCompatButton thirdButton,
        AppCompatButton fourthButton,
        AppCompatButton fifthButton,
        AppCompatButton sixthButton,
        Animation animation)
    {
        super();
        this.floatWidgetService = floatWidgetService;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.sixthButton = sixthButton;
        this.animation = animation;
    }

    @Override
    public final void onClick(View view)
    {
        // Arguments go first button to sixth, then the animation, then the clicked view. Swapping
        // constructor arguments changes which button lands in each slot of handleTimeout15s.
        floatWidgetService.handleTimeout15s(firstButton,
            secondButton,
            thirdButton,
            fourthButton,
            fifthButton,
            sixthButton,
            animation,
            view);
    }
}
