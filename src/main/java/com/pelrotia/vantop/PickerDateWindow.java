/*
 * Shows a popup with year, month and day wheels, built from the birthday layout inside a
 * ViewFlipper. The starting date is the given "year-month-day" string, or today when none is
 * given. The year wheel runs from 100 years before the current year to 100 after it, so index 100
 * is the current year. Each wheel change calls updateDays, which rebuilds the day wheel for that
 * month's length, clamps the day and rewrites the date string that getDate returns. Both buttons
 * only dismiss the popup; getOkButton exposes the ok button.
 */
package com.pelrotia.vantop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import roboguice.util.Strings;

public class PickerDateWindow extends PopupWindow implements View.OnClickListener {

    private ViewFlipper viewfipper;
    private Button okButton;
    private WheelView year;
    private WheelView month;
    private WheelView day;
    private Activity context;
    /**
     * Holds the date as year-MM-dd, with month and day zero-padded. Each updateDays call rewrites
     * it.
     */
    private String date;

    public PickerDateWindow(Activity context, String iniDate) {
        super(context);

        this.context=context;
        final LayoutInflater inflater = context.getLayoutInflater();
        View menuView = inflater.inflate(R.layout.birthday, null);
        viewfipper = new ViewFlipper(context);
        viewfipper.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Calendar calendar = Calendar.getInstance();
        int _year = calendar.get(Calendar.YEAR);

        if (Strings.notEmpty(iniDate)) {
            date = iniDate;
        } else {
            int _month = calendar.get(Calendar.MONTH);
            int _day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, hence +1; month index 0 becomes "01".
            date = _year + "-" + String.format("%02d", (_month + 1)) + "-" + String.format("%02d", _day);
        }

        assert menuView != null;
        year = ((WheelView) menuView.findViewById(R.id.year));
        month = ((WheelView) menuView.findViewById(R.id.month));
        day = ((WheelView) menuView.findViewById(R.id.day));
        okButton = ((Button) menuView.findViewById(R.id.wheel_ok));
        Button cancleButton = ((Button) menuView.findViewById(R.id.wheel_cancel));
        okButton.setOnClickListener(this);
        cancleButton.setOnClickListener(this);

        OnWheelChangedListener listener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(year, month, day);
            }
        };

        // These defaults are used only when the starting string has no '-'.
        int yearCurrent = 80;
        int monthCurrent = 5;
        int dayCurrent = 14;
        if (date != null && date.contains("-")) {
            String[] birth = date.split("-");
            // Maps the year to a wheel index: the current year gives 100 and a year 30 years
            // earlier gives 70. Month and day are 1-based in the string, hence the -1 for indexes.
            yearCurrent = 100-( _year-Integer.parseInt(birth[0]));
            monthCurrent = Integer.parseInt(birth[1])-1;
            dayCurrent = Integer.parseInt(birth[2])-1;
        }

        DateNumericAdapter monthAdapter = new DateNumericAdapter(context, 1, 12, 5);
        month.setViewAdapter(monthAdapter);
        month.setCurrentItem(monthCurrent);
        month.addChangingListener(listener);

        // Covers 201 years, so index i shows _year - 100 + i, the same mapping updateDays uses.
        DateNumericAdapter yearAdapter = new DateNumericAdapter(context, _year - 100, _year + 100, 80);
        year.setViewAdapter(yearAdapter);
        year.setCurrentItem(yearCurrent);
        year.addChangingListener(listener);

        // The first call sizes the day wheel for the chosen month before the day is set. The
        // second clamps that day and rewrites date with it.
        updateDays(year, month, day);
        day.setCurrentItem(dayCurrent);
        updateDays(year, month, day);
        // The day wheel also notifies, so picking a day updates date.
        day.addChangingListener(listener);

        viewfipper.addView(menuView);
        // 6000 * 1000 ms is 100 minutes between flips of the single child.
        viewfipper.setFlipInterval(6000 * 1000);
        setContentView(viewfipper);

        // The popup spans the parent's width and is as tall as the wheels.
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        update();
    }


    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Flipping starts only once the popup is on screen.
        viewfipper.startFlipping();
    }

    /**
     * Updates day wheel. Sets max days according to selected month and year
     */
    private void updateDays(WheelView year, WheelView month, WheelView day) {
        // Starts from now, and only the year, month and day are changed.
        Calendar calendar = Calendar.getInstance();
        // The first day, so that setting a shorter month can't roll the calendar into the next one.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The year wheel starts 100 years before the current year.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 100 + year.getCurrentItem());
        calendar.set(Calendar.MONTH, month.getCurrentItem());

        // For example, month index 1 in a leap year gives 29.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Day 1 was set above, so the last argument here is always 0.
        DateNumericAdapter dayAdapter = new DateNumericAdapter(context, 1, maxDays, calendar.get(Calendar.DAY_OF_MONTH) - 1);
        day.setViewAdapter(dayAdapter);

        // Keeps the day in range: index 30 (the 31st) on a 30-day month gives min(30, 31) = 30,
        // which is index 29.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
        // Built from the calendar year and the wheel indexes, so it follows whatever is now
        // selected.
        date = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", (month.getCurrentItem() + 1)) + "-" + String.format("%02d", (day.getCurrentItem() + 1));
    }


    @Override
    public void onClick(View v) {
        // Ok and cancel both only close the popup; the selection stays readable through getDate.
        dismiss();
    }

    public Button getOkButton() {
        return okButton;
    }

    public String getDate() {
        return date;
    }

    /**
     * Adapter for numeric wheels.
     */
    private class DateNumericAdapter extends NumericWheelAdapter {
        // Index of the last item whose text was requested
        int currentItem;
        // Index passed as the current item
        int currentValue;

        /**
         * Every wheel in the picker uses 24-size text in the sans-serif typeface.
         */
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
            super(context, minValue, maxValue);
            currentValue = current;
            setTextSize(24);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            view.setTypeface(Typeface.SANS_SERIF);
        }

        @Override
        public CharSequence getItemText(int index) {
            // Records each index whose text is requested before returning the base text.
            currentItem = index;
            return super.getItemText(index);
        }
    }
}
