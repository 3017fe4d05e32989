/*
 * Draws the 26 letters in equal slices of its height and turns the y of each touch into a letter.
 * It shows that letter in a separate overlay window and hands it to the list's SectionIndexer to
 * move the list. setListView must come before the first touch, with a list whose adapter
 * implements SectionIndexer. createDialogText is optional, since every use of the overlay checks
 * for null.
 */
package com.pelrotia.vantop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelrotia.vantop.R;

/**
 * The A to Z bar beside a list whose adapter is a SectionIndexer. Touching a letter scrolls the
 * list to the first row of that letter, passed to getPositionForSection as the letter's char
 * code, and shows the letter large in the middle of the screen.
 */
public class SideSelector extends View {

    public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView list;
    private TextView dialogText;

    public SideSelector(Context context) {
        this(context, null);
    }

    public SideSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 sp: scaledDensity also follows the user's font size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListView(ListView list) {
        this.list = list;
    }

    /**
     * Adds the large letter to the window, hidden until a touch.
     */
    public void createDialogText() {
        dialogText = new TextView(getContext());
        dialogText.setTextColor(Color.WHITE);
        dialogText.setTextSize(40);
        dialogText.setGravity(Gravity.CENTER);
        dialogText.setBackgroundColor(getResources().getColor(R.color.sideSelector_dialog_color));
        dialogText.setVisibility(INVISIBLE);
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        // An 80 dp square that takes no touches and no focus, so touches go on to the window below
        // it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).addView(dialogText, lp);
    }

    public View getDialogText() {
        return dialogText;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The gesture's end is consumed too, and only hides the overlay.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dialogText != null) {
                dialogText.setVisibility(INVISIBLE);
            }
            return true;
        }
        // Height 520 and y 100 give 100 / 520 * 26 = 5, so F. A drag past either end is clamped: y
        // -10 gives index 0, so A, and y 600 gives 30, clamped to 25, so Z.
        int index = (int) (event.getY() / getHeight() * ALPHABET.length);
        char letter = ALPHABET[Math.max(0, Math.min(ALPHABET.length - 1, index))];
        if (dialogText != null) {
            dialogText.setText(String.valueOf(letter));
            dialogText.setVisibility(VISIBLE);
        }
        // The section is the letter's char code, 70 for F; -1 means no row for it, and the list
        // stays where it is.
        int position = ((SectionIndexer) list.getAdapter()).getPositionForSection(letter);
        if (position != -1) {
            list.setSelection(position);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = (float) getHeight() / ALPHABET.length;
        // Centres each letter in its slice, since ascent is negative: step 20, ascent -11 and
        // descent 3 give a baseline 14 down, so the glyph spans 3 to 17.
        float baseline = (step - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < ALPHABET.length; i++) {
            canvas.drawText(String.valueOf(ALPHABET[i]), getWidth() / 2f, i * step + baseline, paint);
        }
    }
}
