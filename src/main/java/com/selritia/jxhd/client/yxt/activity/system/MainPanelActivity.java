/*
 * Runs the main panel screen: a four-page ViewPager whose pages are chosen by four radio buttons,
 * with a message timeline and user header on page 0 and menu grids on pages 1 to 3. onCreate must
 * build the views in order: the inflater, then the pages in listViews, then the features that look
 * pages up by index, and the menu lists before their grids. Background threads fetch badge counts,
 * parent homework, adverts and a login notice, then hand results to the UI thread through
 * updateHandler or Utils.runOnUiThread. Other screens trigger refreshes with the static
 * refreshPanel broadcast, which the inner receiver routes back into these same init methods.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.common.WebviewActivity;
import com.selritia.jxhd.client.yxt.activity.member.MemberActivity;
import com.selritia.jxhd.client.yxt.activity.work.HomeWorkGradeActivity;
import com.selritia.jxhd.client.yxt.activity.work.HomeworkPublishActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.system.Advertise;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.SwitchAnimation;
import com.selritia.jxhd.client.yxt.util.SystemBarTintManager;
import com.selritia.jxhd.client.yxt.util.SystemUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLAdvertiseView;
import com.selritia.jxhd.client.yxt.util.ui.NLCircleImageView;
import com.selritia.jxhd.client.yxt.util.ui.NLGrid;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 主面板
 */
public class MainPanelActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Kept as a field because the back key handler and the options menu reuse it for exit and the
	 * popup window.
	 */
	private SystemUtils systemUtils = new SystemUtils(this);
	private MenuService menuService = new MenuService(this);
	private PanelService panelService = new PanelService();
	
	/**
	 * Holds each grid that has already been given its switch animation, so a grid is animated only
	 * the first time its page is selected.
	 */
	private HashMap<View, SwitchAnimation> mSwitchAnimationMap = new HashMap<View, SwitchAnimation>();

	/**
	 * Raw menus from MenuService; the four map lists below are rebuilt from it by initMenuMap.
	 */
	private List<Menun> menuList;
	/**
	 * Each map holds the keys ItemImage, ItemText, msgKey and menu; the last three lists split
	 * these same map objects by screen index, one list per grid page.
	 */
	private ArrayList<HashMap<String, Object>> menuListMap;
	private ArrayList<HashMap<String, Object>> menuSchool;
	private ArrayList<HashMap<String, Object>> menuVideo;
	private ArrayList<HashMap<String, Object>> menuClass;

	/**
	 * Every page is kept alive (offscreen limit equals the page count), so grids can be looked up
	 * in listViews at any time.
	 */
	private ViewPager mViewPager;
	private ArrayList<View> listViews = new ArrayList<View>();
	private ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
	private ViewPagerAdapter tabHostVpa;

	private NLAdvertiseView mNLAdvertiseView;
	private PageData mPageData;
	private LayoutInflater inflater;
	/**
	 * Maps a menu's appId (stored as msgKey) to its unread count; getNewMsg's worker thread writes
	 * it, and the NEW_MSG branch of updateHandler reads it on the UI thread.
	 */
	private HashMap<String, Integer> functionNewMsgMap;

	/**
	 * Set only when the activity is recreated from saved state while the static user info is
	 * missing; it suppresses the grid animation and the login notice, and reloadUserInfo clears it
	 * again.
	 */
	private boolean beKilledReturn = false; // 被系统杀死
	/**
	 * Set by reloadUserInfo once saved user info has been read back; it is what lets
	 * reloadActivity reopen the last screen.
	 */
	private boolean isReloadActivity = false;
	/**
	 * Lets onWindowFocusChanged do its one-time work (receiver registration and work-bar
	 * switching) only on the first gain of focus.
	 */
	private boolean isFirstWindowFocusChanged = true;
	private boolean isFromJPush = false;
	private boolean isEshoreUniteActivity = false;
	/**
	 * Set when the launch intent carries an appMsg extra; like the other restore flags it
	 * suppresses the grid animation and the login notice.
	 */
	private boolean isSwitchClassChildren = false;
	
	/**
	 * Time of the last back press on the error page; at its initial 0 the first press always shows
	 * the exit toast.
	 */
	private long exitTime = 0;

	private ListViewHelper mMessageTimeLineLvh;
	private MessageTimeLineListListener listener;
	private PanelBroadcastReceiver mPanelBroadcastReceiver;
	
	/**
	 * Created on the main thread, so messages from worker threads run on the UI thread, and only
	 * after onCreate has returned and filled listViews. Message 4 builds parent homework, NEW_MSG
	 * paints badges, and 6 switches to the error page.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4) { // 家长作业获取成功
				try {
					initParentHomework();
				} catch (Exception e) {
					Tools.printStackTrace(MainPanelActivity.this, e);
				}
			} else if (msg.what == NEW_MSG) {
				// Each page's grid carries its menu list as its tag, so the i-th cell is matched
				// with the i-th map and its msgKey. For example a count of 150 shows 99+, 7 shows
				// 7, and 0 or a missing key hides the badge.
				if (functionNewMsgMap != null) {
					for (View view : listViews) {
						NLGrid gridview = (NLGrid)view.findViewById(R.id.gridview);
						if (gridview != null) {
							@SuppressWarnings("unchecked")
							ArrayList<HashMap<String, Object>> menuList = (ArrayList<HashMap<String, Object>>)gridview.getTag();
							try {
								int len = gridview.getChildCount();
								for (int i = 0; i < len; i++) {
										// Each cell is guarded on its own, so a cell without a
										// badge view or with no matching map entry skips only that
										// cell.
										try {
											TextView tv = (TextView) gridview
												.getChildAt(i).findViewById(
														R.id.tv_new_msg);
											Integer num = functionNewMsgMap.get(menuList.get(i)
													.get("msgKey"));
											if (num != null && num > 0) {
												Tools.setVisible(tv);
												if (num > 99) {
													tv.setText("99+");
												} else {
													tv.setText(num.toString());
												}
											} else {
												tv.setVisibility(View.GONE);
											}
										} catch (Exception e) {
											Tools.printStackTrace(MainPanelActivity.this,
													e);
										}
								}
							} catch (Exception e) {
								Tools.printStackTrace(MainPanelActivity.this,
										e);
							}
						}
					}
				}
			} else if (msg.what == 6) { // 家长作业获取失败
				doErrorReload();
			}
		}
	};

	/**
	 * The local flag tells whether Android is restoring saved state; it reaches the field only
	 * when the static user info is also gone. On a fresh start with no user info, the
	 * isEshoreUnite check decides whether to send the user back to login.
	 */
	public void onCreate(Bundle savedInstanceState) {

		boolean beKilledReturn = savedInstanceState != null;
		if (UserInfoService.UserInfo_2 == null) {
			UserInfoService.UserInfo_2 = new UserInfo();
			if (beKilledReturn) {
				this.beKilledReturn = true;
			} else {
				this.isEshoreUniteActivity = Global.isEshoreUnite();
			}
		}

		// Runs after the user-info placeholder is created so that the base class already finds a
		// non-null UserInfo_2.
		super.onCreate(savedInstanceState);

		// In this branch the activity goes back to login, clears the placeholder and finishes
		// before any view is built.
		if (isEshoreUniteActivity) {
			LoginForUniteActivity.returnLogin(this);
			UserInfoService.UserInfo_2 = null;
			isEshoreUniteActivity = false;
			finish();
			return;
		} else {
			reloadUserInfo();
		}

		// The order matters: initView sets the layout and the inflater that initViewPager uses,
		// the later steps find their views through listViews, and initMenuMap must fill the lists
		// that initGridView binds.
		initView();
		initViewPager();
		initRadioButton();
		showUserInfo();
		initTimeLineMsg();
		initMenuMap();
		initGridView();
		getNewMsg();
		systemUtils.choiceClass_Children();
		showAdvertice(2);
		showAdvertice(3);
		reloadActivity();
		autoLoginCheckVersion();
		showTemporaryUserLoginMsg();

		// The pager is set to non-cycling only after all pages and listeners exist.
		tabHostVpa.isCycle = false;
		tabHostVpa.setFirstViewPage(true);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFirstWindowFocusChanged && hasFocus) {
			isFirstWindowFocusChanged = false;
			registerReceiverBroadcastReceiver();
			
			// The homework bar on page 1 differs by role: teachers get the add-work bar, everyone
			// else the parent homework list.
			if (UserInfoService.isTeacher()) {
				listViews.get(1).findViewById(R.id.ll_parent_work).setVisibility(View.GONE);
				listViews.get(1).findViewById(R.id.ll_add_work).setVisibility(View.VISIBLE);
			} else {
				listViews.get(1).findViewById(R.id.ll_parent_work).setVisibility(View.VISIBLE);
				listViews.get(1).findViewById(R.id.ll_add_work).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 初始化默认的视图
	 */
	private void initView() {
		// For users who are not teachers, the homework fetch starts here. Its handler message can
		// only run after onCreate finishes, by which time page 1 has been inflated.
		setContentView(R.layout.panel_main_teacher);
		initStatusBarbackground();
		inflater = LayoutInflater.from(this);
		if (!UserInfoService.isTeacher()) {
			getParentData();
		}
	}
	
	/**
	 * 设置状态栏透明背景
	 */
	public void initStatusBarbackground() {
		try {
			// Only on API 19 and above: the status bar is made translucent and tinted, and the
			// root's top padding is set to Tools.getInternalDimensionSize() so the content does
			// not sit under the bar. Any failure is logged and the default window is kept.
			if (Build.VERSION.SDK_INT >= 19) {
				View mMainView = findViewById(R.id.viewRoot);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				SystemBarTintManager tintManager = new SystemBarTintManager(
						this);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setStatusBarTintResource(R.color.status_bartint_bg);
				mMainView.setPadding(mMainView.getPaddingLeft(),
						Tools.getInternalDimensionSize(),
						mMainView.getPaddingRight(),
						mMainView.getPaddingBottom());
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	/**
	 * 初始化主面板ViewPager
	 */
	private void initViewPager() {

		mViewPager = (ViewPager) findViewById(R.id.vp_panel);

		// The order of inflation sets the page indexes used throughout: 0 is the message timeline,
		// 1 class, 2 school and 3 safety; the radio buttons and the grid and advert lookups all
		// depend on it.
		listViews.add(inflater.inflate(R.layout.panel_main_message_center,
				null));
		listViews.add(inflater.inflate(R.layout.panel_main_family_class,
				null));
		listViews.add(inflater.inflate(R.layout.panel_main_family_school,
				null));
		listViews.add(inflater.inflate(
				R.layout.panel_main_safety_management, null));

		tabHostVpa = new ViewPagerAdapter(listViews, mViewPager);
		tabHostVpa.setViewPagerScrollSpeed();
		// Keeping all four pages alive stops the ViewPager from destroying them, which matters
		// because views are held in listViews and updated directly.
		mViewPager.setOffscreenPageLimit(listViews.size());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the radio buttons in step with swipes and starts the grid animation for
				// the newly shown page.
				tabHostVpa.setCureentRadioButtontIndex(position);
				radioButtons.get(position).setChecked(true);
				setGridViewSwitchAnimation(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void initRadioButton() {

		// Button order must match page order, because onClick maps a button to its page with
		// radioButtons.indexOf.
		radioButtons.add((RadioButton) findViewById(R.id.radioButton0));
		radioButtons.add((RadioButton) findViewById(R.id.radioButton1));
		radioButtons.add((RadioButton) findViewById(R.id.radioButton2));
		radioButtons.add((RadioButton) findViewById(R.id.radioButton3));

		for (RadioButton radioButton : radioButtons) {
			radioButton.setOnClickListener(this);
		}
	}

	/**
	 * 自动登陆到版本更新
	 */
	private void autoLoginCheckVersion() {
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null) {
			// The extra is removed before the version check, so the check does not run again if
			// this intent is read later.
			if (mBundle.getBoolean("autoLoginFromMainActivity", false)) {
				getIntent().removeExtra("autoLoginFromMainActivity");
				new SystemUtils(this).checkVersion(false);
			}
		}
	}

	/**
	 * 显示用户信息
	 */
	public void showUserInfo() {
		try {
			ListView mListView = (ListView)listViews.get(0)
					.findViewById(R.id.listview);
			// The header is looked up before inflating, so a second call (from the
			// REFRESH_USERINFO broadcast) reuses it instead of adding a duplicate header.
			View mListviewHeader = mListView.findViewById(R.id.ll_userHeader);
			if (mListviewHeader == null) {
				mListviewHeader = inflater.inflate(
						R.layout.layout_panel_time_line_listview_header, null);
				mListView.addHeaderView(mListviewHeader);
			}
			NLCircleImageView ivFace = (NLCircleImageView) mListviewHeader
					.findViewById(R.id.iv_face);
			TextView className = (TextView) findViewById(R.id.tv_className);
			TextView userName = (TextView) mListviewHeader
					.findViewById(R.id.tv_userName);
			TextView tvSign = (TextView) mListviewHeader
					.findViewById(R.id.tv_sign);
			ivFace.setBorderColor(Color.WHITE);
			
			UserInfo userinfo = UserInfoService.UserInfo_2;
			// Teachers see the class name and their name with title. Parents see the class name
			// plus the current child's name, joined by a full-width space when a child is
			// selected.
			if (UserInfoService.isTeacher()) {
				className.setText(UserInfoService.CurrentClass.getDepartmentName());
				userName.setText(userinfo.getUsername() + userinfo.userTitle);
			} else {
				if (UserInfoService.CurrentChildren != null) {
					className.setText(UserInfoService.CurrentClass.getDepartmentName() + "　" +
							UserInfoService.CurrentChildren.getName());
				} else {
					className.setText(UserInfoService.CurrentClass.getDepartmentName());
				}
				
				userName.setText(userinfo.getUsername());
			}
			
			// An empty signature shows a placeholder dash. A non-empty one also makes the view
			// visible, since the layout may start with it hidden.
			if (TextUtils.isEmpty(userinfo.sign)) {
				tvSign.setText("签名：--");
			} else {
				tvSign.setVisibility(View.VISIBLE);
				tvSign.setText("签名：" + userinfo.sign);
			}

			AsyncImageLoader.loadDrawable(ivFace, userinfo.getPhotoUrl());
		} catch (Exception ex) {
			Tools.printStackTrace(this, ex);
		}
	}

	/**
	 * 显示教师的积分
	 */
	private void showTeacherIntegral(View view) {
		// Views are captured as finals so that the worker thread's UI runnables can update them.
		final TextView tvIntegral = (TextView)view.findViewById(R.id.tv_integral);
		final TextView tvIntegralSort = (TextView)view.findViewById(R.id.tv_integral_sort);
		final View llUserHeader = view.findViewById(R.id.ll_userHeader);
		final View llUserIntegral = view.findViewById(R.id.ll_userIntegral);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null result is turned into an exception so that it takes the same failure
					// path: the integral row is hidden and the header gets a 108 dp minimum height
					// in its place.
					final Bundle mBundle = panelService.getTeacherIntegral3Times();
					if (mBundle == null) {
						throw new UnCatchException();
					}
					// The same bundle is used for display and as the extras of the web view opened
					// when the integral row is tapped.
					mBundle.putString("moduleName", "我的积分");
					mBundle.putString("appKeyName", "platformKey=" + BaseService.platformKey);
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvIntegral.setText(String.valueOf(mBundle.getInt("integral")));
							tvIntegralSort.setText(String.valueOf(mBundle.getInt("integralSort")));
							llUserIntegral.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Utils.startActivity(MainPanelActivity.this, WebviewActivity.class, mBundle);
								}
							});
						}
					});
				} catch (Exception e) {
					Tools.printStackTrace(MainPanelActivity.this, e);
					Utils.runOnUiThread(new Runnable() {
						@Override public void run() {
							if (llUserHeader != null) {
								llUserHeader.setMinimumHeight(Tools.dip2px(108));
							}
							if (llUserIntegral != null) {
								llUserIntegral.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 初始化时间轴的消息
	 */
	private void initTimeLineMsg() {
		// The listener and the ListViewHelper refer to each other: the helper drives the listener,
		// and the listener pages through lvHelp and toggles the page's progress bar.
		View mView = listViews.get(0);
		listener = new MessageTimeLineListListener(this, mView);
		mMessageTimeLineLvh = new ListViewHelper(this,
				R.layout.panel_time_line_list_item, (ListView) mView.findViewById(R.id.listview),
				listener);
		listener.lvHelp = mMessageTimeLineLvh;
		listener.progressBar = mView.findViewById(R.id.progressbar);
		mMessageTimeLineLvh.isShowPullToRefreshAppMsg = false;
		mMessageTimeLineLvh.setOnScrollListener(listener);
		// Tells the helper that the list has a header view, which showUserInfo has already added
		// to this same ListView.
		mMessageTimeLineLvh.isAddHeader = true;
		mMessageTimeLineLvh.setDivider(false);
		mMessageTimeLineLvh.bindData(false);
	}

	/**
	 * 移除functionNewMsgMap中的key
	 */
	public void removeFunctionNewMsgMap(String key) {
		try {
			// Dropping a key hides that menu's badge on the next NEW_MSG pass, because a missing
			// count is treated as zero.
			if (functionNewMsgMap != null) {
				if (functionNewMsgMap.containsKey(key)) {
					functionNewMsgMap.remove(key);
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	/**
	 * 初始化需要显示菜单
	 */
	private void initMenuMap() {
		// All lists are replaced rather than cleared, so grids bound earlier keep their old lists
		// until initGridView binds them again.
		menuList = menuService.getMenuList();
		menuListMap = new ArrayList<HashMap<String, Object>>();
		menuSchool = new ArrayList<HashMap<String, Object>>();
		menuVideo = new ArrayList<HashMap<String, Object>>();
		menuClass = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuList.size(); i++) {
			try {
				Menun menu = menuList.get(i);
				// Only menus flagged isAdd are shown. Screen index 2 goes to page 2, 3 goes to
				// page 3, and any other value goes to page 1.
				if (menu.isAdd) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemImage", menu.appIcon);
					map.put("ItemText", menu.appName);
					map.put("msgKey", menu.appId);
					map.put("menu", menu);
					menuListMap.add(map);
					if (menu.screenIndex == 2) {
						menuVideo.add(map);
					} else if (menu.screenIndex == 3) {
						menuClass.add(map);
					} else {
						menuSchool.add(map);
					}
				}
			} catch (Exception ex) {
				// A broken menu entry is logged and skipped, and the rest are still added.
				Tools.printStackTrace(this, ex);
			}
		}
	}

	/**
	 * 初始化所有的菜单
	 */
	private void initGridView() {
		// Each grid is tied to the page index its list belongs to, matching the screen index split
		// in initMenuMap.
		initGridView(menuSchool, (NLGrid) listViews.get(1).findViewById(R.id.gridview));
		initGridView(menuVideo, (NLGrid) listViews.get(2).findViewById(R.id.gridview));
		initGridView(menuClass, (NLGrid) listViews.get(3).findViewById(R.id.gridview));
	}
	
	/**
	 * 使用适配器将菜单绑定到GridView中
	 * @param menuListMap 需要绑定菜单LIST
	 * @param gridview 需要加载菜单的GridView控件
	 */
	private void initGridView(ArrayList<HashMap<String, Object>> menuListMap, NLGrid gridview) {
		final boolean isNeimenggu = Global.isNeimenggu();
		// The tag is what the NEW_MSG handler uses to link grid cells back to their msgKey.
		gridview.setTag(menuListMap);
		ItemClickListener mItemClickListener = new ItemClickListener(this, menuListMap);
		// The menu key is bound to the pay overlay image so that the ViewBinder gets the whole
		// Menun object, not just text.
		final SimpleAdapter mAdapter = new SimpleAdapter(this,
				menuListMap, 
				R.layout.panel_item, 
				new String[] { "ItemImage", "ItemText", "menu" },
				new int[] { R.id.ItemImage, R.id.ItemText, R.id.iv_pay });
		final AsyncImageLoader.LoaderImageOptions options = new AsyncImageLoader.LoaderImageOptions();
		// Four icons share the screen width after two 20 dp side margins and three 20 dp gaps. For
		// example, on a 1080 px screen with dip2px(20) giving 60, (1080 - 300) / 4 = 195 px per
		// icon, and the ratio is 195 / 144, about 1.35.
		final int width = (ApplicationUtils.getScreenWidth() -
				(Tools.dip2px(20) * 2 + Tools.dip2px(20) * 3)) / 4;
		final float ratio = width / 144F;
		options.isSuitableImage = true;
		options.defaultPhoto = org.bunny.myqq.R.drawable.background_user_type;
		options.errorPhoto = org.bunny.myqq.R.drawable.background_user_type;
		
		final AsyncImageLoader.LoaderImageOptions optionsNoPayLogo = new AsyncImageLoader.LoaderImageOptions();
		optionsNoPayLogo.isSuitableImage = true;
		optionsNoPayLogo.defaultPhoto = R.drawable.panel_pay_no;
		optionsNoPayLogo.errorPhoto = optionsNoPayLogo.defaultPhoto;
		
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			
			// R.drawable is looked up by reflection, so a menu icon that is not a URL can name a
			// drawable field.
			private Class<?> draw = R.drawable.class;
			
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Returning true tells SimpleAdapter the view is done. Returning false leaves it
				// to the default binding, which is how item text still gets set.
				if (view instanceof ImageView) {
					if (view.getId() == R.id.ItemImage) {
						String icon = String.valueOf(data);
						ImageView iv = (ImageView)view;
						ViewGroup.LayoutParams mLayoutParams = iv.getLayoutParams();
						mLayoutParams.width = width;
						// With the ratio above, 400 * 1.35 gives a 541 px tall icon instead of a
						// square one.
						if (isNeimenggu) {
							// 内蒙古版按长图标比例调整高度
							mLayoutParams.height = (int) (400 * ratio);							
						} else {
							mLayoutParams.height = width;
						}
						iv.setLayoutParams(mLayoutParams);
						
						// The parent frame is made 4 dp larger than the icon in both directions.
						ViewGroup mImageViewParent = (ViewGroup) iv.getParent();								
						mLayoutParams = mImageViewParent.getLayoutParams();
						mLayoutParams.width = width + Tools.dip2px(4);
						if (isNeimenggu) {
							mLayoutParams.height = (int) (400 * ratio) + Tools.dip2px(4);
						} else {
							mLayoutParams.height = width + Tools.dip2px(4);
						}
						mImageViewParent.setLayoutParams(mLayoutParams);
						
						// Icons are stretched with FIT_XY only when the cell is wider than 144 px.
						if (width > 144) {
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						
						if (Tools.isHttpUrl(icon)) {
							AsyncImageLoader.load(iv, icon, options);
						} else {
							try {
								// The icon string is used as a field name of R.drawable. If no
								// such field exists, the error is logged and the image is left
								// unchanged.
								iv.setImageResource(draw.getDeclaredField(icon).getInt(icon));
							} catch (Exception e) {
								Tools.printStackTrace(MainPanelActivity.this, e);
							}
						}
						return true;
					} else if (view.getId() == R.id.iv_pay) {
						Menun mMenu = (Menun)data;
						boolean isInstall = true;
						// The overlay covers the icon square only for menus that need payment;
						// otherwise it is hidden. It uses the server's noPayPageIcon when that is
						// a URL, or the local panel_pay_no image if not.
						if (mMenu.isNeedToPay() || !isInstall) {
							ImageView iv = (ImageView)view;
							FrameLayout.LayoutParams mLayoutParams = (FrameLayout.LayoutParams)iv.getLayoutParams();
							mLayoutParams.width = width;
							mLayoutParams.height = width;
							if (isNeimenggu) {
								mLayoutParams.gravity = Gravity.TOP;
							}
							iv.setVisibility(View.VISIBLE);
							if (width > 144 && !isNeimenggu) {
								iv.setScaleType(ImageView.ScaleType.FIT_XY);
							}
							
							if (!isInstall) {
								iv.setImageResource(R.drawable.panel_install_no);
							} else if (Tools.isHttpUrl(mMenu.noPayPageIcon)) {
								AsyncImageLoader.load(iv, mMenu.noPayPageIcon, optionsNoPayLogo);
							} else {
								iv.setImageResource(optionsNoPayLogo.defaultPhoto);
							}
						} else {
							view.setVisibility(View.GONE);
						}
						return true;
					}
				} else {
					// In the isNeimenggu layout the text label is hidden. Returning false
					// afterwards still lets the adapter set its text.
					if (view.getId() == R.id.ItemText && isNeimenggu) {
						view.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
						
		gridview.setAdapter(mAdapter);
		// 添加菜单项监听事件
		gridview.setOnItemClickListener(mItemClickListener);
	}
	
	/**
	 * 子菜单加载动画
	 * @param index
	 */
	private void setGridViewSwitchAnimation(int index) {
		try {
			// No animation when coming back from a kill, a reload or a class or child switch, or
			// when the menus came from the server.
			if (beKilledReturn || isReloadActivity || 
					isSwitchClassChildren || MenuService.isMenuLoadFromServer) {
				return;
			}
			GridView mGridView = (GridView) listViews.get(index).findViewById(R.id.gridview);
			// A page without a grid, or a grid already in the map, is left alone, so each grid is
			// animated at most once.
			if (mGridView == null || mSwitchAnimationMap.containsKey(mGridView)) {
				return;
			}
			SwitchAnimation mSwitchAnimation = new SwitchAnimation();
			mSwitchAnimation.bindAnimationForChild(mGridView, SwitchAnimation.AnimationType.SCALE);
			mSwitchAnimationMap.put(mGridView, mSwitchAnimation);
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	/**
	 * 获取新消息
	 */
	private final static int NEW_MSG = 5;
	private void getNewMsg() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// One retry if the first call returns null. If both fail, the map stays null
					// and the NEW_MSG pass does nothing.
					functionNewMsgMap = panelService.getFunctionMsgMap();
					if (functionNewMsgMap == null) {
						functionNewMsgMap = panelService.getFunctionMsgMap();
					}
					// Posted through the pager, so the badges go on once the grids have their cells.
					mViewPager.post(new Runnable() {
						public void run() {
							updateHandler.sendEmptyMessage(NEW_MSG);
						}
					});
					// After the badges, the server time is read; if the first read is empty, it is
					// read again with the flag set to true.
					if (TextUtils.isEmpty(panelService.getServerTime(false))) {
						panelService.getServerTime(true);
					}
				} catch (Exception ex) {
					Tools.printStackTrace(MainPanelActivity.this, ex);
				}
			}
		}).start();
	}
	
	/**
	 * 获取家长家庭作业的数据
	 */
	private void getParentData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Only the first page of parent homework is fetched; a null page is treated as
					// a failure so that message 6 shows the error page.
					mPageData = new WorkService().getList(2, 1, null);
					if (mPageData == null) {
						throw new UnCatchException();
					}
					updateHandler.sendEmptyMessage(4);
				} catch (Exception ex) {
					updateHandler.sendEmptyMessage(6);
					Tools.printStackTrace(MainPanelActivity.this, ex);
				}
			}
		}).start();
	}
	
	/**
	 * 初始化家长的作业布局
	 */
	private void initParentHomework() {
		View mView = listViews.get(1);
		TextView tvWorkLoading = (TextView)mView.findViewById(R.id.tv_work_loading);
		final LinearLayout ll_work = (LinearLayout)mView.findViewById(R.id.ll_work);
		// At most two homework rows are shown, each with weight 1 so that they share the area
		// equally. If the page is missing or empty, the loading text is replaced with a
		// no-homework message.
		if (mPageData != null && mPageData.getList().size() > 0) {
			Tools.setGone(tvWorkLoading);
			ll_work.removeAllViews();
			int nameTextColor = ApplicationUtils.getAppInstance().getResources().getColor(R.color.app_text);
			for (int i = 0, len = mPageData.getList().size(); i < len && i < 2; i++) {
				try {
					final View view = inflater.inflate(R.layout.panel_work_item, null);
					final WorkData item = (WorkData)mPageData.getList().get(i);
					LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
					mLayoutParams.weight = 1;
					mLayoutParams.gravity = Gravity.CENTER_VERTICAL;
					SpannableString sp = new SpannableString(item.getWorkName() + "-" + item.getContent());
					// Only the work name part of "name-content" gets the app text color.
					sp.setSpan(new ForegroundColorSpan(nameTextColor), 0, item.getWorkName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					((TextView)view.findViewById(R.id.tv_content)).setText(sp);
					if (!TextUtils.isEmpty(item.firstAudioAttach)) {
						view.findViewById(R.id.iv_sound).setVisibility(View.VISIBLE);
					}
					NLCircleImageView ivFace = (NLCircleImageView)view.findViewById(R.id.iv_face);
					ivFace.setBorderColor(Color.WHITE);
					AsyncImageLoader.loadDrawable(ivFace, item.teacherLogo);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("homework", item);
							Utils.startActivity(MainPanelActivity.this,HomeWorkGradeActivity.class, bundle);
						}
					});
					ll_work.addView(view, mLayoutParams);
				} catch (Resources.NotFoundException e) {
					Tools.printStackTrace(this, e);
				}
			}
		} else {
			if (tvWorkLoading != null) {
				tvWorkLoading.setText("暂时没有任何作业");
			}
		}
	}
	
	/**
	 * 刷新家长的作业数据
	 */
	public void switchRefreshData() {
		//家长界面，列表数据
		if (!UserInfoService.isTeacher()) {
			// Teachers have no homework list, so only parents refetch; the result comes back
			// through updateHandler as message 4 or 6.
			getParentData();
		}
	}
	
	/**
	 * 显示广告图
	 */
	private void showAdvertice(final int index) {
		View mView = listViews.get(index);
		// The field keeps only the view from the latest call, so after onCreate, onPause and
		// onResume act on page 3's advert view or on none.
		mNLAdvertiseView = (NLAdvertiseView) mView.findViewById(R.id.advertice);
		if(mNLAdvertiseView == null){
			return;
		}
		if (!UserInfoService.isShowAdvertise()) {
			mNLAdvertiseView.setVisibility(View.GONE);
			return;
		}
		// The parent pager is given to the advert view, which gets the page's grid as its last
		// argument.
		mNLAdvertiseView.mParnetViewPager = mViewPager;
		mNLAdvertiseView.showAdvertises(
				new NLAdvertiseView.AdverticeAdapter() {
					@Override
					public void onClick(Advertise advertise) {
						// Adverts without a click URL are ignored. Others open in the web view
						// with their name, app key and the platform key.
						if (!TextUtils.isEmpty(advertise.clickUrl)) {
							Bundle bundle = new Bundle();
							bundle.putString("moduleName", advertise.name);
							bundle.putString("url", advertise.clickUrl);
							bundle.putString("appKey", advertise.appKey);
							bundle.putString("appKeyName",
									"platformKey=" + BaseService.platformKey);
							Utils.startActivity(MainPanelActivity.this,
									WebviewActivity.class, bundle);
						}
					}

					@Override
					public ArrayList<Advertise> getData() {
						// Page 2 asks for position AD1 and page 3 for AD2; other indexes would
						// also get AD1.
						String position = "AD1";
						if (index == 3) {
							position = "AD2";
						}
						ArrayList<Advertise> list = panelService
								.getListAdvertise(position);
						return list;
					}
				}, mView.findViewById(R.id.gridview));
	}

	/**
	 * 显示临时登陆用户的消息
	 */
	private void showTemporaryUserLoginMsg() {
		if (beKilledReturn || isReloadActivity || isSwitchClassChildren) {
			return;
		}
		// The notice is shown at most once per local date: the date string is the preference key,
		// set to true when the dialog's runnable runs.
		if (SPUtil.getValue(Tools.getLocalDate(), false)) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final String msg = panelService.getTemporaryUserLoginMsg();
				// A URL reply opens the web view straight from the worker thread. Any other
				// non-empty text is shown in a dialog on the UI thread, and an empty reply shows
				// nothing.
				if (Tools.isHttpUrl(msg)) {
					Bundle mBundle = new Bundle();
					mBundle.putString("moduleName", getString(R.string.app_main));
					mBundle.putString("url", msg);
					mBundle.putBoolean("saveOpenLog", true);
					Utils.startActivity(MainPanelActivity.this, WebviewActivity.class, mBundle);
				} else if(!TextUtils.isEmpty(msg)){
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utils.showDialog(MainPanelActivity.this, msg,
									"提示", false, new Runnable() {
										@Override
										public void run() {
							SPUtil.setValue(Tools.getLocalDate(), true);
										}
									});
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 强制app意外退出时，进入指定的Activity
	 */
	private void reloadActivity() {
		// Unless this is a restore that is not from a fromJPush launch, the saved lastActivity is
		// cleared so that a later restore cannot reopen it.
		if (!isReloadActivity || isFromJPush) {
			SPUtil.setValue("lastActivity", "");
			return;
		}
		try {
			Bundle bundle = new Bundle();
			String className = SPUtil.getValue("lastActivity", "");
			if ("".equals(className)) {
				return;
			}
			// A per-class counter alternates between launches. For example, at count 0 it becomes
			// 1 and the class is started and forgotten. If the same class name is saved again, the
			// next restore finds count 1, resets it to 0 and skips the launch.
			int appActivityTime = SPUtil.getValue(className, 0);
			if (appActivityTime <= 0) {
				SPUtil.setValue(className, appActivityTime + 1);
				try {
					Utils.startActivity(this, Class.forName(className), bundle);
				} catch (ClassNotFoundException e) {
					Tools.printStackTrace(this, e);
				}
				SPUtil.setValue("lastActivity", "");
			} else {
				SPUtil.setValue(className, 0);
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	/**
	 * 重新加载主面板
	 */
	private void reloadUserInfo() {
		
		Bundle b = getIntent().getExtras();
		// An appMsg extra is shown once, then removed so recreation does not show it again; it
		// also marks this start as a class or child switch.
		if (b != null && b.containsKey("appMsg")) {
			Utils.showAppMsg(this, b.getString("appMsg"));
			getIntent().removeExtra("appMsg");
			isSwitchClassChildren = true;
		}
		
		if (b != null) {
			if (b.getBoolean("fromJPush", false)) {
				isFromJPush = true;
			}
		}
		// 被杀死后重新启动
		if (beKilledReturn || (b != null && b.getBoolean("returnPanel", false))) {
			try {

				// The network error toast appears only for a returnPanel start that is neither
				// from a kill nor flagged fromJPush.
				if (!isFromJPush && !beKilledReturn) {
					ApplicationUtils.toastMakeTextLong("很抱歉,网络出现异常,请重新操作.");
				}

				// If stored user info cannot be read, the process is killed so the app starts over
				// instead of running without a user.
				if (UserInfo.readUserInfo() == null) {
					throw new Exception();
				}
				isReloadActivity = true;
			} catch (Exception e) {
				Tools.printStackTrace(this, e);
				android.os.Process.killProcess(android.os.Process.myPid());
			} finally {
				// Both restore markers are cleared on every path, so a later recreation of this
				// same instance is not taken as another restore.
				beKilledReturn = false;
				getIntent().removeExtra("returnPanel");
			}
		}
	}

	/**
	 * 进行异常重新加载
	 */
	public void doErrorReload() {
		// The error page hides the settings icon and the radio bar, and makes the title
		// unclickable. isError and the back key both rely on ll_error_reload being visible.
		findViewById(R.id.ll_error_reload).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_setting).setVisibility(View.GONE);
		if (findViewById(R.id.rl_rb) != null) {
			findViewById(R.id.rl_rb).setVisibility(View.GONE);
		}
		TextView className = (TextView) findViewById(R.id.tv_className);
		className.setText("出错啦！");
		className.setBackgroundDrawable(null);
		className.setClickable(false);
		findViewById(R.id.btn_reload_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Tools.debugLog("MainPanelActivity doErrorReload 单击。");
						// The reload clears lastActivity, hands this class's name to
						// IntentActivityRefresh together with the current extras, and finishes
						// this instance.
						SPUtil.setValue("lastActivity", "");
						Bundle mBundle = MainPanelActivity.this.getIntent().getExtras();
						if (mBundle == null) {
							mBundle = new Bundle();
						}
						mBundle.putString("intentActivityRefresh", MainPanelActivity.this.getClass().getName());
						Utils.startActivity(MainPanelActivity.this,IntentActivityRefresh.class, mBundle);
						finish();
					}
				});
		ApplicationUtils.vibrate();
	}

	/**
	 * 判断主面板是否处于异常界面
	 * 
	 * @return
	 */
	public boolean isError() {
		boolean isError = false;
		try {
			// 判断是否为失败页面
			isError = (findViewById(R.id.ll_error_reload).getVisibility() == View.VISIBLE);
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
		return isError;
	}

	/**
	 * 主面板用于更新消息数量，用于消息推送
	 */
	public void refreshMsgNumber() {
		try {
			// Shows the pull-to-refresh state on the timeline and refetches the badge counts; it
			// is called by the REFRESH_MSG broadcast.
			mMessageTimeLineLvh.showPullToRefresh(false);
			getNewMsg();// 获取新消息
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_setting) { // 设置按钮
			Utils.startActivity(this, MoreActivity.class);
		} else if (v.getId() == R.id.radioButton0
				|| v.getId() == R.id.radioButton1
				|| v.getId() == R.id.radioButton2
				|| v.getId() == R.id.radioButton3) {
			
			// The button's index in radioButtons is its page index, which relies on the order used
			// in initRadioButton.
			mViewPager.setCurrentItem(radioButtons.indexOf(v));
			
		} else if (v.getId() == R.id.ll_userHeader){//打开或关闭业务切换栏
			ItemClickListener.transactService(this);
		}else if(v.getId() == R.id.iv_addwork){
			if (UserInfoService.isTeacher()) {
				Utils.startActivity(this, HomeworkPublishActivity.class);
			} else {
				Bundle mBundle = new Bundle();
				mBundle.putBoolean("isOnlyTeacher", true);
				Utils.startActivity(this, MemberActivity.class, mBundle);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFlag = false;
		// Only the first back event is handled; repeats and other keys go to the base class. On
		// the error page, two presses within 2000 ms exit; otherwise a back press closes an open
		// image viewer or goes to the home screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			isFlag = true;
			if (isError()) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					ApplicationUtils.toastMakeText("再按一次退出程序");
					exitTime = System.currentTimeMillis();
				} else {
					systemUtils.exit();
				}
			} else if (listener != null && listener.isNLImageViewViewerVisible()) {
				// 消息图片播放
				listener.closeNLImageViewViewerZoomAnim();
			} else {// 否则返回HOME
				Intent mIntent = new Intent(Intent.ACTION_MAIN);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(mIntent);
			}
		} else {
			isFlag = super.onKeyDown(keyCode, event);
		}
		return isFlag;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Shows the app's own popup and returns false, so the system options menu is not shown.
		systemUtils.initPopuWindows();
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Adds a placeholder item so the options menu has content to open, which lets onMenuOpened
		// run.
		menu.add("menu");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses and restarts only the advert view kept by the last showAdvertice call.
		if (mNLAdvertiseView != null) {
			mNLAdvertiseView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mNLAdvertiseView != null) {
			mNLAdvertiseView.restart();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The receiver exists only after first window focus, so it is unregistered only if it was
		// created.
		if (mPanelBroadcastReceiver != null) {
			unregisterReceiver(mPanelBroadcastReceiver);
		}
		super.onDestroy();
		// Stops the timeline listener's media playback after the activity itself is torn down.
		if (listener != null) {
			listener.stopPlayer();
		}
	}
	
	/**
	 * 主面板广播类型
	 */
	public class PanelBroadcastReceiver extends BroadcastReceiver {
		public static final String INTENT_FILTER = "com.selritia.PanelBroadcastReceiver";
		public static final String ACTION_TYPE = INTENT_FILTER + "_action";
		public static final String INTENT_ARG = INTENT_FILTER + "AGR";
		public static final int REFRESH_USERINFO = 2;
		public static final int REFRESH_FUNCTION = 3;
		public static final int REFRESH_MSG = 1;
		public static final int REFRESH_NEW_MSG = 4;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int action = intent.getIntExtra(ACTION_TYPE, 0);
				if (action == REFRESH_MSG) {
					Tools.debugLog("PanelBroadcastReceiver  REFRESH");
					MainPanelActivity.this.refreshMsgNumber();
				} else if (action == REFRESH_USERINFO) {
					MainPanelActivity.this.showUserInfo();
				} else if (action == REFRESH_FUNCTION) {
					// Rebuilds the menu lists and all three grids, then repaints badges from the
					// counts already held.
					MainPanelActivity.this.initMenuMap();
					MainPanelActivity.this.initGridView();
					MainPanelActivity.this.updateHandler.sendEmptyMessage(NEW_MSG);
				} else if (action == REFRESH_NEW_MSG) {
					// Drops the badge count for the key in INTENT_ARG and repaints, hiding that
					// menu's badge.
					MainPanelActivity.this.removeFunctionNewMsgMap(intent.getStringExtra(INTENT_ARG));
					MainPanelActivity.this.updateHandler.sendEmptyMessage(NEW_MSG);
				}
			} catch (Exception ex) {
				Tools.printStackTrace("PanelBroadcastReceiver", ex);
			}
			
		}
	}
	
	/**
	 * 发送刷新广播
	 */
	public static void refreshPanel(Context context, int type, String key) {
		try {
			Intent mIntent = new Intent(PanelBroadcastReceiver.INTENT_FILTER);
			mIntent.putExtra(PanelBroadcastReceiver.ACTION_TYPE, type);
			// The key is attached only when it is non-empty, so receivers that do not need a key
			// get none.
			if (!TextUtils.isEmpty(key)) {
				mIntent.putExtra(PanelBroadcastReceiver.INTENT_ARG, key);
			}
			context.sendBroadcast(mIntent);
		} catch (Exception ex) {
			Tools.printStackTrace(context, ex);
		}
	}
	
	/**
	 * 发送刷新广播
	 */
	public static void refreshPanel(Context context, int type) {
		// Passes an empty key, so no argument extra is attached.
		refreshPanel(context, type, "");
	}
	
	private void registerReceiverBroadcastReceiver() {
		if (mPanelBroadcastReceiver == null) {
			mPanelBroadcastReceiver = new PanelBroadcastReceiver();
		}
		// Called only once, through the first focus change in onWindowFocusChanged, so the same
		// receiver is not registered twice.
		registerReceiver(mPanelBroadcastReceiver, new IntentFilter(PanelBroadcastReceiver.INTENT_FILTER));
	}
}
