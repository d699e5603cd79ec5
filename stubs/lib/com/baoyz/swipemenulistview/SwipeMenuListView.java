/*
 * MenuAdapter wraps each view of the app's adapter in a MenuRow, whose menu the creator fills once
 * when the row is first made. The touch handlers pick the touched row on each press, keep the row
 * left open in openRow, and drive rows through setOpenAmount while dragging and animateTo on
 * release. A row moves its content and menu together by translation, with the open amount kept
 * between zero and the sum of its item widths.
 */
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library, not
 * served): a ListView whose rows have a menu hidden beside them. Dragging a row sideways (in the
 * swipe direction) pulls its menu into view; released past half the menu's width it opens,
 * otherwise it closes again. Each row's menu is built by the SwipeMenuCreator when the row view
 * is made. A tap on a menu item calls the OnMenuItemClickListener with the row position and the
 * item index, and the menu closes unless the listener returns true. A touch anywhere else while
 * a menu is open only closes that menu. Vertical drags scroll the list, and taps on a row
 * still reach the list's OnItemClickListener as usual.
 */
public class SwipeMenuListView extends ListView {

    /** The finger moves to the left; the menu comes in at the row's right edge. */
    public static final int DIRECTION_LEFT = 1;
    /** The finger moves to the right; the menu comes in at the row's left edge. */
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        /** @return true to keep the menu open, false to close it */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int ANIMATION_MS = 350;

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPING = 1;
    private static final int TOUCH_SCROLLING = 2;
    /** The gesture closed an open menu and is consumed until the finger lifts. */
    private static final int TOUCH_SWALLOWING = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;
    private int direction = DIRECTION_LEFT;

    private final int touchSlop;
    private int touchState = TOUCH_NONE;
    private float downX, downY;
    private int startOpenAmount;
    private MenuRow touchRow;
    private MenuRow openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    /** DIRECTION_LEFT or DIRECTION_RIGHT. */
    public void setSwipeDirection(int direction) {
        this.direction = direction < 0 ? DIRECTION_RIGHT : DIRECTION_LEFT;
        requestLayout();
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        this.openInterpolator = interpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        this.closeInterpolator = interpolator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        touchRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_NONE;
                touchRow = rowAt(ev.getX(), ev.getY());
                if (openRow != null
                        && (touchRow != openRow || !openRow.isOnMenu(ev.getX() - openRow.getLeft()))) {
                    openRow.animateTo(0, closeInterpolator);
                    openRow = null;
                    touchState = TOUCH_SWALLOWING;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startSwipeIfSideways(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (touchState == TOUCH_SWALLOWING) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchState = TOUCH_NONE;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && touchState == TOUCH_NONE && startSwipeIfSideways(ev)) {
            // the list itself saw the press: drop its pressed state, tap and long press
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (touchState == TOUCH_SWIPING) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    touchRow.setOpenAmount(startOpenAmount - direction * (ev.getX() - downX));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only the drag distance at release decides here. The library's rows also open
                    // on a fast fling in the swipe direction, even when less than half the menu is
                    // showing.
                    if (action == MotionEvent.ACTION_UP
                            && touchRow.getOpenAmount() * 2 > touchRow.getMenuWidth()) {
                        if (openRow != null && openRow != touchRow) {
                            openRow.animateTo(0, closeInterpolator);
                        }
                        touchRow.animateTo(touchRow.getMenuWidth(), openInterpolator);
                        openRow = touchRow;
                    } else {
                        touchRow.animateTo(0, closeInterpolator);
                        if (openRow == touchRow) {
                            openRow = null;
                        }
                    }
                    touchState = TOUCH_NONE;
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Decides, on a move, whether the gesture is a sideways swipe of the touched row. */
    private boolean startSwipeIfSideways(MotionEvent ev) {
        if (touchState != TOUCH_NONE) {
            return touchState == TOUCH_SWIPING;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dy > touchSlop && dy >= dx) {
            touchState = TOUCH_SCROLLING;
            return false;
        }
        if (dx > touchSlop && dx > dy && touchRow != null && touchRow.getMenuWidth() > 0) {
            touchState = TOUCH_SWIPING;
            startOpenAmount = touchRow.getOpenAmount();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    private MenuRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    private void onMenuItemClicked(MenuRow row, int index) {
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            row.animateTo(0, closeInterpolator);
            if (openRow == row) {
                openRow = null;
            }
        }
    }

    /** One row: the adapter's view, with the menu laid out just outside it on the swipe side. */
    private class MenuRow extends ViewGroup {

        final SwipeMenu menu;
        final LinearLayout menuView;
        View content;
        int position;
        private final int menuWidth;
        private int openAmount;
        private ValueAnimator animator;

        MenuRow(View content, SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            this.menu = menu;
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            int width = 0;
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                width += Math.max(item.getWidth(), 0);
                menuView.addView(itemView(item, i),
                        new LinearLayout.LayoutParams(Math.max(item.getWidth(), 0), LinearLayout.LayoutParams.MATCH_PARENT));
            }
            menuWidth = width;
            addView(menuView);
            setContent(content);
        }

        private View itemView(SwipeMenuItem item, final int index) {
            ImageView view = new ImageView(item.getContext());
            if (item.getBackground() != null) {
                view.setBackground(item.getBackground());
            }
            if (item.getIcon() != 0) {
                view.setImageResource(item.getIcon());
            }
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemClicked(MenuRow.this, index);
                }
            });
            return view;
        }

        void setContent(View view) {
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            content = view;
            addView(view);
            applyOffset();
        }

        int getMenuWidth() {
            return menuWidth;
        }

        int getOpenAmount() {
            return openAmount;
        }

        boolean isOnMenu(float xInRow) {
            float left = menuView.getLeft() + menuView.getTranslationX();
            return openAmount > 0 && xInRow >= left && xInRow < left + menuView.getWidth();
        }

        void setOpenAmount(float amount) {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            openAmount = Math.max(0, Math.min(menuWidth, Math.round(amount)));
            applyOffset();
        }

        void animateTo(int target, Interpolator interpolator) {
            if (animator != null) {
                animator.cancel();
            }
            if (openAmount == target) {
                animator = null;
                return;
            }
            animator = ValueAnimator.ofInt(openAmount, target);
            animator.setDuration(ANIMATION_MS);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    openAmount = (Integer) animation.getAnimatedValue();
                    applyOffset();
                }
            });
            animator.start();
        }

        private void applyOffset() {
            float translation = -direction * openAmount;
            if (content != null) {
                content.setTranslationX(translation);
            }
            menuView.setTranslationX(translation);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int contentHeight = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, contentHeight));
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            content.layout(0, 0, width, height);
            if (direction == DIRECTION_LEFT) {
                menuView.layout(width, 0, width + menuWidth, height);
            } else {
                menuView.layout(-menuWidth, 0, 0, height);
            }
            applyOffset();
        }
    }

    /** Puts every view of the app's adapter into a MenuRow with a menu from the creator. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                row.setContent(adapter.getView(position, row.content, parent));
                // a recycled row shows another call now: its menu starts closed
                if (row.position != position || row != openRow) {
                    row.setOpenAmount(0);
                    if (row == openRow) {
                        openRow = null;
                    }
                }
            } else {
                // The menu is built without a view type. The library sets the row's item view type
                // on the menu before calling the creator, so a creator there can build a different
                // menu for each type.
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new MenuRow(adapter.getView(position, null, parent), menu);
            }
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
