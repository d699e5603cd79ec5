package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenuItem (SwipeMenuListView library, not
 * served): one button of a row's swipe menu, drawn as its icon centred on its background, its
 * width in pixels.
 */
public class SwipeMenuItem {

    private final Context context;
    private Drawable background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /** A drawable resource id; 0 means no icon. */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    int getIcon() {
        return icon;
    }

    Context getContext() {
        return context;
    }
}
