/*
 * Shows a bottom popup holding a wheel of strings and writes the chosen one into a TextView.
 * picker builds a focusable popup, and showItemPicker shows it. It then wires the OK and cancel
 * buttons, fills the wheel from the list, starts it at currentIndex and widens it to the screen.
 * OK sets the text to the selected string and stores its index as the view's tag. Cancel only
 * dismisses.
 */
package com.pelrotia.vantop.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.DateWheelAdapter;

import java.util.List;

import kankan.wheel.widget.WheelView;

public class ItemPicker {
	private int currentIndex;
	private List<String> list;
	private TextView textView;
	private Context mContext;

	public ItemPicker(Context mContext, TextView textView, List<String> list,
			int currentIndex) {
		this.mContext = mContext;
		this.textView = textView;
		this.list = list;
		this.currentIndex = currentIndex;

	}

	public void showItemPicker() {
		final PopupWindow popup = picker(R.layout.prcjer_item);
		final View contentView = popup.getContentView();
		// The popup is anchored to the TextView's window at the bottom centre. Its child views are
		// looked up after it is shown.
		popup.showAtLocation(textView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		final Button okButton = (Button)contentView. findViewById(R.id.wheel_ok);
		final Button cancelButton =(Button)contentView. findViewById(R.id.wheel_cancel);
		final WheelView wheelView = (WheelView)contentView. findViewById(R.id.wheel_view);

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view == okButton) {
					int Idx = wheelView.getCurrentItem();
					// If the wheel index is not within the list, OK does nothing and the popup
					// stays open.
					if (list.size() > Idx) {
						textView.setText(list.get(Idx));
						// The tag holds the chosen index as an Integer, so callers can read the
						// position as well as the text.
						textView.setTag(Idx);
						popup.dismiss();
					}
				} else if (view == cancelButton) {
					popup.dismiss();
				}
			}
		};
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		DateWheelAdapter adapter = null;
		String[] listArray = list.toArray(new String[0]);
		
			adapter = new DateWheelAdapter(mContext, listArray,currentIndex);
		wheelView.setViewAdapter(adapter);
		// With a list of three items and currentIndex 1, the wheel opens on the second item.
		wheelView.setCurrentItem(currentIndex);
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// The wheel's layout width is set to the display width in pixels.
		wheelView.getLayoutParams().width = width;

	}

	public PopupWindow picker(int res) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(res, null, false);

		final PopupWindow popup = new PopupWindow(mContext);
		popup.setContentView(view);
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		// Focus and a non-null transparent background let the outside-touch setting below close
		// the popup.
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));

		popup.setOutsideTouchable(true); // outside touch to exit
		popup.setTouchable(true);
		return popup;
	}

}
