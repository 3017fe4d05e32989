// Stand-in for RoundedImageView (com.makeramen) as the app knew it: the served release takes an int
// radius as a resource id. An ImageView clipped to round corners (a pixel radius) or an oval, with an
// optional border; XML attributes from the app's styleable RoundedImageView.
package com.makeramen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelrotia.vantop.R;

public class RoundedImageView extends ImageView {

    private int cornerRadius;
    private int borderWidth;
    private int borderColor = Color.BLACK;
    private boolean roundBackground;
    private boolean oval;
    private final Path clip = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_corner_radius, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_border_width, 0);
        borderColor = a.getColor(R.styleable.RoundedImageView_border_color, borderColor);
        roundBackground = a.getBoolean(R.styleable.RoundedImageView_round_background, false);
        oval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /** The corner radius in pixels. */
    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!roundBackground) {
            super.draw(canvas);
            return;
        }
        int save = canvas.save();
        canvas.clipPath(shape(0));
        super.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(shape(0));
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            canvas.drawPath(shape(borderWidth / 2f), borderPaint);
        }
    }

    /** The rounded rectangle or oval of the view, inset by the given pixels. */
    private Path shape(float inset) {
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        clip.reset();
        if (oval) {
            clip.addOval(bounds, Path.Direction.CW);
        } else {
            clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        return clip;
    }
}
