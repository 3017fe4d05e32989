package com.pelrotia.vantop.base;

import android.os.Bundle;
import android.view.View;

/**
 * A pager page that calls lazyLoad the first time it is shown with its views ready.
 */
public abstract class LazyLoadFragment extends BaseFragment {

	private boolean prepared;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		prepared = true;
		loadIfShown();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		loadIfShown();
	}

	private void loadIfShown() {
		if (prepared && getUserVisibleHint()) {
			prepared = false;
			lazyLoad();
		}
	}

	protected void lazyLoad() {
	}
}
