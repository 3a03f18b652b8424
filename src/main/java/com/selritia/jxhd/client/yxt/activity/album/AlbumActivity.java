/*
 * Runs the album screen: a ViewPager of four inflated pages (square, school, class, personal) kept
 * in step with four tab RadioButtons, with each page's list or grid built the first time its tab
 * is shown. A tab click moves the pager. onPageSelected then checks the matching button, updates
 * the top bar through moveTopSelect and calls initListByIndex to build that page's helpers. Each
 * ListViewHelper or GridViewHelper is paired with a listener that receives a back-reference to its
 * helper before bindData loads the first page. Results from the album, add and move screens arrive
 * in onActivityResult, which refreshes whichever helpers exist. ObtainPicturesCall handles camera
 * and gallery picks and opens the add screens.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.album.Album;
import com.selritia.jxhd.client.yxt.datamodel.system.Advertise;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLAdvertiseView;
import com.selritia.jxhd.client.yxt.util.ui.PullToRefreshListView;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.client.yxt.util.ui.quickreturn.enums.QuickReturnType;
import com.selritia.jxhd.client.yxt.util.ui.quickreturn.listeners.QuickReturnListViewOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.bunny.myqq.R;

/**
 * 相册
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener,
		BaseActivity.SaveInstance {
	/**
	 * 相册类型：广场，群组，班级，个人，学校，活动
	 */
	public static final int SQUARE = 0,GROUP = 1, CLASS = 2,PERSONAL = 3, SCHOOL = 4, ACTIVITY = 5;

	/**
	 * 热门相册个数24
	 */
	public static final int SQUARE_PAGE_SIZE = 24;
	
	/**
	 * 热门图片最大144个
	 */
	public static final int SQUARE_MAX_LENGTH = SQUARE_PAGE_SIZE * 6;

	/**
	 * Page size given to the group, class and personal list helpers; the square and school grids
	 * pass 24 directly instead.
	 */
	public static final int PAGE_SIZE = 6;
	/**
	 * Request codes for screens started from here; onActivityResult acts on ADD_PHOTO_ALBUM,
	 * SEE_ALBUM and MOVE_ALBUM, and on each only with RESULT_OK.
	 */
	public static final int ADD_PHOTO_ALBUM = 1000, SEE_ALBUM = 1001,MOVE_PHOTO=1002,MOVE_ALBUM=1003,ADD_PHOTO_ACTIVITY=1004;
	/**
	 * Set in initView and used by initViewPager to inflate the four pages, so initView must run
	 * first.
	 */
	private LayoutInflater inflater;
	/**RadioButton集合*/
	private ArrayList<RadioButton> mRadioButttonList = new ArrayList<RadioButton>();
	/**TSCtabHostMViewPager容器*/
	private ArrayList<View> listViews = new ArrayList<View>();
	/**TSCTabHostViewAdapter适配器*/
	private ViewPager tabHostViewPager;
	/**
	 * Wraps listViews; onClick and onActivityResult change pages through its
	 * setViewPagesetCurrentItem.
	 */
	private ViewPagerAdapter tabHostVpa;
	/**当前选中标签*/
	private int radioGroupCheckId;
	/**
	 * Null until setClassRadioButton first fetches it from the top bar; switchRadioButton_PathName
	 * checks for null before hiding it.
	 */
	private RadioGroup topBarRadiogroup;
	/**热门相册*/
	private ListViewHelper squareLvh;
	/**班级相册*/
	private ListViewHelper classLvh;
	/**活动相册*/
	private ListViewHelper activityLvh;
	/**学校相册*/
	private GridViewHelper schoolHelper,squareHelper;
	/**
	 * Grid listeners; each receives its helper as gridHelp after the helper is built.
	 */
	private AlbumGridViewListener schoolListener,squareListener;
	/**
	 * Group and personal lists; the listener of personalLvh carries the edit flag that rl_manage
	 * and album_manage switch.
	 */
	private ListViewHelper groupLvh,personalLvh;
	/**右上角的添加按钮*/
	private View personalTar,btnView;
	/**
	 * Created on the first camera click or on restore, so saveInstanceState and onActivityResult
	 * check it for null.
	 */
	private ObtainPicturesCall mPicturesCall;
	/**
	 * Advertisement view on page 0; null when that page has no such view, and paused and restarted
	 * with the activity.
	 */
	private NLAdvertiseView mNLAdvertiseView;
	/**
	 * Square list listener; its orderBy starts at 1 and the three sort buttons change it.
	 */
	private AlbumSquareListViewListener mAlbumSquareListViewListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes this activity as the BaseActivity.SaveInstance implementation along with the
		// saved state.
		super.onCreate(savedInstanceState,this);
		// initView must come first because it sets the content view and inflater. initSquareList
		// and showAdvertice read page 0 from listViews, so they must follow initViewPager.
		initView();
		initViewPager();
		initRadioButton();
		initSquareList(0);
		showAdvertice();
		tabHostVpa.setFirstViewPage(true);
	}

	private void initView() {
		setContentView(R.layout.abc_list_menu_item_icon);
		inflater = LayoutInflater.from(this);
		mNLTopbar.setTitle("相册广场");
		mNLTopbar.showMoreBtn(R.layout.abc_list_menu_item_layout, null);
		// Top bar write button; initListByIndex shows it only on the personal tab.
		btnView = findViewById(com.selritia.jxhd.ykt.R.id.iv_topbar_write);
	}

	/**初始化RadioButton*/
	private void initRadioButton() {
		// Order must match listViews: 0 square, 1 school, 2 class, 3 personal. onPageSelected and
		// onClick map tabs and pages to each other by this index.
		mRadioButttonList = new ArrayList<RadioButton>();
		mRadioButttonList.add((RadioButton) findViewById(com.selritia.jxhd.ykt.R.id.rb_square));
		mRadioButttonList.add((RadioButton) findViewById(com.selritia.jxhd.ykt.R.id.rb_school));
		mRadioButttonList.add((RadioButton) findViewById(com.selritia.jxhd.ykt.R.id.rb_class));
		mRadioButttonList.add((RadioButton) findViewById(com.selritia.jxhd.ykt.R.id.rb_personal));
		for (RadioButton radioButton : mRadioButttonList) {
			// This activity's onClick handles every tab click.
			radioButton.setOnClickListener(this);
		}
	}
	
	/**
	 * 初始化ViewPager
	 */
	private void initViewPager(){
		tabHostViewPager = (ViewPager) findViewById(com.selritia.jxhd.ykt.R.id.vPager);
		// Pages 0, 1 and 3 are later cast to LinearLayout. Page 2 is cast to FrameLayout by
		// switchAlbumClass_Schools and must hold both class_album and schoole_album.
		listViews.add(inflater.inflate(R.layout.activity_home, null));
		listViews.add(inflater.inflate(R.layout.abc_list_menu_item_checkbox, null));
		listViews.add(inflater.inflate(R.layout.abc_action_bar_view_list_nav_layout, null));
		listViews.add(inflater.inflate(R.layout.abc_list_menu_item_checkbox, null));
		tabHostVpa = new ViewPagerAdapter(listViews, tabHostViewPager);
		tabHostVpa.setViewPagerScrollSpeed();//设置ViewPager滚动速度
		tabHostViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Turns the pager position into a tab index; with four pages, position 5 gives 5 %
				// 4 = 1, the school tab.
				int index = position % listViews.size();
				tabHostVpa.setCureentRadioButtontIndex(index);
				RadioButton radioButton = mRadioButttonList.get(index);
				radioButton.setChecked(true);
				// moveTopSelect runs first and hides the top bar radio group on non-class tabs;
				// initListByIndex then shows it again for the class tab.
				moveTopSelect(radioButton);
				initListByIndex(radioButton.getId(), index);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void showAdvertice() {
		mNLAdvertiseView = (NLAdvertiseView) listViews.get(0).findViewById(
				com.selritia.jxhd.ykt.R.id.advertice);
		// Page 0 may lack the advertisement view, and then nothing is shown or set up.
		if (mNLAdvertiseView != null) {
			// Users without photo activities get the view hidden and no data load.
			if (!UserInfoService.ishasPhotoActivity()) {
				mNLAdvertiseView.setVisibility(View.GONE);
			} else {
				mNLAdvertiseView.showAdvertises(
						new NLAdvertiseView.AdverticeAdapter() {
							@Override
							public void onClick(Advertise advertise) {
								// A tapped advertisement becomes an Album with its id and name and
								// opens the theme screen as type ACTIVITY. Because the request
								// code is SEE_ALBUM, an OK result refreshes the lists through
								// refreshGridView.
								Album album = new Album();
								album.setId(advertise.id);
								album.setName(advertise.name);
								Bundle bundle = new Bundle();
								bundle.putInt("type", ACTIVITY);
								bundle.putSerializable("album", album);
								Utils.startActivityForResult(
										AlbumActivity.this,
										AlbumThemeActivity.class, bundle,
										SEE_ALBUM);
							}

							@Override
							public ArrayList<Advertise> getData() {
								// Data comes fresh from AlbumService each time the view asks the
								// adapter for it.
								return new AlbumService().getListActivity();
							}
						}, listViews.get(0).findViewById(com.selritia.jxhd.ykt.R.id.gridview));
			}
		}
	}
	
	/**
	 * 顶部标签移动
	 */
	private void moveTopSelect(RadioButton selectRadioButton) {
		//rb选中赋值
		radioGroupCheckId = selectRadioButton.getId();
		//设置topbar头部名称
		mNLTopbar.setTitle(String.valueOf(selectRadioButton.getTag()));
		//切换topbar和path
		switchRadioButton_PathName(selectRadioButton);
	}
	
	/**
	 * 根据点击初始化列表
	 */
	private void initListByIndex(int radioButtonId, int index) {
		// The write button is visible on the personal tab only.
		if (com.selritia.jxhd.ykt.R.id.rb_personal == radioButtonId) {
			Tools.setVisible(btnView);
		} else {
			Tools.setGone(btnView);
		}
		// The school tab (page 1) gets the activity list, built once while activityLvh is null.
		// The class tab always goes through setClassRadioButton, which builds its list only on the
		// first call. The square tab is built in onCreate and needs nothing here.
		if (radioButtonId == com.selritia.jxhd.ykt.R.id.rb_school) {
			if (activityLvh == null) {
				initActivityList(index);
			}
		} else if (radioButtonId == com.selritia.jxhd.ykt.R.id.rb_class) {
			setClassRadioButton(index);
		} else if (radioButtonId == com.selritia.jxhd.ykt.R.id.rb_personal) {
			if (personalLvh == null)
				initPersonalAlbumList(index);
		}
	}
	
	/**
	 * Builds a 24-per-page grid of square albums on page 0, with page 0 as the no-data container,
	 * and loads the first page.
	 */
	private void initSquare(){
		squareListener = new AlbumGridViewListener(this, SQUARE, 0L);
		squareHelper = new GridViewHelper(this,R.layout.abc_action_menu_item_layout, 
				(GridView) listViews.get(0).findViewById(com.selritia.jxhd.ykt.R.id.gridview), squareListener);
		squareListener.gridHelp = squareHelper;
		squareHelper.setPageSize(24);
		squareHelper.setShowNoData(true,(FrameLayout) listViews.get(0));	
		squareHelper.setRefreshGridView(true,true);
		squareHelper.bindData(false);
	}
	
	private void initSquareList(int index) {
		LinearLayout view = ((LinearLayout) listViews.get(index));
		PullToRefreshListView mListView =(PullToRefreshListView)view.findViewById(com.selritia.jxhd.ykt.R.id.listview);
		// Height of the sort bar in pixels, used both for the list's top padding and for how far
		// the header may slide.
		int headerHeight = getResources().getDimensionPixelSize(com.selritia.jxhd.ykt.R.dimen.album_sort_bar);
		View mHeaderView =  view.findViewById(com.selritia.jxhd.ykt.R.id.topbar_sort);
		// The header slides up by at most its own height (-headerHeight) as the list scrolls, and
		// comes back when scrolling reverses.
		QuickReturnListViewOnScrollListener mQuickReturnListViewOnScrollListener = new QuickReturnListViewOnScrollListener(
				QuickReturnType.HEADER, mHeaderView, -headerHeight, null, 0);
		// Pads the list top by the header height so that the first rows start below the sort bar.
		mListView.setPaddingTopForPlaceHolder(headerHeight);
		
		mAlbumSquareListViewListener = new AlbumSquareListViewListener(this,0);
		squareLvh = new ListViewHelper(this,R.layout.activity_login, mListView, mAlbumSquareListViewListener);
		mAlbumSquareListViewListener.lvHelp = squareLvh;
		// Initial sort order; the rb_album_* buttons later replace it through setOrderBy.
		mAlbumSquareListViewListener.orderBy = 1;
		mAlbumSquareListViewListener.progressBar = (LinearLayout) view.findViewById(com.selritia.jxhd.ykt.R.id.progressbar);
		squareLvh.setOnScrollListener(mQuickReturnListViewOnScrollListener);
		// Loads only after lvHelp, orderBy and progressBar are set on the listener.
		squareLvh.bindData();
	}

	/** 初始化学校相册 */
	private void initSchoolAlbumList(int index) {
		// Toggles page 2 first; if class_album was visible, this switches to the school grid being
		// built here.
		switchAlbumClass_Schools(index);
		View view = listViews.get(index).findViewById(com.selritia.jxhd.ykt.R.id.schoole_album);
		// Listener type SCHOOL with id 0L.
		schoolListener = new AlbumGridViewListener(this, SCHOOL,0L);
		schoolHelper = new GridViewHelper(this,R.layout.abc_action_menu_item_layout, 
				(GridView) view.findViewById(com.selritia.jxhd.ykt.R.id.gridview), schoolListener);
		schoolListener.gridHelp = schoolHelper;
		schoolHelper.setPageSize(24);
		schoolHelper.setShowNoData(true,(FrameLayout) view);	
		schoolHelper.setRefreshGridView(true,true);
		schoolHelper.bindData(false);
	}
	
	/**群组相册*/
	private void initGroupAlbumList(int index) {
		LinearLayout view = ((LinearLayout) listViews.get(index));
		// Listener type 1, the value of GROUP.
		AlbumListViewListener mAlbumListViewListener = new AlbumListViewListener(this,1);
		groupLvh = new ListViewHelper(this,R.layout.abc_expanded_menu_layout,
				(ListView) view.findViewById(com.selritia.jxhd.ykt.R.id.listview), mAlbumListViewListener);
		mAlbumListViewListener.lvHelp = groupLvh;
		mAlbumListViewListener.progressBar = (LinearLayout) view.findViewById(com.selritia.jxhd.ykt.R.id.progressbar);
		groupLvh.setPageSize(PAGE_SIZE);
		// No empty-data view for this list.
		groupLvh.isShowNoData = false;
		groupLvh.setDivider(false);
		groupLvh.bindData(false);
	}	
	
	/** 初始化班级相册 */
	private void initClassAlbumList(int index) {
		// Toggles page 2; with the school grid visible, this switches back to the class list.
		switchAlbumClass_Schools(index);
		View view = listViews.get(index).findViewById(com.selritia.jxhd.ykt.R.id.class_album);
		// Listener type 2, the value of CLASS.
		AlbumListViewListener mAlbumListViewListener = new AlbumListViewListener(this,2);
		classLvh = new ListViewHelper(this,R.layout.abc_expanded_menu_layout,
				(ListView) view.findViewById(com.selritia.jxhd.ykt.R.id.listview), mAlbumListViewListener);
		mAlbumListViewListener.lvHelp = classLvh;
		mAlbumListViewListener.progressBar = (LinearLayout) view.findViewById(com.selritia.jxhd.ykt.R.id.progressbar);
		classLvh.setPageSize(PAGE_SIZE);
		classLvh.isShowNoData = false;
		classLvh.setDivider(false);
		classLvh.bindData(false);
	}
	
	/** 个人相册 */
	private void initPersonalAlbumList(int index) {
		LinearLayout view = ((LinearLayout) listViews.get(index));
		// Bar shown only while the personal list is in edit mode.
		personalTar = view.findViewById(com.selritia.jxhd.ykt.R.id.ll_tar);
		// album_manage leaves edit mode in onClick.
		view.findViewById(com.selritia.jxhd.ykt.R.id.album_manage).setOnClickListener(this);
		// Listener type 3, the value of PERSONAL.
		AlbumListViewListener mAlbumListViewListener = new AlbumListViewListener(this,3);
		personalLvh = new ListViewHelper(this,R.layout.abc_expanded_menu_layout,
				(ListView) view.findViewById(com.selritia.jxhd.ykt.R.id.listview), mAlbumListViewListener);
		mAlbumListViewListener.lvHelp = personalLvh;
		mAlbumListViewListener.progressBar = (LinearLayout) view.findViewById(com.selritia.jxhd.ykt.R.id.progressbar);
		personalLvh.setPageSize(PAGE_SIZE);
		personalLvh.isShowNoData = false;
		personalLvh.setDivider(false);
		personalLvh.bindData(false);
	}
	
	
	/** 初始化专题活动 */
	private void initActivityList(int index) {
		LinearLayout view = ((LinearLayout) listViews.get(index));
		// The activity list has no page size set here, so ListViewHelper's own default applies.
		AlbumActivityListViewListener mAlbumActivityListViewListener = new AlbumActivityListViewListener(this);
		activityLvh = new ListViewHelper(this,R.layout.activity_login,
				(ListView) view.findViewById(com.selritia.jxhd.ykt.R.id.listview),	mAlbumActivityListViewListener);
		mAlbumActivityListViewListener.lvHelp = activityLvh;
		mAlbumActivityListViewListener.progressBar = (LinearLayout) view.findViewById(com.selritia.jxhd.ykt.R.id.progressbar);
		activityLvh.bindData(false);
	}
			
	/** 切换班级相册和学校相册 */
	private void switchAlbumClass_Schools(int index) {
		FrameLayout mFrameLayout = (FrameLayout) listViews.get(index);
		View classView = mFrameLayout.findViewById(com.selritia.jxhd.ykt.R.id.class_album);
		View schoolsView = mFrameLayout.findViewById(com.selritia.jxhd.ykt.R.id.schoole_album);
		// Toggles rather than sets: a visible class_album gives way to schoole_album, and
		// otherwise the class view returns. Callers that need a fixed view check visibility first,
		// as setRadioButtonClick does.
		if (classView.getVisibility() == View.VISIBLE) {
			classView.setVisibility(View.GONE);
			schoolsView.setVisibility(View.VISIBLE);
		} else {
			classView.setVisibility(View.VISIBLE);
			schoolsView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置选中的RadioButton (班级相册和学校相册)
	 */
	private void setClassRadioButton(int index) {
		// Only the first call adds the class/school buttons to the top bar and wires their clicks.
		if (topBarRadiogroup == null) {
			mNLTopbar.showRadioButton(null, "班级相册", "学校相册");
			topBarRadiogroup = (RadioGroup) mNLTopbar.findViewById(com.selritia.jxhd.ykt.R.id.radiogroup);
			mNLTopbar.findViewById(com.selritia.jxhd.ykt.R.id.radioButton0).setOnClickListener(this);
			mNLTopbar.findViewById(com.selritia.jxhd.ykt.R.id.radioButton2).setOnClickListener(this);
			// The class list is built only inside this first-call block; later calls just show the
			// radio group.
			if (classLvh == null) {
				initClassAlbumList(index);
			} 
		}
		// Every call shows the radio group and hides the path title, which
		// switchRadioButton_PathName restores on other tabs.
		topBarRadiogroup.setVisibility(View.VISIBLE);
		mNLTopbar.findViewById(com.selritia.jxhd.ykt.R.id.tv_pathName).setVisibility(View.GONE);
	}

	/** 切换radioButton和显示path */
	private void switchRadioButton_PathName(RadioButton selectRadioButton) {
		// On the class tab the radio group stays and setClassRadioButton handles the title area.
		if (radioGroupCheckId == com.selritia.jxhd.ykt.R.id.rb_class) {// 切换path
			return;
		} else {
			// 显示标题
			if (topBarRadiogroup != null) {
				topBarRadiogroup.setVisibility(View.GONE);
			}
		}
		mNLTopbar.findViewById(com.selritia.jxhd.ykt.R.id.tv_pathName).setVisibility(View.VISIBLE);
		mNLTopbar.setTitle(String.valueOf(selectRadioButton.getTag()));
	}

	/**
	 * 由当前大标签触发，设置点击大标签
	 * */
	private void setRadioButtonClick(View v){
		//切换学校相册和班级相册，并switch选中班级 
		if (v.getId() == com.selritia.jxhd.ykt.R.id.radioButton0) {
			// Class button: builds the class list if absent, which itself toggles page 2.
			// Otherwise it toggles only when class_album is hidden, so repeated clicks keep the
			// class view shown.
			if (classLvh == null) {
				initClassAlbumList(2);
			}else if (listViews.get(2).findViewById(com.selritia.jxhd.ykt.R.id.class_album).getVisibility() != View.VISIBLE){
				switchAlbumClass_Schools(2);
			}
			//switch选中学校相册
		} else if (v.getId() == com.selritia.jxhd.ykt.R.id.radioButton2) {
			// School button: builds the school grid once, otherwise toggles only when
			// schoole_album is hidden.
			if (schoolHelper == null) {
				initSchoolAlbumList(2);
			}else if (listViews.get(2).findViewById(com.selritia.jxhd.ykt.R.id.schoole_album).getVisibility() != View.VISIBLE){
				switchAlbumClass_Schools(2);
			}
		}
	}
	
	/**刷新GridView*/
	private void refreshGridView(Intent data){
		// With no result data, each existing helper re-requests from the server through
		// refreshGrid or refreshList(false). With the refreshGridView flag, refresh and
		// refreshData run instead. Non-null data without the flag does nothing.
		if (data == null) {
			if (squareHelper != null) {
				squareHelper.refreshGrid();
			}
			if (schoolHelper != null) {
				schoolHelper.refreshGrid();
			}
			if (groupLvh != null) {
				groupLvh.refreshList(false);
			}
			if (classLvh != null) {
				classLvh.refreshList(false);
			}
			if (personalLvh != null) {
				personalLvh.refreshList(false);
			}
			if (squareLvh != null) {
				squareLvh.refreshList(false);
			}
		} else if (data.getBooleanExtra("refreshGridView", false)) {
			if (squareHelper != null) {
				squareHelper.refresh();
			}
			if (schoolHelper != null) {
				schoolHelper.refresh();
			}
			if (groupLvh != null) {
				groupLvh.refreshData();
			}
			if (classLvh != null) {
				classLvh.refreshData();
			}
			if (personalLvh != null) {
				personalLvh.refreshData();
			}
			if (squareLvh != null) {
				squareLvh.refreshData();
			}
		}
	}
	
	public void initObtainPicturesCall() {
		mPicturesCall = new ObtainPicturesCall(this, 9);
		mPicturesCall.setType(102);
		// doResult runs after the picker returns, with the request code the picker used.
		mPicturesCall.setOnOperateReturnListener(new ObtainPicturesCall.OnOperateReturnListener() {
			@Override
			public void doResult(int requestCode) {
				// 拍照或录像返回文件时进入视频添加页，否则进入图片添加页
				if ( (requestCode == 8
						|| requestCode == 7) 
						 && mPicturesCall.mFilePictures != null) {
					Bundle mBundle = new Bundle();
					mBundle.putInt("REQUEST_CODE", requestCode);
					mBundle.putString(AlbumVideoRecordActivity.FileNameArg, mPicturesCall.mFilePictures.getAbsolutePath());
					Utils.startActivityForResult(AlbumActivity.this, AlbumVideoAddActivity.class, mBundle, ADD_PHOTO_ALBUM);		
				} else {
					// If no file came back, the photo add screen opens only when at least one
					// image was selected; the selection is cleared after the screen is launched.
					if (mPicturesCall.imageSelected != null && mPicturesCall.imageSelected.size() > 0) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("imageSelected", mPicturesCall.imageSelected);
						Utils.startActivityForResult(AlbumActivity.this,AlbumAddPhotoActivity.class, bundle, ADD_PHOTO_ALBUM);
						mPicturesCall.clear();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// A tab click moves the pager to that button's index in mRadioButttonList; onPageSelected
		// does the rest.
		if (v.getId() == com.selritia.jxhd.ykt.R.id.rb_square	|| v.getId() == com.selritia.jxhd.ykt.R.id.rb_class
				|| v.getId() == com.selritia.jxhd.ykt.R.id.rb_personal || v.getId() == com.selritia.jxhd.ykt.R.id.rb_school) {
			// 切换当前View
			tabHostVpa.setViewPagesetCurrentItem(mRadioButttonList.indexOf(v));	
		} else if (v.getId() == com.selritia.jxhd.ykt.R.id.camer) {
			// The picture call is created lazily on the first camera click.
			if (mPicturesCall == null)
				initObtainPicturesCall();
			mPicturesCall.showAlertDialog();
		} else if (v.getId() == com.selritia.jxhd.ykt.R.id.rl_add) {
			Utils.startActivityForResult(this,AlbumAddActivity.class, ADD_PHOTO_ALBUM);
		} else if (v.getId() == com.selritia.jxhd.ykt.R.id.rl_manage) {
			// Nothing happens until the personal list exists and has loaded a page.
			if (personalLvh == null || personalLvh.getPageData() == null)
				return;
			// A second click while already editing is ignored.
			if (((AlbumListViewListener) personalLvh.getListener()).edit)
				return;
			List<Album> list = (List<Album>) personalLvh.getPageData()
					.getList();
			// An empty list or a single album with id 0 counts as nothing to manage and shows a
			// toast.
			if (list.isEmpty() || (list.size() == 1 && list.get(0).getId() == 0l)) {
				Utils.showToast(this, "暂无可管理的自定义相册");
				return;
			}
			AlbumListViewListener albumLvh = (AlbumListViewListener) personalLvh.getListener();
			// Entering edit mode shows the edit bar and redraws rows through refreshData so that
			// they render for editing.
			albumLvh.edit = true;
			Tools.setVisible(personalTar);
			personalLvh.refreshData();
		} else if (v.getId() == com.selritia.jxhd.ykt.R.id.album_manage) {
			if (personalLvh == null || personalLvh.getPageData() == null)
				return;
			AlbumListViewListener albumLvh = (AlbumListViewListener) personalLvh.getListener();
			// Leaving edit mode hides the bar and redraws the rows.
			albumLvh.edit = false;
			Tools.setGone(personalTar);
			personalLvh.refreshData();
		} else if(v.getId() == com.selritia.jxhd.ykt.R.id.rb_album_new
				|| v.getId() == com.selritia.jxhd.ykt.R.id.rb_album_comment
				|| v.getId() == com.selritia.jxhd.ykt.R.id.rb_album_praise){
			// If the square list is missing, a sort click only builds it with the default orderBy
			// of 1.
			if(mAlbumSquareListViewListener == null){
				initSquareList(0);
				return;
			}
			mAlbumSquareListViewListener.setOrderBy(v.getId());
		}
		// Every click that did not return earlier ends here; only radioButton0 and radioButton2
		// have an effect in setRadioButtonClick.
		setRadioButtonClick(v);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// The picture call sees every result first, whatever the request code, so that it can
			// finish camera or gallery picks.
			if (mPicturesCall != null)
				mPicturesCall.handleActivityForResult(requestCode, resultCode, data);
			if (requestCode == ADD_PHOTO_ALBUM && resultCode == RESULT_OK) {
				if (personalLvh != null) {
					personalLvh.showPullToRefresh(false);
				}
				if (classLvh != null) {
					classLvh.showPullToRefresh(false);
				}
				// After adding, the pager jumps to index listViews.size() - 1 = 3, the personal
				// tab.
				tabHostVpa.setViewPagesetCurrentItem(listViews.size() - 1);
			} else if (requestCode == SEE_ALBUM && resultCode == RESULT_OK) {
				refreshGridView(data);
			} else if(requestCode == MOVE_ALBUM && resultCode == RESULT_OK){
				// A move result always forces the flagged branch of refreshGridView, so every
				// existing helper runs refreshData.
				Intent mIntent = new Intent();
				mIntent.putExtra("refreshGridView", true);
				refreshGridView(mIntent);
			}
		} catch (Exception e) {
			// Any failure while handling the result is printed through Tools and not rethrown.
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	public void saveInstanceState(Bundle bundle) {
		if (mPicturesCall != null) {
			mPicturesCall.saveInstance(bundle);
		}
	}

	@Override
	public void restoreInstanceState(Bundle bundle) {
		// Restore can arrive before any camera click, so the picture call is created here to
		// receive the saved state.
		if (mPicturesCall == null)
			initObtainPicturesCall();
		mPicturesCall.restoreInstance(bundle);
	}

	@Override
	public void onPause() {
		super.onPause();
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
		super.onDestroy();
		// Clears the shared refresh state in AlbumPhotoRefreshUtils when the screen is destroyed.
		AlbumPhotoRefreshUtils.clear();
	}
	
}
