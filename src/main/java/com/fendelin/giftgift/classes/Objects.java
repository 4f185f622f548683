/*
 * Builds rounded, optionally outlined backgrounds and pressed-state colour selectors for views.
 * selectorBackgroundColor makes two shapes through setStyle, one for the pressed state and one for
 * the default. selectorText pairs the same two states with text colours.
 */
package com.fendelin.giftgift.classes;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class Objects {
    public static StateListDrawable selectorBackgroundColor(int n, int p, int radius, int stroke, int colorStroke) {

        //Selector for background color
        StateListDrawable states = new StateListDrawable();

        // The pressed entry must be added first, because a StateListDrawable uses the first state
        // set that matches, and the empty set added after it matches every state.
        states.addState(new int[]{android.R.attr.state_pressed},
                setStyle(p, radius, stroke, colorStroke));

        states.addState(new int[]{},
                setStyle(n, radius, stroke, colorStroke));
        return states;

    }

    public static ColorStateList selectorText(int n, int p) {

        ColorStateList colorStates = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        p,
                        n
                }
        );

        return colorStates;
    }

    public static Drawable setStyle(int colorBackground, int radius, int stroke, int colorStroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(colorBackground);
        gd.setCornerRadius(radius);

        // A stroke width of 0 means no outline, and the stroke colour is then ignored.
        if (stroke != 0)
            gd.setStroke(stroke, colorStroke);

        return gd;
    }
}
