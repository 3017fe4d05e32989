/*
 * Wraps the adapter so each row is a RowLayout holding the adapter's view, with a menu laid out
 * past its right edge that is shown by scrolling the row. Touch handling takes two steps. The
 * intercept step records each down, picks the row under it and decides whether the gesture only
 * closes the open row. The touch step follows a sideways drag by scrolling that row, and when the
 * finger lifts it settles the row fully open or closed. touchedRow, swiping and swallow carry
 * state across one gesture's events, and openRow carries it across gestures.
 */
package com.pelrotia.vantop.view.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows, dragged to the left, show the menu that the SwipeMenuCreator builds for
 * them. A row opens when dragged past half its menu, else it springs back; a touch elsewhere
 * closes an open row and does nothing more. Tapping a menu item calls the
 * OnMenuItemClickListener with the row's adapter position, and closes the row unless the
 * listener returns true.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the row's adapter position, and index is the item's place in the menu from the
     * left; returning true keeps the row open.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * The touched row's scroll at the down, so dragging an open row starts from where it is.
     */
    private int startOffset;
    /** The row under the current gesture, and the row left open. */
    private RowLayout touchedRow;
    private RowLayout openRow;
    private boolean swiping;
    /** The current gesture only closes the open row. */
    private boolean swallow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Each row of adapter is shown inside a row that carries its menu.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            down(ev);
            // Intercepting at the down keeps the whole gesture from the row's views, the menu
            // buttons included.
            if (swallow) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (swallow) {
            // Swallows events until the gesture ends, then resets for the next one.
            swallow = !end;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Events can reach here without passing the intercept step when no child took the
            // down, so the drag is checked here too.
            startsSwipe(ev);
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        if (end) {
            swiping = false;
            touchedRow.settle();
            // Only a row left open after settling is remembered.
            openRow = touchedRow.isOpen() ? touchedRow : null;
        } else {
            // With scroll 0 at the down, downX 600 and the finger at 450, the offset is 150, so
            // 150 px of menu show; dragging right gives less than 0, which is clamped to 0.
            touchedRow.scrollMenu(startOffset + (int) (downX - ev.getX()));
        }
        return true;
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        swallow = false;
        int position = pointToPosition((int) downX, (int) downY);
        // pointToPosition counts from the adapter's start, while getChildAt counts from the first
        // visible row. A view that is not a RowLayout gives no row to swipe.
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        touchedRow = child instanceof RowLayout ? (RowLayout) child : null;
        // A touch outside the open row's menu only closes it.
        if (openRow != null && openRow.isOpen() && (openRow != touchedRow || downX < openRow.getWidth() - openRow.getScrollX())) {
            openRow.close();
            openRow = null;
            touchedRow = null;
            swallow = true;
        }
        // After a swallowed down there is no touched row, so the offset is 0.
        startOffset = touchedRow == null ? 0 : touchedRow.getScrollX();
    }

    /**
     * True once the gesture is a sideways drag of a row; the list's own press is then cancelled.
     */
    private boolean startsSwipe(MotionEvent ev) {
        if (swiping || touchedRow == null) {
            return swiping;
        }
        float dx = Math.abs(ev.getX() - downX);
        // The move must pass the touch slop and be more sideways than up or down; a mostly
        // vertical move leaves the list to scroll.
        if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            swiping = true;
            // Keeps the parents, such as a pull-to-refresh view, from taking the gesture from here
            // on.
            getParent().requestDisallowInterceptTouchEvent(true);
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // A copy of the move sent as a cancel ends the list's own press handling, so the row
            // is not also clicked or long-pressed; the copy is recycled after use.
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return swiping;
    }

    private void menuItemClicked(RowLayout row, int index) {
        // With no listener, or one that returns false, the row closes.
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            row.close();
        }
    }

    /**
     * A list row: the adapter's view over the full width, its menu to the right of it, brought in
     * by scrolling the row.
     */
    private class RowLayout extends ViewGroup {
        View content;
        final SwipeMenu menu;
        final LinearLayout menuView;
        int position;

        RowLayout(View content, SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            this.menu = menu;
            menuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackgroundDrawable(item.getBackground());
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                // Each button's index is fixed here, while the row's position is read at click
                // time, so a reused row reports its current position.
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuItemClicked(RowLayout.this, index);
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(menuView);
            setContent(content);
        }

        void setContent(View content) {
            if (this.content != null) {
                removeView(this.content);
            }
            this.content = content;
            addView(content, 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = content.getLayoutParams();
            // The content gets the row's full width exactly and its own height; the row takes that
            // height, and the menu is as wide as its buttons and exactly as tall as the content.
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, b - t);
            // The menu sits just past the right edge, out of sight until the row scrolls left.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), b - t);
        }

        void scrollMenu(int offset) {
            // Clamps to the range 0 to menu width: a menu 300 wide and offset 420 scroll to 300.
            scrollTo(Math.max(0, Math.min(menuView.getWidth(), offset)), 0);
        }

        void settle() {
            // With a menu 300 wide, scroll 160 opens to 300 and scroll 150 closes to 0.
            scrollMenu(getScrollX() > menuView.getWidth() / 2 ? menuView.getWidth() : 0);
        }

        boolean isOpen() {
            return getScrollX() > 0;
        }

        void close() {
            scrollTo(0, 0);
        }
    }

    /**
     * Hands the adapter's rows out inside RowLayouts, and everything else on to the adapter.
     */
    private class MenuAdapter implements WrapperListAdapter {
        final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowLayout row;
            if (convertView instanceof RowLayout) {
                row = (RowLayout) convertView;
                // The adapter gets back the view it made before and may reuse it; only a new view
                // is swapped in.
                View content = adapter.getView(position, row.content, parent);
                if (content != row.content) {
                    row.setContent(content);
                }
                // A reused row starts closed, whatever it showed before.
                row.close();
            } else {
                // The menu is built only when a row is first made and stays with it through reuse;
                // the creator is given no position.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new RowLayout(adapter.getView(position, null, parent), menu);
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
