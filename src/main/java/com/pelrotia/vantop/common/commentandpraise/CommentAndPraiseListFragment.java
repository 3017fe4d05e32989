/*
 * Hosts a two-tab pager for one item given by type and typeid, with comments on tab 0 and praises
 * on tab 1. The create overloads store the arguments that onCreate reads back. initView builds a
 * comment child and a praise child, registers itself as their CountListener and as the page
 * listener, and sets the tab titles from the starting counts. Later counts and scroll events go to
 * the in-layout indicator and, if one was set, to the indicator from setActionView.
 */
package com.pelrotia.vantop.common.commentandpraise;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.TabViewPagerAdapter;
import com.pelrotia.vantop.base.BaseFragment;
import com.pelrotia.vantop.common.CountListener;
import com.pelrotia.vantop.view.TabInfo;
import com.pelrotia.vantop.view.TitleIndicator;

import java.util.ArrayList;
import java.util.List;

public class CommentAndPraiseListFragment extends BaseFragment implements CountListener,ViewPager.OnPageChangeListener{
	public static final  String TYPE="type";
	public static final  String TYPEID="typeid";
	public static final  String COMMENTNUM="commentnum";
	public static final  String PRAISENUM="praisenum";
	public static final  String DING="ding";
	public static final  String SHOWTYPE="showtype";
	private int type;
	private String typeid;
	private int commentNum;
	private int praiseNum;
	private int showType;
	private ViewPager mViewPager;
	private  TitleIndicator mTitleIndicator;
	private TitleIndicator mActionTitleIndicator;
	private CommentListFragment mCommentFragment;
	private PraiseListFragment mPraiseFragment;
	private boolean isHelp;
	
	/**
	 * Must be called before initView for this indicator to receive the tabs in init; one set later
	 * gets only title and scroll updates.
	 */
	public void setActionView(TitleIndicator titleIndicator){
		mActionTitleIndicator = titleIndicator;
	}
	
	public CommentAndPraiseListFragment(){
		super();
		isHelp = false;
	}
	
	/**
	 * Omits DING, so onCreate reads isHelp as false and the praise tab uses the plain praise
	 * label.
	 */
	public static CommentAndPraiseListFragment create(int type,String id,int commentNum,int praiseNum, int showType){
		CommentAndPraiseListFragment fragment =new CommentAndPraiseListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE, type);
		bundle.putString(TYPEID, id);
		bundle.putInt(COMMENTNUM, commentNum);
		bundle.putInt(PRAISENUM, praiseNum);
		bundle.putInt(SHOWTYPE, showType);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static CommentAndPraiseListFragment create(int type,String id,int commentNum,int praiseNum,boolean isHelp, int showType){
		CommentAndPraiseListFragment fragment =new CommentAndPraiseListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE, type);
		bundle.putString(TYPEID, id);
		bundle.putInt(COMMENTNUM, commentNum);
		bundle.putInt(PRAISENUM, praiseNum);
		bundle.putBoolean(DING, isHelp);
		bundle.putInt(SHOWTYPE, showType);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Fills the arguments of a fragment the caller already holds instead of creating one, and
	 * returns that same instance.
	 */
	public static CommentAndPraiseListFragment create(int type,String id,int commentNum,int praiseNum,boolean isHelp, int showType,CommentAndPraiseListFragment fragment){
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE, type);
		bundle.putString(TYPEID, id);
		bundle.putInt(COMMENTNUM, commentNum);
		bundle.putInt(PRAISENUM, praiseNum);
		bundle.putBoolean(DING, isHelp);
		bundle.putInt(SHOWTYPE, showType);
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the counts, type and showType stay 0, typeid stays null and isHelp
		// keeps false.
		if (getArguments() != null) {
			type= getArguments().getInt(TYPE);
			typeid = getArguments().getString(TYPEID);
			commentNum = getArguments().getInt(COMMENTNUM);
			praiseNum = getArguments().getInt(PRAISENUM);
			isHelp = getArguments().getBoolean(DING);
			showType = getArguments().getInt(SHOWTYPE);
		}
	}
	
	/**
	 * Rewrites both titles from explicit counts, and is skipped while the fragment is not added,
	 * because getString needs an attached context.
	 */
	public void refreshCount(int comment,int praiseNum){
		if(isAdded()) {
			if(mActionTitleIndicator!=null){
				mActionTitleIndicator.updateTitle(0, getString(R.string.comment)+" "+comment);
				// With isHelp set, tab 1 uses the help_praise string; for example, praiseNum 3
				// gives that string followed by " 3".
				mActionTitleIndicator.updateTitle(1, isHelp? getString(R.string.help_praise)+" "+praiseNum :getString(R.string.praise)+" "+praiseNum);
			}
			mTitleIndicator.updateTitle(0, getString(R.string.comment)+" "+comment);
			mTitleIndicator.updateTitle(1, isHelp? getString(R.string.help_praise)+" "+praiseNum :getString(R.string.praise)+" "+praiseNum);
		}
	}
	
	/**
	 * This and refreshPraise delegate to children that only exist after initView, so neither may
	 * be called earlier.
	 */
	public void refreshComment(){
		mCommentFragment.refresh();
	}
	
	public void refreshPraise(){
		mPraiseFragment.refresh();
	}
	
	@Override
	protected int initLayoutId() {
		return R.layout.commentandpraiselist_fragment_layout;
	}

	@Override
	protected void initView(View view) {
		mViewPager = (ViewPager) view.findViewById(R.id.id_viewpager);
		mTitleIndicator = (TitleIndicator) view.findViewById(R.id.title_indicator);
		// Both children get the same type and typeid and report to this fragment, so their counts
		// arrive in commentsCount and praiseCount.
		mCommentFragment =CommentListFragment.create(type,typeid);
		mCommentFragment.setCountListener(this);
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		fragmentList.add(mCommentFragment);
		mPraiseFragment =PraiseListFragment.create(type,typeid);
		mPraiseFragment.setCountListener(this);
		fragmentList.add(mPraiseFragment);
		// The order of fragmentList sets the page index: comments at 0, praises at 1. This matches
		// the TabInfo ids and the indices passed to updateTitle.
		TabViewPagerAdapter fragmentViewPagerAdapter = new TabViewPagerAdapter(getChildFragmentManager(), fragmentList);
		mViewPager.setAdapter(fragmentViewPagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		List<TabInfo> tabs = new ArrayList<TabInfo>();
		tabs.add(new TabInfo(0, getString(R.string.comment)+" "+commentNum, CommentListFragment.class));
		tabs.add(new TabInfo(1, isHelp?getString(R.string.help_praise)+" "+praiseNum :getString(R.string.praise)+" "+praiseNum, PraiseListFragment.class));
		// Both indicators start on tab 0 and share the same pager and tab list.
		mTitleIndicator.init(0,tabs, mViewPager);
		if(mActionTitleIndicator!=null)
		mActionTitleIndicator.init(0,tabs, mViewPager);
	}



	@Override
	protected void initData() {

	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}

	@Override
	public void commentsCount(int count) {
		// Negative counts are clamped; for example, -1 is shown as the comment label followed by "
		// 0".
		if(count<0){
			count=0;
		}
		if(mActionTitleIndicator!=null)
			mActionTitleIndicator.updateTitle(0, getString(R.string.comment)+" "+count);
		mTitleIndicator.updateTitle(0, getString(R.string.comment)+" "+count);

	}

	@Override
	public void praiseCount(int count) {
		// Clamps as commentsCount does, and picks tab 1's label by isHelp as refreshCount does.
		if(count<0){
			count=0;
		}
		if(mActionTitleIndicator!=null)
			mActionTitleIndicator.updateTitle(1, isHelp? getString(R.string.help_praise)+" "+count :getString(R.string.praise)+" "+count);
		mTitleIndicator.updateTitle(1, isHelp?getString(R.string.help_praise)+" "+count :getString(R.string.praise)+" "+count);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Converts the pager position to a pixel offset, since each page spans the pager width
		// plus the page margin; for example, width 720, margin 0, position 1 and 120 px into the
		// next page give 840.
		if(mActionTitleIndicator!=null)
			mActionTitleIndicator.onScrolled((mViewPager.getWidth() + mViewPager.getPageMargin())  * position + positionOffsetPixels);
		mTitleIndicator.onScrolled((mViewPager.getWidth() + mViewPager.getPageMargin())  * position + positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the selected tab of both indicators in step with the pager.
		if(mActionTitleIndicator!=null)
			mActionTitleIndicator.onSwitched(position);
		mTitleIndicator.onSwitched(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
}
