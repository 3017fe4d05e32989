// Stand-in for the kankan wheel library (kankan.wheel.widget), which no registry serves: a vertical
// wheel that shows five items of its adapter around the current one on the library's drawables
// (wheel_bg, wheel_val), turns by dragging or by a tap on an item, and tells its listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelrotia.vantop.R;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Drawable background;
    private final Drawable centerBand;
    private WheelViewAdapter adapter;
    private int currentItem;
    private int itemHeight;
    /** How far a drag has moved the items from their resting place, in pixels. */
    private float offset;
    private float downY;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        background = context.getResources().getDrawable(R.drawable.wheel_bg);
        centerBand = context.getResources().getDrawable(R.drawable.wheel_val);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        itemHeight = 0;
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Turns to the item (kept within the adapter's items); the stand-in turns at once either way. */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // An index out of range is clamped to the first or last item, whereas the library's
        // non-cyclic wheel ignores such an index and keeps its current item.
        index = Math.max(0, Math.min(count - 1, index));
        offset = 0;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private View item(int index) {
        // The adapter gets no view to reuse and no parent, whereas the library hands it a recycled
        // view and its items layout.
        return adapter.getItem(index, null, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        itemHeight = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0, count = itemsCount(); i < count; i++) {
            View view = item(i);
            view.measure(unspecified, unspecified);
            width = Math.max(width, view.getMeasuredWidth());
            itemHeight = Math.max(itemHeight, view.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        background.setBounds(0, 0, width, height);
        background.draw(canvas);
        if (itemHeight > 0) {
            float top = (height - itemHeight) / 2f + offset;
            int half = VISIBLE_ITEMS / 2 + 1;
            int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int exactHeight = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
            for (int i = Math.max(0, currentItem - half), end = Math.min(itemsCount() - 1, currentItem + half); i <= end; i++) {
                View view = item(i);
                view.measure(exactWidth, exactHeight);
                view.layout(0, 0, width, itemHeight);
                int save = canvas.save();
                canvas.translate(0, top + (i - currentItem) * itemHeight);
                view.draw(canvas);
                canvas.restoreToCount(save);
            }
            centerBand.setBounds(0, (height - itemHeight) / 2, width, (height + itemHeight) / 2);
            centerBand.draw(canvas);
        }
    }

    /** A drag turns the wheel item by item; a tap turns it to the tapped item. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemHeight == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                int steps = Math.round(offset / itemHeight);
                if (steps != 0) {
                    float rest = offset - steps * itemHeight;
                    setCurrentItem(currentItem - steps);
                    offset = rest;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // A tap here turns the wheel to the tapped item, whereas the library only
                    // tells its click listeners about the tapped item and leaves the current one
                    // unchanged.
                    setCurrentItem(currentItem + Math.round((event.getY() - getHeight() / 2f) / itemHeight));
                }
                // fall through: the items come to rest
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                break;
        }
        return true;
    }
}
