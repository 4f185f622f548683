// Stand-in for the LoadToast library: a small loading notice over the activity's content, removed by success or error.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LoadToast {

    private ViewGroup parent;
    private TextView view;

    public LoadToast(Context context) {
        parent = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        view = new TextView(context);
        view.setPadding(40, 20, 40, 20);
        view.setBackgroundColor(Color.WHITE);
    }

    public LoadToast setText(String text) {
        view.setText(text);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public void show() {
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
    }

    public void success() {
        parent.removeView(view);
    }

    public void error() {
        parent.removeView(view);
    }
}
