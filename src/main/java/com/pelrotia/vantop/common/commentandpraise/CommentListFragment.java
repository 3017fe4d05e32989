/*
 * Fetches a share or help post's details and lists its comments. create and with store type and
 * typeid as arguments, and onCreate reads them back. The BaseFragment hooks then inflate the
 * layout, find the list, fetch the post in initData and attach the empty view. show is the step
 * subclasses replace to display another part of the same response, and refresh runs the fetch
 * again while the fragment is attached.
 */
package com.pelrotia.vantop.common.commentandpraise;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.CommentItemAdapter;
import com.pelrotia.vantop.api.Comment;
import com.pelrotia.vantop.api.JsonDataFactory;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.api.SharedListItem;
import com.pelrotia.vantop.base.BaseFragment;
import com.pelrotia.vantop.common.CountListener;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.utils.PublishUtils;

import org.json.JSONObject;

/**
 * Tab 0 of CommentAndPraiseListFragment: every comment on the share (type 1) or help post
 * (type 2) typeid. The number goes to the count listener.
 */
public class CommentListFragment extends BaseFragment {
	private static final String TYPE = "type", TYPEID = "typeid";

	protected int type;
	protected String typeid;
	protected CountListener countListener;
	protected ListView listView;
	protected View emptyView;

	public static CommentListFragment create(int type, String typeid) {
		return with(new CommentListFragment(), type, typeid);
	}

	/** Gives the fragment the post it lists. */
	static <T extends CommentListFragment> T with(T fragment, int type, String typeid) {
		// Generic so a subclass gets the same argument keys and its own type back.
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE, type);
		bundle.putString(TYPEID, typeid);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setCountListener(CountListener countListener) {
		this.countListener = countListener;
	}

	/** Loads the list again, e.g. after the user commented or praised. */
	public void refresh() {
		// Skipped when not attached, since initData needs getActivity and the views.
		if (isAdded()) {
			initData();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments set through with; a fragment built another way has none to read.
		type = getArguments().getInt(TYPE);
		typeid = getArguments().getString(TYPEID);
	}

	@Override
	protected int initLayoutId() {
		return R.layout.commentlist_fragment_layout;
	}

	@Override
	protected void initView(View root) {
		listView = (ListView) root.findViewById(R.id.comment_list);
		emptyView = root.findViewById(R.id.view_01);
	}

	@Override
	protected void initData() {
		new NetEntityAsyncTask<Entity>(getActivity()) {
			@Override
			protected Entity doInBackground() throws Exception {
				// Type COMMENTTYPE_HELP asks for help details and every other type asks for share
				// details, each with two empty strings.
				return type == PublishUtils.COMMENTTYPE_HELP ? net().helpDetail(typeid, "", "") : net().shareDetail(typeid, "", "");
			}

			@Override
			protected void success(Entity entity) throws Exception {
				// The response text must hold a "data" object, or JSONException is thrown here.
				show(new JSONObject(entity.responce).getJSONObject("data"));
			}
		}.execute();
	}

	/** Shows the post's comments and hands on their number. */
	protected void show(JSONObject data) throws Exception {
		SharedListItem post = JsonDataFactory.getData(SharedListItem.class, data);
		// A post with no author gives the adapter an empty userid.
		NewUser author = post.getData(NewUser.class);
		CommentItemAdapter adapter = new CommentItemAdapter(getActivity(), post.getArrayData(Comment.class), post.topicId,
				controller, author == null ? "" : author.userid, type);
		adapter.setTypeId(typeid);
		listView.setAdapter(adapter);
		if (countListener != null) {
			// The count is the number of adapter rows, i.e. the number of comments listed.
			countListener.commentsCount(adapter.getCount());
		}
	}

	@Override
	protected void initEvent() {
		// The empty view also shows before the first load, while the list has no adapter.
		listView.setEmptyView(emptyView);
	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}
}
