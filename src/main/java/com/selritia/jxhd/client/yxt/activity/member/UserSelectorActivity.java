/*
 * Lets the user pick recipients from two ViewPager pages, a school page and a group page, and
 * returns the picks as result extras. Each page's data is fetched on a worker thread the first
 * time the page is shown. It is stored in listGroupMemberArrayList at the page index, then turned
 * on the UI thread into a UserSelectorAdapter kept in listAdapters at the same index. The search
 * box and the select-all box act on the current page's adapter. On submit, setCheckedDataResult
 * reads the checked state from the loaded lists and builds names and id sets into mBundle, and the
 * activity finishes with RESULT_OK.
 */
package com.selritia.jxhd.client.yxt.activity.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.member.GroupMember;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.MemberService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.client.yxt.util.ui.floatingGroupExpandable.FloatingGroupExpandableListView;
import com.selritia.jxhd.client.yxt.util.ui.floatingGroupExpandable.WrapperExpandableListAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class UserSelectorActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener, NLTopbar.OnReloadListener {
	public CheckBox mCheckBoxChoiceAll;
	private EditText mEditTextSearche;
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * mBundle, mMemberSet, mGroupMemberSet, mGroupSet and mTeacherGroupMember are scratch state
	 * that each setCheckedDataResult call rebuilds.
	 */
	private Bundle mBundle;
	private LinkedHashSet<Member> mMemberSet;
	/**
	 * One entry per page, in the same order as listViews; a page's slot is absent or null until
	 * its fetch succeeds.
	 */
	private ArrayList<ArrayList<GroupMember>> listGroupMemberArrayList = new ArrayList<ArrayList<GroupMember>>();
	/**
	 * Page-aligned as well; a null entry marks a page whose adapter is not built yet, which
	 * getViewPagerList takes as the cue to fetch.
	 */
	private ArrayList<UserSelectorAdapter> listAdapters = new ArrayList<UserSelectorAdapter>();
	private ArrayList<View> listViews = new ArrayList<View>();
	private MemberService service = new MemberService();
	private GroupMember mTeacherGroupMember;
	/**
	 * One flag per page, so a second getData call for a page whose fetch is still running does
	 * nothing.
	 */
	private boolean[] isLoadingData = new boolean[2];
	private LinkedHashSet<GroupMember> mGroupMemberSet;
	private LinkedHashSet<GroupMember> mGroupSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run first, since it sets the content view and finds the edit text and
		// checkbox that initSearchBar wires up. Page 0 is requested last so the school page starts
		// loading at once.
		initView();
		initSearchBar();
		initViewPager();
		getViewPagerList(0);
	}

	private void initView() {
		setContentView(R.layout.user_selector);
		mNLTopbar.setSubmitListener("确定", this);
		mNLTopbar.setProgressBarVisibility(true);
		mCheckBoxChoiceAll = (CheckBox) findViewById(R.id.cb_choice_all);
		mEditTextSearche = (EditText) findViewById(R.id.et_serchContact);
	}

	private void initSearchBar() {
		// The runnable refilters only the current page; the other page picks up the text when it
		// is next shown, in getViewPagerList.
		Tools.addClearToEditText(new Runnable() {
			public void run() {
				doFilter();
			}
		}, mEditTextSearche);
		
		// While the current page is still loading there is no adapter, so the click changes
		// nothing.
		mCheckBoxChoiceAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserSelectorAdapter mAdapter = getCureentAdapter();
				if (mAdapter != null) {
					mAdapter.choiceAll(mCheckBoxChoiceAll.isChecked());
				}
			}
		});
	}

	private void initViewPager() {
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		// Both pages inflate the same layout; each holds its own listview, progressbar and no-data
		// view, found later by page index.
		listViews.add(mLayoutInflater.inflate(
				R.layout.layout_floating_group_expandable, null));
		listViews.add(mLayoutInflater.inflate(
				R.layout.layout_floating_group_expandable, null));

		mViewPager = (ViewPager) findViewById(R.id.vPager);
		mViewPagerAdapter = new ViewPagerAdapter(listViews, mViewPager);
		mNLTopbar.showRadioButton(mViewPagerAdapter, "学校", "群组");
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageSelected(int index) {
				mViewPagerAdapter.setCureentRadioButtontIndex(index);
				mNLTopbar.setCheckRadioButton(index);
				// Switching pages syncs the top bar's radio buttons and then loads or refreshes
				// the newly shown page.
				getViewPagerList(index);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void getViewPagerList(int index) {
		try {
			// Adds a null placeholder for a page not seen yet. onCreate requests page 0 first, so
			// a later request for page 1 finds size 1 and appends.
			if (index >= listAdapters.size()) {
				listAdapters.add(index, null);
			}
			UserSelectorAdapter mAdapter = listAdapters.get(index);
			if (mAdapter != null) {
				// A built page reapplies the current search text, which may have changed while the
				// other page was shown.
				mAdapter.doFilter(Tools.getText(mEditTextSearche));
				mAdapter.changeChoiceAllVisibility();
			} else {
				// With no adapter yet, the fetch starts and select-all stays hidden until
				// initListView builds the adapter.
				getData(index);
				mCheckBoxChoiceAll.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	public void showSelectedNumber(boolean isZeroNotShow) {
		if (GroupMember.isPrincipal()) {
			return;
		}
		// A set, so a member checked under more than one group is counted once, as Member's
		// equality decides.
		HashSet<Member> mCheckMemberSet = new HashSet<Member>();
		for (ArrayList<GroupMember> mGroupMemberList : listGroupMemberArrayList) {
			if (mGroupMemberList != null) {
				for (GroupMember mGroupMember : mGroupMemberList) {
					mCheckMemberSet.addAll(mGroupMember.getCheckedMember());
				}
			}
		}
		// With no checks, passing true leaves the top bar as it was, while false shows 0.
		if (!isZeroNotShow || mCheckMemberSet.size() > 0) {
			mNLTopbar.showSelectedNumber(mCheckMemberSet.size());
		}
	}

	private UserSelectorAdapter getCureentAdapter() {
		UserSelectorAdapter mAdapter = null;
		try {
			// The index is taken modulo the page count of 2. If the current page has no slot yet,
			// get throws, the exception is logged and null is returned, which callers treat as no
			// adapter.
			mAdapter = listAdapters
					.get(mViewPagerAdapter.cureentRadioButtontIndex
							% listViews.size());
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
		return mAdapter;
	}

	private void doFilter() {
		UserSelectorAdapter mAdapter = getCureentAdapter();
		if (mAdapter != null) {
			mAdapter.doFilter(Tools.getText(mEditTextSearche));
		}
	}

	public boolean isSearchTextEmpty() {
		return Tools.isEmpty(mEditTextSearche);
	}

	private void getData(final int index) {
		// The flag is set before the worker starts, so a repeat call for this page during a fetch,
		// from reselecting the page or from errorReload, is ignored.
		if (!isLoadingData[index]) {
			isLoadingData[index] = true;
			final View mProgressbar = listViews.get(index).findViewById(
					R.id.progressbar);
			mProgressbar.setVisibility(View.VISIBLE);

			new Thread(new Runnable() {
				public void run() {
					try {
						ArrayList<GroupMember> mGroupMemberList = null;
						if (index == 0) {
							mGroupMemberList = service.getMemberList();
						} else {
							mGroupMemberList = service.getMemberListForGroup();
						}
						// A null result is turned into an exception so it takes the same error
						// path as a failed request.
						if (mGroupMemberList == null) {
							throw new UnCatchException();
						}
						// Stores at index rather than appending, so the result lines up with its
						// page. Missing slots before it are padded with null.
						while (listGroupMemberArrayList.size() <= index) {
							listGroupMemberArrayList.add(null);
						}
						listGroupMemberArrayList.set(index, mGroupMemberList);
						Utils.runOnUiThread(new Runnable() {
							public void run() {
								isLoadingData[index] = false;
								// The adapter is built here on the UI thread because initListView
								// touches views.
								initListView(index);
								mProgressbar.setVisibility(View.GONE);
							}
						});
					} catch (Exception e) {
						// The flag is reset here so errorReload can start a new load after a
						// failure. On success it is reset on the UI thread with the adapter.
						isLoadingData[index] = false;
						mNLTopbar.doErrorReload(e);
					}
				}
			}).start();
		}
	}

	private void initListView(int index) {
		View mMainView = listViews.get(index);
		FloatingGroupExpandableListView mFloatingGroupExpandableListView = (FloatingGroupExpandableListView) mMainView
				.findViewById(R.id.listview);
		mFloatingGroupExpandableListView.setGroupIndicator(null);

		ArrayList<GroupMember> mGroupMemberArrayList = listGroupMemberArrayList
				.get(index);
		UserSelectorAdapter mAdapter = new UserSelectorAdapter(this,
				mGroupMemberArrayList, index);
		WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(
				mAdapter);
		mFloatingGroupExpandableListView.setAdapter(wrapperAdapter);

		mFloatingGroupExpandableListView.setOnGroupClickListener(mAdapter);
		mFloatingGroupExpandableListView.setOnChildClickListener(mAdapter);

		// Pending search text is applied at once; with no text, a list of exactly one group is
		// expanded so its members show without a tap.
		if (!Tools.isEmpty(mEditTextSearche)) {
			mAdapter.doFilter(mEditTextSearche.getText());
		} else {
			if (mAdapter.getGroupCount() == 1) {
				mFloatingGroupExpandableListView.expandGroup(0);
			}
		}

		// An empty result hides the list and shows the page's no-data view instead.
		if (mGroupMemberArrayList == null || mGroupMemberArrayList.size() < 1) {
			Tools.setGone(mFloatingGroupExpandableListView);
			Tools.setVisible(mMainView.findViewById(R.id.ll_nodata));
		}
		mNLTopbar.setProgressBarVisibility(false);
		// Replaces the null placeholder that getViewPagerList put at this index.
		listAdapters.remove(index);
		listAdapters.add(index, mAdapter);
	}

	public void expandGroup(UserSelectorAdapter mAdapter) {
		// The page is found from the adapter's position in listAdapters, so this works only after
		// initListView has stored the adapter; otherwise indexOf gives -1 and get throws.
		FloatingGroupExpandableListView mFloatingGroupExpandableListView = (FloatingGroupExpandableListView) listViews
				.get(listAdapters.indexOf(mAdapter)).findViewById(
						R.id.listview);
		mFloatingGroupExpandableListView.setGroupIndicator(null);
		mFloatingGroupExpandableListView.expandGroup(0);
	}

	private void setCheckedDataResult() {
		// New containers on each submit so earlier picks don't carry over.
		mBundle = new Bundle();
		mMemberSet = new LinkedHashSet<Member>();
		mGroupSet = new LinkedHashSet<GroupMember>();
		mGroupMemberSet = new LinkedHashSet<GroupMember>();
		mTeacherGroupMember = null;
		// Order matters: getCheckedData fills the sets and mTeacherGroupMember, which the three
		// builders after it read.
		getCheckedData();
		getPersonalCheckedData();
		getClassCheckedData();
		getGroupCheckedData();

		// The bundle holds strings and new id sets built from these sets, not the sets themselves,
		// so emptying them leaves the result intact.
		if (mMemberSet != null) {
			mMemberSet.clear();
		}
		if (mGroupMemberSet != null) {
			mGroupMemberSet.clear();
		}
		if (mGroupSet != null) {
			mGroupSet.clear();
		}
	}

	private void getCheckedData() {
		// Page 0 must have loaded: before its first fetch succeeds the list is empty, get(0)
		// throws, and TbSubmit logs the error without finishing.
		ArrayList<GroupMember> mGroupMemberList = listGroupMemberArrayList
				.get(0);
		if (mGroupMemberList != null) {
			for (GroupMember mGroupMember : mGroupMemberList) {
				// A group checked as a whole is taken whole: type 1 becomes the teacher group,
				// where the last one wins if several are checked, and any other type counts as a
				// class. Only groups not checked as a whole contribute their individually checked
				// members.
				if (mGroupMember.isChecked()) {
					if (mGroupMember.type == 1) {
						mTeacherGroupMember = mGroupMember;
					} else {
						mGroupMemberSet.add(mGroupMember);
					}
				} else {
					LinkedHashSet<Member> mTempmMemberSet = mGroupMember
							.getCheckedMember();
					if (mTempmMemberSet != null) {
						mMemberSet.addAll(mTempmMemberSet);
					}
				}
			}
		}

		mGroupMemberList = null;
		// The group page counts only for principals and only once it has loaded.
		if (GroupMember.isPrincipal() && listGroupMemberArrayList.size() > 1) {
			mGroupMemberList = listGroupMemberArrayList.get(1);
		}
		if (mGroupMemberList != null) {
			for (GroupMember mGroupMember : mGroupMemberList) {
				if (mGroupMember.isChecked()) {
					mGroupSet.add(mGroupMember);
				}
			}
		}
	}

	private void getPersonalCheckedData() {
		StringBuffer mNameStr = null;
		HashSet<Long> mIdSet = new HashSet<Long>();
		// Teacher ids go into the same id set as the individual picks below, so a person in both
		// appears once in EXTRA_ID.
		if (mTeacherGroupMember != null
				&& mTeacherGroupMember.mMemberList.size() > 0) {
			mNameStr = new StringBuffer();

			mNameStr.append("全校老师(")
					.append(mTeacherGroupMember.mMemberList.size()).append(")人");
			for (Member item : mTeacherGroupMember.mMemberList) {
				mIdSet.add(item.getId());
			}
			mBundle.putString("EXTRA_TEACHER_NAME", mNameStr.toString());
		}

		// The label is a count header followed by comma-joined names, and the color span covers
		// only the names. For example, members A and B give the header plus "A,B" once the
		// trailing comma is removed, colored from the header length to the end.
		if (mMemberSet.size() > 0) {
			mNameStr = new StringBuffer();
			mNameStr.append("个人接收(").append(mMemberSet.size()).append(")人: ");
			int mTitleBegin = mNameStr.length();
			for (Iterator<Member> mIterator = mMemberSet.iterator(); mIterator
					.hasNext();) {
				Member item = mIterator.next();
				mIdSet.add(item.getId());
				mNameStr.append(item.getUsername()).append(",");
			}
			if (mNameStr.length() > 0) {
				mNameStr.deleteCharAt(mNameStr.length() - 1);
			}
			SpannableString mSpannableString = new SpannableString(mNameStr);
			if (mTitleBegin > 0) {
				mSpannableString.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.panel_title)), mTitleBegin, mNameStr
						.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mBundle.putCharSequence("EXTRA_NAME", mSpannableString);
		}

		// EXTRA_ID is put even when empty, unlike the class and group keys, which are put only
		// when something was chosen.
		mBundle.putSerializable("EXTRA_ID", mIdSet);
	}

	private void getClassCheckedData() {
		StringBuffer mNameStr = new StringBuffer();
		HashSet<Long> mIdSet = new HashSet<Long>();
		if (mGroupMemberSet.size() > 0) {
			mNameStr.append("班级(").append(mGroupMemberSet.size()).append(")个: ");
			int mTitleBegin = mNameStr.length();
			for (Iterator<GroupMember> mIterator = mGroupMemberSet.iterator(); mIterator
					.hasNext();) {
				GroupMember item = mIterator.next();
				// These are group ids, kept apart from member ids in EXTRA_CLASS_ID.
				mIdSet.add(item.id);
				mNameStr.append(item.name).append(",");
			}
			if (mNameStr.length() > 0) {
				mNameStr.deleteCharAt(mNameStr.length() - 1);
			}
			SpannableString mSpannableString = new SpannableString(mNameStr);
			if (mTitleBegin > 0) {
				mSpannableString.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.panel_title)), mTitleBegin, mNameStr
						.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			mBundle.putCharSequence("EXTRA_CLASS_NAME", mSpannableString);
			mBundle.putSerializable("EXTRA_CLASS_ID", mIdSet);
		}
	}

	private void getGroupCheckedData() {
		StringBuffer mNameStr = new StringBuffer();
		HashSet<Long> mIdSet = new HashSet<Long>();
		if (mGroupSet.size() > 0) {
			mNameStr.append("群组(").append(mGroupSet.size()).append(")个: ");
			int mTitleBegin = mNameStr.length();
			for (Iterator<GroupMember> mIterator = mGroupSet.iterator(); mIterator
					.hasNext();) {
				GroupMember item = mIterator.next();
				mIdSet.add(item.id);
				mNameStr.append(item.name).append(",");
			}
			if (mNameStr.length() > 0) {
				mNameStr.deleteCharAt(mNameStr.length() - 1);
			}
			SpannableString mSpannableString = new SpannableString(mNameStr);
			if (mTitleBegin > 0) {
				mSpannableString.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.panel_title)), mTitleBegin, mNameStr
						.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mBundle.putCharSequence("EXTRA_GROUP_NAME", mSpannableString);
			mBundle.putSerializable("EXTRA_GROUP_ID", mIdSet);
		} else {
			// With no groups chosen here, group extras passed in by the caller are returned
			// unchanged, but only if both the id and the name key are present. For non-principals
			// mGroupSet stays empty, so this branch always applies to them.
			Bundle mIntentExtras = getIntent().getExtras();
			if (mIntentExtras != null
					&& mIntentExtras.containsKey("EXTRA_GROUP_ID")
					&& mIntentExtras.containsKey("EXTRA_GROUP_NAME")) {
				mBundle.putCharSequence("EXTRA_GROUP_NAME", mIntentExtras
						.getCharSequence("EXTRA_GROUP_NAME"));
				mBundle.putSerializable("EXTRA_GROUP_ID", mIntentExtras
						.getSerializable("EXTRA_GROUP_ID"));
			}
		}
	}

	@Override
	public void errorReload() {
		// Retries the current page; getData's failure path reset the flag, so the retry can start.
		getData(mViewPagerAdapter.cureentRadioButtontIndex);
		mNLTopbar.setCheckRadioButton(mViewPagerAdapter.cureentRadioButtontIndex);
	}

	@Override
	public void TbSubmit() {
		try {
			// Any exception while building the result is logged and the activity stays open
			// without setting a result.
			setCheckedDataResult();
			Tools.printBundle(mBundle);
			Intent data = new Intent();
			data.putExtras(mBundle);
			setResult(RESULT_OK, data);
			finish();
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	protected void onDestroy() {
		for (UserSelectorAdapter mAdapter : listAdapters) {
			// Null placeholders for pages that never loaded are skipped.
			if (mAdapter != null) {
				mAdapter.clear();
			}
		}
		service.clear();
		super.onDestroy();
	}
}
