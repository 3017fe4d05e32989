/*
 * onMeasure and onLayout split children into lines with the same startsLine rule along the flow
 * axis, skipping GONE children in both. onMeasure measures each child, tracks the longest line,
 * and sums line thicknesses plus lineSpacing into the size it reports. onLayout relies on those
 * measured sizes. It rebuilds the lines against the laid-out size, offsets each line by gravity
 * and stacks lines across the flow. Rows are mirrored for rightToLeft and bottomUp.
 */
package com.pelrotia.vantop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in lines that wrap when full (attrs R.styleable.FlowLayout):
 * elementSpacing between children of a line, lineSpacing between lines, flowDirection
 * leftToRight (default), rightToLeft, topDown or bottomUp, and android:gravity placing each
 * line along its direction. A child with layout_breakLine starts a new line.
 */
public class FlowLayout extends ViewGroup {
    /**
     * flowDirection is compared against these; the first two make the flow horizontal.
     */
    private static final int LEFT_TO_RIGHT = 0, RIGHT_TO_LEFT = 1, TOP_DOWN = 2, BOTTOM_UP = 3;

    /**
     * Used when android:gravity is not set.
     */
    private int gravity = Gravity.LEFT | Gravity.TOP;
    private int elementSpacing, lineSpacing, flowDirection;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, defStyle, 0);
        gravity = a.getInt(R.styleable.FlowLayout_android_gravity, gravity);
        elementSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_elementSpacing, 0);
        lineSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_lineSpacing, 0);
        flowDirection = a.getInt(R.styleable.FlowLayout_flowDirection, LEFT_TO_RIGHT);
        a.recycle();
    }

    /**
     * True means lines run along x and stack along y; otherwise the axes swap.
     */
    private boolean horizontal() {
        return flowDirection == LEFT_TO_RIGHT || flowDirection == RIGHT_TO_LEFT;
    }

    /** A child's size with margins along the flow (major) or across it (minor). */
    private int major(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return horizontal() ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private int minor(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return horizontal() ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    /**
     * Never breaks while used is 0, so a child longer than the limit still gets a line of its own.
     * Example: limit 100, used 60, elementSpacing 10, child 40 gives 60 + 10 + 40 = 110 > 100, so
     * a new line starts.
     */
    private boolean startsLine(View child, int used, int limit) {
        return used > 0 && (((LayoutParams) child.getLayoutParams()).breakLine
                || used + elementSpacing + major(child) > limit);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padMajor = horizontal() ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int padMinor = horizontal() ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int majorSpec = horizontal() ? widthMeasureSpec : heightMeasureSpec;
        // With an UNSPECIFIED spec the limit is Integer.MAX_VALUE, so only layout_breakLine starts
        // a new line.
        int limit = MeasureSpec.getMode(majorSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(majorSpec) - padMajor;
        int used = 0, lineMinor = 0, widest = 0, total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole parent spec with nothing marked as used,
            // not against the space left on its line.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // Closes the current line: its length counts toward the widest, and its thickness plus
            // lineSpacing adds to the total.
            if (startsLine(child, used, limit)) {
                widest = Math.max(widest, used);
                total += lineMinor + lineSpacing;
                used = 0;
                lineMinor = 0;
            }
            // Spacing goes only between children, never before the first one on a line.
            used += (used > 0 ? elementSpacing : 0) + major(child);
            lineMinor = Math.max(lineMinor, minor(child));
        }
        // The last line is never closed inside the loop, so it is folded in here. Example: lines
        // of thickness 30 and 40, lineSpacing 8 and padMinor 10 give total = 30 + 8 + 40 + 10 =
        // 88.
        widest = Math.max(widest, used) + padMajor;
        total += lineMinor + padMinor;
        // resolveSize keeps the content size under AT_MOST up to the given size and replaces it
        // under EXACTLY.
        setMeasuredDimension(
                resolveSize(horizontal() ? widest : total, widthMeasureSpec),
                resolveSize(horizontal() ? total : widest, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = horizontal();
        // Uses the size actually assigned, so lines are rebuilt against the final bounds and not
        // the measure spec.
        int limit = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int lineStart = 0, lineOffset = 0;
        // Each pass lays out one line made of children lineStart to end - 1. Because startsLine is
        // false on an empty line, every pass takes at least one visible child, or reaches the end
        // if the rest are GONE.
        while (lineStart < getChildCount()) {
            // One line: its children, length and thickness.
            int end = lineStart, used = 0, lineMinor = 0;
            for (; end < getChildCount(); end++) {
                View child = getChildAt(end);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                if (startsLine(child, used, limit)) {
                    // end stays on this child, so it opens the next pass.
                    break;
                }
                used += (used > 0 ? elementSpacing : 0) + major(child);
                lineMinor = Math.max(lineMinor, minor(child));
            }
            int g = horizontal ? gravity & Gravity.HORIZONTAL_GRAVITY_MASK : gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Offset of the line's start from the flow's start edge. Example: limit 200, used 150
            // gives 25 for center and 50 for right or bottom. The mirroring below is applied to
            // the result.
            int pos = g == Gravity.CENTER_HORIZONTAL || g == Gravity.CENTER_VERTICAL ? (limit - used) / 2
                    : g == Gravity.RIGHT || g == Gravity.BOTTOM ? limit - used : 0;
            for (int i = lineStart; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                int x, y;
                if (horizontal) {
                    x = pos + lp.leftMargin;
                    y = lineOffset + lp.topMargin;
                    if (flowDirection == RIGHT_TO_LEFT) {
                        // Mirrors within the content width. Example: limit 300, x 10, w 50 gives
                        // 240, so the child's right edge sits 10 px from the right. The left
                        // margin then acts on the right side.
                        x = limit - x - w;
                    }
                } else {
                    x = lineOffset + lp.leftMargin;
                    y = pos + lp.topMargin;
                    if (flowDirection == BOTTOM_UP) {
                        y = limit - y - h;
                    }
                }
                // Padding is added after mirroring because the mirror works in content
                // coordinates.
                x += getPaddingLeft();
                y += getPaddingTop();
                child.layout(x, y, x + w, y + h);
                // Advances past the child's full size with margins, then the spacing.
                pos += major(child) + elementSpacing;
            }
            // The next line starts past this line's thickest child plus lineSpacing.
            lineOffset += lineMinor + lineSpacing;
            lineStart = end;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Parameters of another type fail this check, and ViewGroup converts them through
        // generateLayoutParams, because major and minor cast to this type.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Keeps the margins when the source has them; breakLine starts false in both cases.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /**
     * Its margins are counted into each child's size in both directions.
     */
    public static class LayoutParams extends MarginLayoutParams {
        /** This child starts a new line. */
        public boolean breakLine;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);
            // Absent attribute means the child joins the current line if it fits.
            breakLine = a.getBoolean(R.styleable.FlowLayout_Layout_layout_breakLine, false);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
