/*
 * Shows a grid of online-coaching menu entries for the subject id passed in the launching intent
 * under "subjectId". onCreate binds the views, then initData fetches the menu list from
 * GradeService on a background thread and turns each entry into a map. It then posts message 1 or
 * 2 to updateHandler, which on the main thread either builds the grid or shows the no-data
 * placeholder. Grid icons are loaded from the network when the value is an HTTP URL, and otherwise
 * looked up by field name in the drawable resource class. Failures go to the top bar's error
 * reload, which runs initData again.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.GradeService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 在线辅导
 */
public class CoachOnlineActivity extends BaseActivity implements
		NLTopbar.OnReloadListener{
	private GradeService service = new GradeService();
	private GridView gridview;
	private LinearLayout llNotData;

	/**
	 * Holds one map per menu entry, with keys ItemImage, ItemText, msgKey and menu; the adapter
	 * and the click listener both read this same list.
	 */
	private ArrayList<HashMap<String, Object>> menuListMap;//菜单列表
	private List<Menun> menuList;//菜单列表
	
	private long subjectId; 		//科目id

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.grade_coach_online);
		
		gridview = (GridView) findViewById(R.id.gridview);
		llNotData = (LinearLayout) findViewById(R.id.ll_nodata);
		
		// Defaults to 0 when the extra is absent; the value goes unchanged to the service call.
		subjectId = getIntent().getLongExtra("subjectId", 0);
	}
	
	private void initData(){
		Utils.showProgressDialog(this);
    	new Thread(new Runnable(){
    		@Override
    		public void run() {
    			try {
    				getMenuMap();
    				
    				if (menuList == null) {
    					throw new UnCatchException();
    				}
    				
    				// An empty list sends message 2 (placeholder) and a non-empty one sends 1
    				// (grid), because views may only be touched from the UI thread.
    				if(menuList.size()==0){
    					updateHandler.sendEmptyMessage(2);
    				}else{
    					updateHandler.sendEmptyMessage(1);
    				}
    			} catch (Exception e) {
    				mNLTopbar.doErrorReload(e);
    			}finally{
    				// Runs on both the success and the failure path, so the dialog opened at the
    				// start of initData is always dismissed.
    				Utils.dismissProgressDialog();
    			}
    		}
    	}).start();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					setShowNoData(false);
				
					initGridView();
				} catch (Exception e) {
					mNLTopbar.doErrorReload(e);
				}
			}
			
			else if(msg.what==2){
				setShowNoData(true);
			}
		}
	};
	
	/**
	 * 获得在线辅导菜单数据
	 */
	private void getMenuMap() {
		menuList = service.getCoachOnlineList(subjectId);
		
		menuListMap = new ArrayList<HashMap<String, Object>>();
		
		Menun menu;
		HashMap<String, Object> map;

		// Each entry has its own try block, so one bad entry is logged and skipped while the rest
		// are still added.
		for (int i = 0; i < menuList.size(); i++) {
			try {
				menu = menuList.get(i);
				map = new HashMap<String, Object>();
				map.put("ItemImage", menu.appIcon);
				map.put("ItemText", menu.appName);
				map.put("msgKey", menu.appId);
				map.put("menu", menu);
				menuListMap.add(map);
			} catch (Exception e) {
				Tools.printStackTrace(this, e);
			}
		}
	}
	
	private void initGridView(){
		//跳转监听
		ItemClickListener mItemClickListener = new ItemClickListener(this, menuListMap);
		
		// ItemImage is bound to R.id.ItemImage and ItemText to R.id.ItemText; the binder below
		// takes over the image binding.
		SimpleAdapter mAdapter = new SimpleAdapter(this, menuListMap,
				R.layout.panel_item, new String[] { "ItemImage", "ItemText" },
				new int[] { R.id.ItemImage, R.id.ItemText });

		//简单适配器 设置自定义的显示和参数
		final AsyncImageLoader.LoaderImageOptions options = new AsyncImageLoader.LoaderImageOptions();
		options.isSuitableImage = true;
		options.defaultPhoto = org.bunny.myqq.R.drawable.background_user_type;
		
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Returning true tells SimpleAdapter that the ImageView is handled; returning
				// false for other views lets its default text binding run.
				if (view instanceof ImageView) {
					String icon = String.valueOf(data);
					ImageView iv = (ImageView) view;
					if (Tools.isHttpUrl(icon)) {
						AsyncImageLoader.load(iv, icon, options);
					} else {
						// 非网络地址时按名称查找本地图片资源
						Class<?> cls;
						try {
							cls = R.drawable.class;
							// R.drawable fields are static ints, so the object passed to getInt is
							// ignored. An icon string that names no field throws, is logged, and
							// leaves the image unset.
							Field field = cls.getDeclaredField(icon);
							iv.setImageResource(field.getInt(icon));
						} catch (Exception e) {
							Tools.printStackTrace(CoachOnlineActivity.this, e);
						}
					}
					return true;
				}
				return false;
			}
		});

		gridview.setAdapter(mAdapter);
		gridview.setOnItemClickListener(mItemClickListener);
	}
	
	/**
	 * 刷新按钮处理
	 */
	@Override
	public void errorReload() {
		// Retries by repeating the whole fetch, including the progress dialog.
		initData();
	}
	
	/**
	 * Toggles the grid and the placeholder so that exactly one of them is visible.
	 */
	private void setShowNoData(boolean isShow){
		if(isShow){
			gridview.setVisibility(View.GONE);
			llNotData.setVisibility(View.VISIBLE);
		}else{
			gridview.setVisibility(View.VISIBLE);
			llNotData.setVisibility(View.GONE);
		}
	}
}
