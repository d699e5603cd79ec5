package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenu (SwipeMenuListView library, not served):
 * the items of one row's menu, in the order they are shown; an item's index in this order is
 * the index SwipeMenuListView.OnMenuItemClickListener receives.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
