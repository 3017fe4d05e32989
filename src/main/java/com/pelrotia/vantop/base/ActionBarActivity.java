package com.pelrotia.vantop.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.Controller;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * Base screen whose layouts are wrapped in a shared action bar with a back button.
 */
public class ActionBarActivity extends RoboFragmentActivity implements android.view.View.OnClickListener{

	@Inject
	protected Controller controller;
	
	@InjectView(R.id.actionbar_title)
	protected TextView titleView;
	
	@InjectView(R.id.actionbar_left)
	protected Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller.setLocale(null);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Every layout is wrapped by the controller, which supplies actionbar_title and
		// actionbar_left. The views are injected once the content is set, before or after onCreate.
		super.setContentView(controller.createActionBar(layoutResID));
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == backButton)
			finish();
	}
}
