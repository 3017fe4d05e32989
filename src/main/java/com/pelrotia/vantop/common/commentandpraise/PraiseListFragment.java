package com.pelrotia.vantop.common.commentandpraise;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.api.JsonDataFactory;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.base.BaseFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.common.CountListener;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.models.Entity;

import org.json.JSONObject;

/**
 * Tab 1 of CommentAndPraiseListFragment: everyone who praised the share (type 1) or help post
 * (type 2) typeid. The number goes to the count listener.
 */
public class PraiseListFragment extends BaseFragment {
	private static final String TYPE = "type", TYPEID = "typeid";

	@Inject
	AvatarController avatarController;
	private int type;
	private String typeid;
	private CountListener countListener;
	private ListView listView;
	private View emptyView;
	private final Adapter adapter = new Adapter();

	public static PraiseListFragment create(int type, String typeid) {
		PraiseListFragment fragment = new PraiseListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE, type);
		bundle.putString(TYPEID, typeid);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setCountListener(CountListener countListener) {
		this.countListener = countListener;
	}

	/** Loads the praisers again, e.g. after the user praised the post. */
	public void refresh() {
		if (isAdded()) {
			initData();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getInt(TYPE);
		typeid = getArguments().getString(TYPEID);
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
	protected void initData() {
		new NetEntityAsyncTask<Entity>(getActivity()) {
			@Override
			protected Entity doInBackground() throws Exception {
				return type == 2 ? net().helpDetail(typeid, "", "") : net().shareDetail(typeid, "", "");
			}

			@Override
			protected void success(Entity entity) throws Exception {
				JSONObject post = new JSONObject(entity.responce).getJSONObject("data");
				adapter.dataSource.clear();
				adapter.dataSource.addAll(JsonDataFactory.getDataArray(NewUser.class, post.getJSONArray("prise_list")));
				adapter.notifyDataSetChanged();
				if (countListener != null) {
					countListener.praiseCount(adapter.getCount());
				}
			}
		}.execute();
	}

	@Override
	protected void initEvent() {
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}

	private class Adapter extends DataAdapter<NewUser> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.praiselist_item_layout, parent, false);
			}
			NewUser user = dataSource.get(position);
			avatarController.setAvatarViewByUrl(user.photo, (ImageView) convertView.findViewById(R.id.photo));
			((TextView) convertView.findViewById(R.id.user_name)).setText(user.name);
			return convertView;
		}
	}
}
