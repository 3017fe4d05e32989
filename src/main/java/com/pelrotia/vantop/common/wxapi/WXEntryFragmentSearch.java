package com.pelrotia.vantop.common.wxapi;

import com.pelrotia.vantop.base.SearchBaseFragment;

/**
 * WXEntryFragment's row reload under the search title bar instead of the action bar.
 */
public abstract class WXEntryFragmentSearch extends SearchBaseFragment {
	public String id, staffNo, forWardId;
	/** -1: no row waits to be reloaded. */
	public int position = -1;
	public boolean isRefresh;
}
