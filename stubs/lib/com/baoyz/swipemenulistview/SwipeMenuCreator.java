package com.baoyz.swipemenulistview;

/**
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (SwipeMenuListView library, not
 * served). The list calls create once for every row view it builds, with an empty menu that the
 * creator fills with items.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
