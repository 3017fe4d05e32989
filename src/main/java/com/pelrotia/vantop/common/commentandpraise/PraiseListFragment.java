/*
 * Reuses CommentListFragment's fetch of the post detail but lists the users in its "prise_list"
 * array instead of the comments. The parent builds a new adapter on every load. This one keeps a
 * single adapter, attached in initEvent, and show replaces its rows in place and reports their
 * number.
 */
package com.pelrotia.vantop.common.commentandpraise;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.api.JsonDataFactory;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.AvatarController;

import org.json.JSONObject;

/**
 * Tab 1 of CommentAndPraiseListFragment: everyone who praised the share (type 1) or help post
 * (type 2) typeid, loaded as the comments are. The number goes to the count listener.
 */
public class PraiseListFragment extends CommentListFragment {
	@Inject
	AvatarController avatarController;
	/**
	 * Made with the fragment and kept across refreshes, so refresh only changes the rows.
	 */
	private final Adapter adapter = new Adapter();

	public static PraiseListFragment create(int type, String typeid) {
		return with(new PraiseListFragment(), type, typeid);
	}

	@Override
	protected int initLayoutId() {
		return R.layout.praiselist_fragment_layout;
	}

	@Override
	protected void initView(View root) {
		listView = (ListView) root.findViewById(R.id.praise_list);
		emptyView = root.findViewById(R.id.empty);
	}

	@Override
	protected void show(JSONObject data) throws Exception {
		// Clearing first makes a refresh replace the list instead of adding to it.
		adapter.dataSource.clear();
		// Each array element must be an object; NewUser keeps its userid, name and photo.
		adapter.dataSource.addAll(JsonDataFactory.getDataArray(NewUser.class, data.getJSONArray("prise_list")));
		adapter.notifyDataSetChanged();
		if (countListener != null) {
			countListener.praiseCount(adapter.getCount());
		}
	}

	@Override
	protected void initEvent() {
		listView.setEmptyView(emptyView);
		// Attached once here; later loads only notify it of new rows.
		listView.setAdapter(adapter);
	}

	private class Adapter extends DataAdapter<NewUser> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused when possible, and their views are looked up again on each call.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.praiselist_item_layout, parent, false);
			}
			NewUser user = dataSource.get(position);
			avatarController.setAvatarViewByUrl(user.photo, (ImageView) convertView.findViewById(R.id.photo));
			((TextView) convertView.findViewById(R.id.user_name)).setText(user.name);
			return convertView;
		}
	}
}
