package com.pelrotia.vantop.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.Controller;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Base screen fragment whose layout is wrapped in the shared action bar with a back button; the
 * fragment twin of ActionBarActivity.
 */
public class ActionBarFragment extends RoboFragment implements View.OnClickListener {

	@Inject
	protected Controller controller;

	@InjectView(R.id.actionbar_title)
	protected TextView titleView;

	@InjectView(R.id.actionbar_left)
	protected Button backButton;

	/**
	 * The layout inside the action bar; onCreateView returns it.
	 */
	protected View createContentView(int layoutResID) {
		return controller.createActionBar(layoutResID);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == backButton)
			getActivity().onBackPressed();
	}
}
