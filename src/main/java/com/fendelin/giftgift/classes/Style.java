/*
 * Static view-styling helpers: the same shape and selector builders as Objects, plus colouring for
 * the status bar, tab strip and progress bar, and a call that turns an activity window into a
 * dimmed popup. None of the methods keeps any state.
 */
package com.fendelin.giftgift.classes;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.astuetz.PagerSlidingTabStrip;

public class Style {


    public static StateListDrawable selectorBackgroundColor(int n, int p, int radius, int stroke, int colorStroke) {

        //Selector for background color
        StateListDrawable states = new StateListDrawable();

        // Order matters because the first matching state set wins, and the empty set would
        // otherwise also catch the pressed state.
        states.addState(new int[]{android.R.attr.state_pressed},
                setStyle(p, radius, stroke, colorStroke));

        states.addState(new int[]{},
                setStyle(n, radius, stroke, colorStroke));
        return states;

    }

    public static ColorStateList selectorText(int n, int p) {

        // The two arrays are parallel: the pressed state maps to p, and the empty catch-all maps
        // to n.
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

        if (stroke != 0)
            gd.setStroke(stroke, colorStroke);

        return gd;
    }

    public static void setColorStatusBar(int ColorResource, Activity mActivity) {

        // Setting the status bar colour needs API 21, so older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = mActivity.getWindow();
            // Without this flag the window does not draw the status bar background, and the colour
            // has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The argument is applied directly as a colour value, so it must be a resolved colour,
            // not a resource id.
            window.setStatusBarColor(ColorResource);
        }
    }

    public static void TabColor(PagerSlidingTabStrip tabs, int textColor, int tabColor, int lineColor) {
        tabs.setTextColor(textColor);
        tabs.setBackgroundColor(tabColor);
        tabs.setIndicatorColor(lineColor);
    }

    public static void ProgressColor(ProgressBar progressbar, int color) {
        // SRC_IN keeps the spinner's shape and replaces its colour with the given one.
        progressbar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void showAsPopup(Activity activity) {
        // requestWindowFeature only works before the content view is set, so this helper must run
        // early in onCreate.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The popup is 450 pixels wide and full height, and the window behind it is dimmed by
        // half.
        params.width = 450;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        activity.getWindow().setAttributes(params);

    }

}
