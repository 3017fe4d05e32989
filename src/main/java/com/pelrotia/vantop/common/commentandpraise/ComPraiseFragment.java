/*
 * Shows the praise and comment section of one shared item, read from a JSON string given at
 * creation. create stores type, id, position and JSON in the arguments, and onCreate reads them
 * back. initData parses the item and the current user, then fills a praise-user grid and a comment
 * list. add, remove and refreshComment later update those adapters and show or hide each section
 * depending on whether it is empty.
 */
package com.pelrotia.vantop.common.commentandpraise;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.CommentItemAdapter;
import com.pelrotia.vantop.adapter.UserImageGridAdapter;
import com.pelrotia.vantop.api.Comment;
import com.pelrotia.vantop.api.JsonDataFactory;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.api.SharedListItem;
import com.pelrotia.vantop.base.BaseFragment;
import com.pelrotia.vantop.utils.PublishUtils;
import com.pelrotia.vantop.view.NoScrollGridView;
import com.pelrotia.vantop.view.NoScrollListview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ComPraiseFragment extends BaseFragment{
	public static final  String TYPE="type";
	public static final  String TYPEID="typeid";
	public static final  String POSITION="position";
	private static final int CALLBACK_PRAISE =  1;
	private static final int CALLBACK_COMMENT = 2;
	private int type;
	private String typeid;
	private int position;
	private String json;
	private NoScrollGridView mGridView;
	private NoScrollListview mCommentListView;
	private UserImageGridAdapter mUserAdapter;
	private CommentItemAdapter mCommentAdapter;
	private View mPraiseView;
	private View mSpitLine;
	private List<NewUser> users = new ArrayList<NewUser>();
	private SharedListItem data;
	private NewUser user;
	private View mCommentView;

	/**
	 * The JSON goes under the literal key "json", not a constant; onCreate must read the same key,
	 * so renaming it on one side only loses the value.
	 */
	public static ComPraiseFragment create(int type,String id,int position,String json){
		ComPraiseFragment fragment =new ComPraiseFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE, type);
		bundle.putString(TYPEID, id);
		bundle.putInt(POSITION, position);
		bundle.putString("json",json);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Rebuilds the comment adapter from data; it does nothing until initData has parsed data
	 * successfully.
	 */
	public void refreshComment(){
		if (data != null) loadCommentsData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults: type and position 0, typeid and json
		// null.
		if (getArguments() != null) {
			type= getArguments().getInt(TYPE);
			typeid = getArguments().getString(TYPEID);
			position = getArguments().getInt(POSITION);
			json = getArguments().getString("json");
		}
	}
	
	@Override
	protected int initLayoutId() {
		return R.layout.compraise;
	}

	@Override
	protected void initView(View view) {
		ImageView praiseImg= (ImageView) view.findViewById(R.id.praise_ico);
		// Help items show a different praise icon; every other type keeps the layout's default
		// image.
		if(this.type==PublishUtils.COMMENTTYPE_HELP){
			praiseImg.setImageResource(R.drawable.to_top_ed);
		}
		mGridView = (NoScrollGridView)view.findViewById(R.id.praise_image);
		mCommentListView = (NoScrollListview)view.findViewById(R.id.comment_list);
		mCommentListView.setItemClick(true);
		mPraiseView = view.findViewById(R.id.praise_view);
		mSpitLine=view.findViewById(R.id.comment_line);
		mCommentView = view.findViewById(R.id.comment_view);
	}

	@Override
	protected void initData() {
		// A parse failure is only printed; data and user stay unset and nothing is shown.
		try {
			data = JsonDataFactory.getData(SharedListItem.class,new JSONObject(json).getJSONObject("data"));
			user = data.getData(NewUser.class);
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Stops here when parsing failed, so neither adapter is created and contains and the
		// getters fall back to false or null.
		if (data == null) return;
		loadPraiseData();
		loadCommentsData();
	}

	@Override
	protected void initEvent() {

	}

	/**
	 * Builds a new adapter over users on each call, using views looked up in initView, and shows
	 * the praise row and its divider only when users is non-empty.
	 */
	private void loadPraiseData(){
		try {
			// The key is "prise_list" as sent; if parsing fails, users keeps its previous value
			// (at first an empty list).
			users= JsonDataFactory.getDataArray(NewUser.class,data.getJson().getJSONArray("prise_list"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mUserAdapter = new UserImageGridAdapter(controller, mGridView, getActivity(), users);
		mGridView.setAdapter(mUserAdapter);
		if(users.isEmpty()) {
			mPraiseView.setVisibility(View.GONE);
			mSpitLine.setVisibility(View.GONE);
		}
		else {
			mSpitLine.setVisibility(View.VISIBLE);
			mPraiseView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Passes the item's topicId, the viewer's user id and type to a new adapter, then gives it
	 * position and typeid from the arguments; an empty list hides the comment section.
	 */
	private void loadCommentsData(){
		List<Comment> comments = data.getArrayData(Comment.class);
		// The empty string is used when the user could not be read from the item.
		String uid = "";
		if(user!=null) uid = user.userid;
		mCommentAdapter = new CommentItemAdapter(getActivity(), comments,data.topicId, controller,uid,type);
		mCommentAdapter.setPosition(position);
		mCommentAdapter.setTypeId(typeid);
		mCommentListView.setAdapter(mCommentAdapter);
		if(comments.isEmpty()) {
			mCommentView.setVisibility(View.GONE);
		}
		else {
			mCommentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false before loadPraiseData has created the adapter; after that the adapter decides
	 * membership.
	 */
	public boolean contains(NewUser user){
		if(mUserAdapter == null) return false;
		return mUserAdapter.contains(user);
	}
	
	/**
	 * Like getCommentList, this returns null rather than an empty list until the matching adapter
	 * exists, so callers must check for null.
	 */
	public List<NewUser> getPraiseList(){
		if(mUserAdapter == null) return null;
		return mUserAdapter.getList();
	}
	
	public List<Comment> getCommentList(){
		if(mCommentAdapter == null) return null;
		return mCommentAdapter.getList();
	}
	
	/**
	 * Applies the same visibility rule as loadPraiseData, so removing the last user hides the row
	 * and the divider; it does nothing before the adapter exists.
	 */
	public void remove(NewUser user){
		if(mUserAdapter != null) {
			mUserAdapter.remove(user);
			if(mUserAdapter.isEmpty()) {
				mPraiseView.setVisibility(View.GONE);
				mSpitLine.setVisibility(View.GONE);
			}
			else {
				mSpitLine.setVisibility(View.VISIBLE);
				mPraiseView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Counterpart of remove: after the add, the row shows unless the adapter still reports empty.
	 */
	public void add(NewUser user){
		if(mUserAdapter != null) {
			mUserAdapter.add(user);
			if(mUserAdapter.isEmpty()) {
				mPraiseView.setVisibility(View.GONE);
				mSpitLine.setVisibility(View.GONE);
			}
			else {
				mSpitLine.setVisibility(View.VISIBLE);
				mPraiseView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Returns false on every back press; BaseFragment decides what false means.
	 */
	@Override
	protected boolean onBackPressed() {
		return false;
	}
}
