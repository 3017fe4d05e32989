package com.pelrotia.vantop.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.DateWheelAdapter;

import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * A popup at the bottom of the screen with wheels for year, month, day, hour and minute. The
 * title shows the date and time picked; OK writes it into the target view as "yyyy-MM-dd HH:mm".
 * The year wheel runs ten years either side of the initial date, and the day wheel has as many
 * days as the month picked.
 */
public class DateFullDialogView implements View.OnClickListener, OnWheelChangedListener {

    private static final int YEARS_AROUND = 10;

    private final Context context;
    private final TextView target;
    private final int textColor;
    private final int firstYear;
    private final PopupWindow popup;
    private final TextView title;
    private final View sure;
    private final WheelView year;
    private final WheelView month;
    private final WheelView day;
    private final WheelView hour;
    private final WheelView minute;

    /**
     * mode "full" and fields "ymdhm" name the one form there is: date and time to the minute.
     * textColor is the colour of the wheels' texts.
     */
    public DateFullDialogView(Context context, TextView target, String mode, String fields, Calendar initial, int textColor) {
        this.context = context;
        this.target = target;
        this.textColor = textColor;
        View view = LayoutInflater.from(context).inflate(R.layout.fulldate_wheel_view, null);
        title = (TextView) view.findViewById(R.id.data_title);
        sure = view.findViewById(R.id.btn_sure);
        sure.setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        year = (WheelView) view.findViewById(R.id.year);
        month = (WheelView) view.findViewById(R.id.month);
        day = (WheelView) view.findViewById(R.id.day);
        hour = (WheelView) view.findViewById(R.id.hour);
        minute = (WheelView) view.findViewById(R.id.minute);

        firstYear = initial.get(Calendar.YEAR) - YEARS_AROUND;
        setWheel(year, numbers(firstYear, 2 * YEARS_AROUND + 1, "%d"), YEARS_AROUND);
        setWheel(month, numbers(1, 12, "%02d"), initial.get(Calendar.MONTH));
        setWheel(hour, numbers(0, 24, "%02d"), initial.get(Calendar.HOUR_OF_DAY));
        setWheel(minute, numbers(0, 60, "%02d"), initial.get(Calendar.MINUTE));
        setWheel(day, numbers(1, daysInMonth(), "%02d"), initial.get(Calendar.DAY_OF_MONTH) - 1);
        for (WheelView wheel : new WheelView[]{year, month, day, hour, minute}) {
            wheel.addChangingListener(this);
        }
        updateTitle();

        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void show(View anchor) {
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v == sure) {
            target.setText(picked());
        }
        popup.dismiss();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == year || wheel == month) {
            // The day stays, or becomes the month's last day when the month is shorter.
            int days = daysInMonth();
            setWheel(day, numbers(1, days, "%02d"), Math.min(day.getCurrentItem(), days - 1));
        }
        updateTitle();
    }

    private void setWheel(WheelView wheel, String[] items, int current) {
        wheel.setViewAdapter(new DateWheelAdapter(context, items, current) {
            @Override
            protected void configureTextView(TextView view) {
                super.configureTextView(view);
                view.setTextColor(textColor);
            }
        });
        wheel.setCurrentItem(current);
    }

    private int daysInMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(firstYear + year.getCurrentItem(), month.getCurrentItem(), 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private String picked() {
        return String.format(Locale.US, "%d-%02d-%02d %02d:%02d", firstYear + year.getCurrentItem(), month.getCurrentItem() + 1,
                day.getCurrentItem() + 1, hour.getCurrentItem(), minute.getCurrentItem());
    }

    private void updateTitle() {
        title.setText(picked());
    }

    /** count numbers from first on, each in format. */
    private static String[] numbers(int first, int count, String format) {
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = String.format(Locale.US, format, first + i);
        }
        return items;
    }
}
