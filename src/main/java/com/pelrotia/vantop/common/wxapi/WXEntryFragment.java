package com.pelrotia.vantop.common.wxapi;

import com.pelrotia.vantop.base.ActionBarFragment;

/**
 * Base of the post lists under the action bar. The adapter records here the post it opened (id,
 * staffNo, forWardId and its row position), so the list reloads just that row when it shows
 * again; isRefresh asks for the whole list instead.
 */
public abstract class WXEntryFragment extends ActionBarFragment {
	public String id, staffNo, forWardId;
	/** -1: no row waits to be reloaded. */
	public int position = -1;
	public boolean isRefresh;
}
