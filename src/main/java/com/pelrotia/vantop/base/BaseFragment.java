package com.pelrotia.vantop.base;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.pelrotia.vantop.controllers.Controller;

import roboguice.fragment.RoboFragment;

/**
 * A page fragment built from hooks: its layout, then initView, initData and initEvent once the
 * views are injected. Searches of the host screen reach it through searchRequest.
 */
public abstract class BaseFragment extends RoboFragment implements View.OnClickListener {

	@Inject
	protected Controller controller;

	protected abstract int initLayoutId();

	protected abstract void initView(View root);

	protected abstract void initData();

	protected abstract void initEvent();

	protected abstract boolean onBackPressed();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(initLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
		initData();
		initEvent();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * A search of the host screen; pages that can be searched override it.
	 */
	public void searchRequest(String keyword, String start, String end) {
	}

	public void searchRequest(String keyword, String start, String end, String type) {
	}

	protected Application getApplication() {
		return getActivity().getApplication();
	}
}
