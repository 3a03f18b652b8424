/*
 * Shows information categories as a row of tab buttons above a swipeable pager of lists, one list
 * per child of the selected top-level type. onCreate sets up the views and then loads the
 * top-level types on a worker thread. On success it keeps the first type and posts message 2
 * (build the top-bar selector) and then message 1 (rebuild tabs and pages) to updateHandler. Tab
 * clicks go through viewPager.setCurrentItem, and onPageSelected then checks the tab, slides the
 * cursor and binds that tab's list once. Picking another top-level type replaces mInforType and
 * resends message 1.
 */
package com.selritia.jxhd.client.yxt.activity.information;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.information.InforType;
import com.selritia.jxhd.client.yxt.service.InformationService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.SyncHorizontalScrollView;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 资讯活动
 */
@SuppressWarnings("deprecation")
public class InformationActivity extends BaseActivity implements View.OnClickListener, NLTopbar.OnReloadListener, NLTopbar.OnSubmitListener {
	
	/**
	 * Used for the network calls, all made off the main thread.
	 */
	private InformationService service = new InformationService();
	
	private LayoutInflater inflater;
	private ViewPager viewPager;
	/**
	 * Top-level types from the server; stays null until a non-empty list has loaded, which
	 * isHaveTypes checks.
	 */
	private ArrayList<InforType> listTypes;
	/**
	 * Selected top-level type. Its children are the tabs, and its currentIndex remembers the last
	 * tab shown so a rebuild can return to it.
	 */
	private InforType mInforType;
	private SyncHorizontalScrollView mSyncHorizontalScrollView;
	private RelativeLayout rlRadio;
	private RadioGroup rgTabhost;
	private ImageView ivCursor;
	/**
	 * Width in pixels of every tab button and of the cursor, so it is also the step between tab
	 * offsets.
	 */
	private int cursorWidth;
	/**
	 * Cursor offset reached by the last animation; the next TranslateAnimation starts from here.
	 */
	private int mCurrentCheckedRadioLeft;
	/**
	 * Tab buttons in child order; a button's list position equals its page index and its view id.
	 */
	private ArrayList<RadioButton> radioButttons = new ArrayList<RadioButton>();
	/**
	 * One inflated list layout per child type, in the same order as the tabs; these are the
	 * pager's pages.
	 */
	private ArrayList<View> listViews = new ArrayList<View>();
	/**
	 * Bound list helpers keyed by child type, so each tab loads its data only once until
	 * initTabhost clears the map.
	 */
	private HashMap<InforType, ListViewHelper> hashMapLvhs = new HashMap<InforType, ListViewHelper>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must set the content view before initWidget looks up widgets, and both must
		// finish before the load posts handler messages that use them.
		initView();
		initWidget();
		getInforTypeList();
	}
	
	private void initView() {
		setContentView(R.layout.information_main);
		mNLTopbar.setSubmitListenerForDrawable(R.drawable.topbar_saved_drawable_top, InformationActivity.this);
		inflater = LayoutInflater.from(this);
		viewPager = (ViewPager) findViewById(R.id.vPager);
	}

	/**
	 * Runs service.getTypeList on a worker thread. A non-empty list hands off to updateHandler, an
	 * empty list shows the no-data image, and an exception starts the top bar's error reload,
	 * which leads to errorReload.
	 */
	private void getInforTypeList() {
		Utils.showProgressDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<InforType> list = service.getTypeList();
					if (list.size() > 0) {
						listTypes = list;
						mInforType = listTypes.get(0);
						// The handler processes these in send order, so the top-bar selector is
						// set up before the tabs are built.
						updateHandler.sendEmptyMessage(2);
						updateHandler.sendEmptyMessage(1);
					} else {
						ApplicationUtils.toastMakeTextLong(
								org.bunny.myqq.R.dimen.abc_config_prefDialogWidth);
						runOnUiThread(new Runnable() { public void run() {
						viewPager.setVisibility(View.GONE);
						findViewById(R.id.iv_nodata).setVisibility(View.VISIBLE);
						}});
						Utils.dismissProgressDialog();
					}
				} catch (Exception e) {
					Utils.dismissProgressDialog();
					mNLTopbar.doErrorReload();
					Tools.printStackTrace(InformationActivity.this, e);
				}
			}
		}).start();
	}
	
	/**
	 * 根据类型，加载列表数据
	 */
	private void getInformationByType(int index) {
		// Indexes past the child count are ignored. Recording currentIndex lets message 1 restore
		// this tab when the user returns to this top-level type.
		if (index < mInforType.size()) {
			mInforType.currentIndex = index;
			InforType temp = mInforType.getChildren(index);
			// Binds a tab only on its first selection. The listener is created first and given the
			// helper afterwards because the helper's constructor needs the listener.
			if (!hashMapLvhs.containsKey(temp)) {
				InformationListListener listener = new InformationListListener(InformationActivity.this, temp);
				ListViewHelper lvh = new ListViewHelper(this, R.layout.information_list_item, (ListView)listViews.get(index), listener);
				listener.lvHelp = lvh;
				lvh.setDivider(false);
				lvh.bindData();
				hashMapLvhs.put(temp, lvh);
			}
		}
	}
	
	/**
	 * 初始化主界面的部件
	 */
	private void initWidget() {
		mSyncHorizontalScrollView = (SyncHorizontalScrollView) findViewById(R.id.shsv);
		rlRadio = (RelativeLayout) findViewById(R.id.rl_radio);
		rgTabhost = (RadioGroup) findViewById(R.id.rg_tabhost);
		ivCursor = (ImageView) findViewById(R.id.iv_cursor);
	}
	
	private void initTabhost() {
		listViews.clear();
		hashMapLvhs.clear();
		radioButttons.clear();
		rgTabhost.removeAllViews();//先移除之前所有的子控件
		// 获取导标宽度并且设置
		cursorWidth = ApplicationUtils.getScreenWidth()/Math.min(mSyncHorizontalScrollView.tabSize, mInforType.size());
		ViewGroup.LayoutParams cursor_Params = ivCursor.getLayoutParams();
		cursor_Params.width = cursorWidth;// 初始化滑动下标的宽度
		ivCursor.setLayoutParams(cursor_Params);
		mSyncHorizontalScrollView.setSomeParam(rlRadio, InformationActivity.this);
		// 循环添加radioButton
		for (int i=0; i<mInforType.size(); i++) {
			RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.information_tabhost_item, null);
			// Ids run 0..n-1, matching the page index.
			radioButton.setId(i);
			radioButton.setText(mInforType.getChildren(i).name);
			radioButton.setLayoutParams(new ViewGroup.LayoutParams(cursorWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			radioButton.setOnClickListener(this);
			radioButttons.add(radioButton);
			rgTabhost.addView(radioButton);
			// Adds the page that belongs to this tab, keeping tabs and pages aligned by index.
			listViews.add(inflater.inflate(R.layout.layout_listview_pull_refresh, null));
		}
		// Restores the remembered tab's checked state after the buttons are recreated.
		radioButttons.get(mInforType.currentIndex).setChecked(true);
		mSyncHorizontalScrollView.showOrHideArrow();
	}
	
	private void initViewPager() {
		new ViewPagerAdapter(listViews, viewPager).isCycle = false;
		// onPageSelected is the single place where the tab check, cursor move and list binding
		// happen, whether the change comes from a swipe or from a tab click.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int index) {
				radioButttons.get(index).setChecked(true);
				moveCursor(index);
				getInformationByType(index);
			}
		});
	}

	/**
	 * 是否有资讯类型
	 */
	public boolean isHaveTypes() {
		return listTypes != null && listTypes.size() > 0;
	}
	
	/**
	 * 初始化标题菜单
	 */
	public void showFirstCatalogDialog() {
		// One type sets the title only. Two or three types get top-bar radio buttons. Four or more
		// get a label that opens a popup list.
		if (isHaveTypes()) {
			if (listTypes.size() == 1) {//如果只有一级目录的话，
				mNLTopbar.setTitle(mInforType.name);
			} else {
				if (listTypes.size() < 4) {//选择框小于4的话，显示单选按钮
					String[] strs = new String[listTypes.size()];
					int i=0;
					for (InforType item : listTypes)
						strs[i++] = item.name;
					mNLTopbar.showRadioButton(null, strs);
					// Wires radioButton0 to radioButton2 to types 0 to 2.
					initTopbarRadio();
				} else {//选择框大于等于4的话，显示下拉目录
					View view = findViewById(R.id.rl_spinner);
					final TextView name = (TextView) findViewById(R.id.tv_spinner);
					findViewById(R.id.tv_pathName).setVisibility(View.GONE);
					name.setPadding(name.getPaddingLeft(), name.getPaddingTop(), 
							Tools.dip2px(20), name.getPaddingBottom());
					name.setText(mInforType.name);
					view.setVisibility(View.VISIBLE);
					view.setBackgroundResource(R.drawable.topbar_spinner_bg);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Created on the first tap and reused afterwards, so later taps only
							// toggle it.
							if (popupWindow == null) {
								View view = inflater.inflate(R.layout.panel_pop_select_userinfo, null);
								popupWindow = new PopupWindow(
										view,
										Tools.dip2px(150),
										ViewGroup.LayoutParams.WRAP_CONTENT, true);
								popupWindow.setAnimationStyle(R.style.PopupAnimation2);
								popupWindow.setBackgroundDrawable(new BitmapDrawable());
								popupWindow.setFocusable(true);
								popupWindow.setOutsideTouchable(true);
							}
							
							if (popupWindow != null && popupWindow.isShowing()) {
								popupWindow.dismiss();
							} else {
								// The list adapter is rebuilt only on the first open or after a
								// selection change, so the tick follows mInforType.
								if (reloadPopupWindowListView) {
									reloadPopupWindowListView = false;
									ListView rpt = (ListView) popupWindow.getContentView().findViewById(R.id.listview);
									PopWindowAdapter adapter = new PopWindowAdapter();
									rpt.setAdapter(adapter);
									rpt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0,
												View arg1, int index, long arg3) {
											InforType temp =  listTypes.get(index);
											// Picking the current type just closes the popup. Any
											// other type switches, rebuilds the tabs through
											// message 1 and marks the list for a rebuild.
											if (mInforType == temp) {
												popupWindow.dismiss();
											} else {
												mInforType = listTypes.get(index);
												name.setText(mInforType.name);
												popupWindow.dismiss();
												updateHandler.sendEmptyMessage(1);
												reloadPopupWindowListView = true;
											}
										}
									});
								}
								
								// Centers the popup under the label: a 300 px popup and a 200 px
								// label give xPos = -150 + 100 = -50.
								int xPos = -popupWindow.getWidth() / 2 + name.getWidth() / 2;
								popupWindow.showAsDropDown(v, xPos, 0);
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * The cursor keeps its layout position at 0, so offsets are absolute from the first tab.
	 * fillAfter holds it at the end of the animation.
	 */
	private void moveCursor(int checkedId) {
		try {
			if (rgTabhost != null && rgTabhost.getChildCount()>0 && rgTabhost.getChildAt(checkedId) != null) {
				int left = getTabhostChildLeft(checkedId);
				TranslateAnimation animation = new TranslateAnimation(mCurrentCheckedRadioLeft, 
						left, 0f, 0f);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(100);
				animation.setFillAfter(true);
				ivCursor.startAnimation(animation);// 开始动画
				mCurrentCheckedRadioLeft = left;
				smoothScrollTo(checkedId);
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	/**
	 * 获取栏目按钮的距离左边的距离
	 */
	private int getTabhostChildLeft(int checkedId) {
		// Equals checkedId * cursorWidth; for example, tab 3 with 270 px tabs gives 810.
		int left = 0;
		while (checkedId-- > 0)
			left += cursorWidth;
		return left;
	}
	
	/**
	 * Scrolls only from the fifth tab on: index i > 3 scrolls (i - 3) * cursorWidth plus 5 dp.
	 * Index 5 at 270 px gives 540 + dip2px(5); indexes 0 to 3 give 0.
	 */
	private void smoothScrollTo(int checkedId) {
		int scrollX = 0;
		checkedId -= 3;
		while (checkedId-- > 0)
			scrollX += cursorWidth;
		if (scrollX > 0)
			scrollX += Tools.dip2px(5);
		final int x = scrollX;
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSyncHorizontalScrollView.smoothScrollTo(x, 0);
			}
		}, 500);
	}
	
	/**
	 * 初始化顶部单选按钮
	 */
	private void initTopbarRadio() {
		LinearLayout topbarTabHost = (LinearLayout) findViewById(R.id.ll_pathName);
		View view = topbarTabHost.findViewById(R.id.radioButton0);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mInforType = listTypes.get(0);
				updateHandler.sendEmptyMessage(1);
			}
		});
		view = topbarTabHost.findViewById(R.id.radioButton1);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mInforType = listTypes.get(1);
				updateHandler.sendEmptyMessage(1);
			}
		});
		view = topbarTabHost.findViewById(R.id.radioButton2);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mInforType = listTypes.get(2);
				updateHandler.sendEmptyMessage(1);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Only tab buttons use this listener; -1 guards any other view. The page change then
		// drives checking and the cursor.
		int index = radioButttons.indexOf(v);
		if (index != -1)
			viewPager.setCurrentItem(index);
	}
	
	private PopupWindow popupWindow;
	/**
	 * 下拉框是否需要重载列表
	 */
	private boolean reloadPopupWindowListView = true;
	
	/**
	 * Lists the top-level types for the popup. The tick shows on the entry that is the same object
	 * as mInforType.
	 */
	private class PopWindowAdapter extends BaseAdapter {
		public PopWindowAdapter() {}
		@Override
		public int getCount() {
			// Empty until types have loaded.
			return listTypes == null ? 0 : listTypes.size();
		}
		@Override
		public Object getItem(int index) {
			return null;
		}
		@Override
		public long getItemId(int index) {
			return index;
		}
		@Override
		public View getView(int index, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// Reuses recycled rows and their holder so each row is inflated only once.
			if (view == null) {
				view = inflater.inflate(R.layout.pop_simple_item, null);
				holder = new ViewHolder();
				holder.ivDiv = (ImageView) view.findViewById(R.id.iv_tick);
				holder.tvName = (TextView) view.findViewById(R.id.tv_subjectName);
				view.setBackgroundResource(R.drawable.listview_bg);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			InforType temp =  listTypes.get(index);
			if (mInforType == temp) {
				holder.ivDiv.setVisibility(View.VISIBLE);
			} else {
				holder.ivDiv.setVisibility(View.INVISIBLE);
			}
			holder.tvName.setText(temp.name);
			return view;
		}
		
		public final class ViewHolder {
			public ImageView ivDiv;
			public TextView tvName;
		}
	}
	
	/**
	 * Message 1 rebuilds tabs, pages and the pager listener for mInforType. Message 2 sets up the
	 * top-bar selector.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				initTabhost();
				initViewPager();
				//添加控件完成
				if (mInforType.currentIndex == 0) {
					moveCursor(0);
					getInformationByType(0);
					viewPager.setCurrentItem(0);
				} else {
					viewPager.setCurrentItem(mInforType.currentIndex);
				}
			} else if (msg.what == 2) {
				//第一种布局情况
				showFirstCatalogDialog();
			}
		}
	};
	
	@Override
	public void errorReload() {
		ApplicationUtils.toastMakeTextLong(R.string.NETWORK_ERROR);
		getInforTypeList();
	}
	
	@Override
	public void TbSubmit() {
		//已收藏
		Utils.startActivity(this, InformationSavedActivity.class);
	}
}
