/*
 * Collects home-screen actions around the one Activity given to the constructor: a bottom panel
 * menu, account switching and logout, exit, version checking and info, a download QR code, cache
 * cleaning, a class or child picker, and choice dialogs for sending messages and adding lesson
 * records. Dialogs, the popup and their adapters are built on first use and kept in fields, so
 * later calls reuse them; clear() drops the panel menu so the next initPopuWindows builds it
 * again. Logout cleanup and the version request run on new threads, and the version result returns
 * to the UI thread through updateHandler. The picker, its listener and RepeatAdapter share
 * userType, userInfo and objectList, all filled from UserInfoService.UserInfo_2.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.lesson.LessonRecordAddActivity;
import com.selritia.jxhd.client.yxt.activity.message.SmsSendActivity;
import com.selritia.jxhd.client.yxt.activity.system.IntentActivityRefresh;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.client.yxt.datamodel.sqlite.CacheUser;
import com.selritia.jxhd.client.yxt.datamodel.system.Version;
import com.selritia.jxhd.client.yxt.datamodel.user.Children;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.system.StateService;
import com.selritia.jxhd.client.yxt.service.system.UpdateService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 主页共有的功能，统一在这里处理
 * 
 * 
 */

public class SystemUtils {
	
	/**
	 * Menu action ids; MenuInfo.menuId holds one of them and the grid's item click switch
	 * dispatches on it.
	 */
	public final static int FEEDBACK = 1;
	public final static int HELP = 2;
	public final static int VERSION = 3; 
	public final static int UPDATE = 4;
	public final static int CLEAR = 5;
	public final static int SKIN = 6;
	public final static int ACCOUNT = 7;
	public final static int EXIT = 8;
	
	/**
	 * Cache sizes from CacheCleanUtils keyed by number: 1 and 2 label the network and file entries
	 * in cleanCache, and 3 is the total that showCacheSize displays and that is compared with "0".
	 */
	private HashMap<Integer, String> cacehMap;
	
	private Activity activity;
	private Dialog panelMenu;
	private GridView menuGridView;
	/**
	 * Filled by getMenuList and shared by the click listener and MenuAdapter, so a grid position
	 * is also an index into this list.
	 */
	private List<MenuInfo> menulists; // 菜单项对象
	
	/**
	 * Zero means not yet read; choiceClass_Children loads it once from userInfo and keeps it
	 * afterwards.
	 */
	private int userType = 0;
	private UserInfo userInfo;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	/**
	 * True when the popup's list adapter and click listener must be set again; reset to true after
	 * each completed selection.
	 */
	private boolean reloadPopupWindowListView = true;
	/**
	 * Holds Department items when userType is 40 and Children items when it is 60; the adapter and
	 * the item click cast by the same rule.
	 */
	private List objectList;
	private NLSwitchAccountDialog mNLSwitchAccountDialog; //切换帐号对话框
	private NLChoiceDialog mNLChoiceDialog;
	
	private Dialog mSendMsgDialog;
	private Dialog mAddLessonDialog;
	
	public SystemUtils(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Builds the panel menu dialog only on the first call and shows it on every call. The dialog
	 * sits at the bottom of the window, cancels on outside touch, and its grid is stretched to the
	 * full screen width.
	 */
	public void initPopuWindows(){
        if (panelMenu == null) { 
        	panelMenu = new Dialog(activity, R.style.panelMenuDialog);
        	panelMenu.setContentView(R.layout.panel_menu_gridview);
        	panelMenu.setCanceledOnTouchOutside(true);	
        	panelMenu.getWindow().setGravity(Gravity.BOTTOM);
        	panelMenu.getWindow().setWindowAnimations(R.style.panelMenuDialogAnimation);
        	
        	menuGridView = (GridView)panelMenu.findViewById(R.id.panel_menu); 
        	menuGridView.setLayoutParams(new LinearLayout.LayoutParams(ApplicationUtils.getScreenWidth(), LayoutParams.WRAP_CONTENT));

        	// The grid must be focusable in touch mode to receive key events, so the menu key can
        	// close the panel it opened.
        	menuGridView.setFocusableInTouchMode(true);
        	menuGridView.setOnKeyListener(new OnKeyListener() {
    			@Override
    			public boolean onKey(View v, int keyCode, KeyEvent event) {
    				boolean flag = false;
    				// The event is consumed only when the panel is showing; otherwise false lets
    				// the activity handle the menu key.
    				if(keyCode==KeyEvent.KEYCODE_MENU && panelMenu.isShowing()){
    					panelMenu.dismiss();
    					flag = true;
    				}
    				return flag;
    			}
    		});
    		
    		menuGridView.setOnItemClickListener(new OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
    				MenuInfo mInfo = menulists.get(arg2);
    				// The panel is dismissed before the action runs, so dialogs opened by the
    				// action are not stacked under it.
    				panelMenu.dismiss();
    				switch (mInfo.menuId) {
					case HELP:
						Tools.showGuideDialog(activity, R.layout.panel_help_guide_dialog, Integer.MAX_VALUE);
						break;
					case VERSION:
						versionInfo();
						break;
					case UPDATE:
						checkVersion(true);
						break;
					case ACCOUNT:
						logoutDialog();
						break;
					case CLEAR:
						cleanCache(0);
						break;
					case EXIT:
						exitDialog();
						break;
					default:
						break;
					}
    			}
    		});
    		
    		// The list must exist before the adapter is made, because both the adapter and the
    		// click listener read menulists.
    		getMenuList();
    		menuGridView.setAdapter(new MenuAdapter(activity, menulists));
        }    	
		
		panelMenu.show();
	}
	
	/**
	 * 获取菜单对象
	 */
	private void getMenuList() {
		// Adds four entries in display order: version, update, account and exit.
		menulists = new ArrayList<MenuInfo>();
		menulists.add(new MenuInfo(VERSION, "版本信息",R.drawable.panel_version));
		menulists.add(new MenuInfo(UPDATE, "检查更新",R.drawable.panel_update));
		menulists.add(new MenuInfo(ACCOUNT, "帐号切换",R.drawable.panel_account));
		menulists.add(new MenuInfo(EXIT, "退出关闭",R.drawable.panel_exit));
	}
	
	public void logoutDialog(){
		// When accounts can be switched, a dialog built once and reused lists cached users;
		// otherwise a plain confirmation leads to logoutAccount with no bundle.
		if(UserUtils.isCanSwitchUser()){
			if(mNLSwitchAccountDialog == null){
				mNLSwitchAccountDialog = new NLSwitchAccountDialog(activity, new NLSwitchAccountDialog.OnResultListener(){
					@Override
					public void doResult(CacheUser mCacheUser) {
						// A null choice logs out without login data; a chosen user fills a bundle
						// with its account, decrypted password and isForChoicePlatform, and its
						// server name is saved and Global reinitialised before logoutAccount runs.
						if(mCacheUser == null){
							logoutAccount(null);
						}
						else {
							Bundle mBundle = new Bundle();
							mBundle.putString("account", mCacheUser.getAccount());
							mBundle.putString("password", mCacheUser.getDecryptPassword());
							mBundle.putBoolean("isForChoicePlatform", true);
							Global.saveServerNameMetaData(mCacheUser.getServerName());
							Global.initGlobal();
							logoutAccount(mBundle);
						}
					}
				});
			}
			mNLSwitchAccountDialog.show();
		}
		else {
			this.logout();
		}
	}
	
	/**
	 * Asks for confirmation through Tools.confiremDialog with the texts in the map; only the
	 * confirm runnable logs out, and cancel does nothing.
	 */
	public void logout(){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("title", "切换帐号提示");
		map.put("content", "确定要切换帐号吗?");
		map.put("btn_yes", "切换");
		map.put("btn_no", "取消");
        Tools.confiremDialog(
        		activity,
        		//确定时的操作
        		new Runnable(){
					@Override
					public void run() {
						logoutAccount(null);
					}
        		}, 
        		//取消时的操作
        		null,
        		//dialog的文字设置
        		map);
	}
	
	private void logoutAccount(Bundle mBundle){
		// 退出系统
		Utils.showProgressDialog(activity, "请稍候", "正在注销帐号…");
		// The return to login is requested with 2000 and the optional bundle before the cleanup
		// thread starts, so the screen change does not wait on the cleanup.
		ApplicationUtils.returnLogin(2000, mBundle);
		new Thread(new Runnable(){
			public void run() {
				// Clears auto-login, menus, the cached user, the state service, stored
				// preferences, push alias and tags, and notifications in this order; the first
				// exception stops the remaining steps and is only logged.
				try {
					SharedPreferences sharePref = activity.getSharedPreferences(
								"UserInfo",Context.MODE_PRIVATE);
					sharePref.edit().putBoolean("autoLogin", false).commit();
					MenuService.clear();
					UserInfo.removeUserInfo();
					UserInfoService.UserInfo_2 = null;
					StateService.stop();
					//退出清除信息
					SPUtil.logoutSP();
					// 清除推送别名和标签
					ThirdUtils.clearAliasAndTags();
					NotificationManagerUtils.cancelAllNotification(activity);
				} catch (Exception e) {
					Log.e("SystemUtils", e.getMessage(),e);
				}
			}
		}).start();
	}
	
	public void exitDialog(){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("title", "退出提示");
		map.put("btn_yes", "退出");
		map.put("btn_no", "取消");
        // The warning text changes when the download service still has tasks, so the user knows
        // exiting will affect them.
        if(!DownLoadService.isEmpty()){
        	map.put("content","您还有下载任务，确定要退出吗?");
        }
        else {
        	map.put("content","确定要退出吗?");
        }
        Tools.confiremDialog(
        		activity,
        		//确定时的操作
        		new Runnable(){
					@Override
					public void run() {
						exit();
					}
        		}, 
        		//取消时的操作
        		null,
        		//dialog的文字设置
        		map);
	}

	/**
	 * 退出后台处理
	 */
	public void exit() {
		//退出主程序清理工作
		try {
			//清理下载通知栏
			DownLoadService.clearDownLoadNotice();
			// Download notices are cleared and this activity finished before the whole app exits;
			// any failure is logged and exit is not retried.
			activity.finish();
			//退出整个程序
			ApplicationUtils.exit();
		}
		catch(Exception e){
			Log.e("SystemUtils", e.getMessage(),e);
		}
	}
	
	/**
	 * With isShowProgressDialog false this is a background check, skipped entirely in alpha
	 * builds; with true it shows a progress dialog and a later reply that there is no update is
	 * reported to the user.
	 */
	public void checkVersion(final boolean isShowProgressDialog){
		if(Global.isAlpha() && !isShowProgressDialog){ //内部版本不需要定时查询新版本
			return;
		}
		if(isShowProgressDialog){
			Utils.showProgressDialog(activity, "请稍候", "正在检查版本信息…");
		}
		final long beginTime = System.currentTimeMillis();
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					LoginService mService = new LoginService();
					// A null version is turned into an exception so the same catch block closes
					// the dialog and shows the network error toast.
					Version mVersion = mService.get();
					if(mVersion == null){
						throw new UnCatchException();
					}
					Message msg = updateHandler
							.obtainMessage(4, mVersion);
					// Delays the reply so the check takes about two seconds in total: a request
					// that took 500 ms gives 1500 ms of delay. A request slower than 2000 ms gives
					// a negative delay, which Handler treats as no delay.
					long db = 2000 - (System.currentTimeMillis() - beginTime);
					if(isShowProgressDialog){
						// arg1 set to UPDATE marks a check the user asked for, which lets the
						// handler show the already-latest message.
						msg.arg1 = UPDATE;
					}
					updateHandler.sendMessageDelayed(msg, db);
				} catch (Exception e) {
					// 跟踪日志记录版本错误
					Log.e("PanelActivity", "getInlinegetPersonalMenu", e);
					if(isShowProgressDialog){
						Utils.dismissProgressDialog();
					}
					ApplicationUtils.toastMakeTextLong("检查版本信息失败,请检查网络配置.");
				}
			}}).start();
	}
	
    /**
     * 版本信息对话框
     */
    public void versionInfo() {
        View layout = activity.getLayoutInflater().inflate(
                R.layout.version_information, null);
        AlertDialog myDialog = new AlertDialog.Builder(activity)
                .create();
        myDialog.show();
        // The layout is set after show(), because showing an AlertDialog builds its own content
        // first and would replace a view set earlier.
        myDialog.getWindow().setContentView(layout);

        try {
            PackageManager pm = ApplicationUtils.getAppInstance().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 1);
            if (pi != null) {
                String appName = ApplicationUtils.getAppName();
                TextView versionNameText = (TextView) myDialog.findViewById(R.id.version_bb_id);
                versionNameText.setText(appName);
                // The version name is shown only in alpha builds; otherwise only the app name is
                // filled in.
                if(Global.isAlpha()){
	                TextView tvAlphaVersion = (TextView) myDialog.findViewById(R.id.tv_alpha_version);
	                tvAlphaVersion.setVisibility(View.VISIBLE);
	                tvAlphaVersion.setText(pi.versionName);
                }
            }
        } catch (NameNotFoundException e) {
        	Tools.printStackTrace(activity,e);    
        }
    }
    
    public void showQRCodeDownload(){
    	try {
			Dialog mDialog = new Dialog(activity, R.style.pop_dialog_choose);
			mDialog.setContentView(R.layout.more_qrcode_download);
			mDialog.setCanceledOnTouchOutside(true);		
			WindowManager.LayoutParams mLayoutParams = mDialog.getWindow().getAttributes();
			// The dialog is 40 dp narrower than the screen and the QR image 60 dp narrower than
			// the width stored in AsyncImageLoader, so the image fits inside the dialog.
			mLayoutParams.width = ApplicationUtils.getScreenWidth() - Tools.dip2px(40);
			mDialog.getWindow().setAttributes(mLayoutParams);
			ImageView mQRCodeImage = (ImageView)mDialog.findViewById(R.id.iv_qrcode);
			Bitmap mBitmap = Tools.encode2BitmapWidthAppLogo(UpdateService.getApkDownloadUrl(), AsyncImageLoader.screenWidth - Tools.dip2px(60));
			// The dialog is shown only when encoding returned a bitmap; otherwise a toast reports
			// the failure.
			if(mBitmap != null){
				mQRCodeImage.setImageBitmap(mBitmap);
				mDialog.show();
			}
			else {
				ApplicationUtils.toastMakeTextLong("生成二维码失败");
			}
		}
		catch (Exception e) {
			Tools.printStackTrace(activity,e);
		}
    }
    
    /**
     * Empties the shared menu list, which is also the list MenuAdapter reads, and forgets the
     * dialog so the next initPopuWindows builds a new one and refills the list.
     */
    public void clear(){
    	if(menulists != null){
    		menulists.clear();
    	}
    	panelMenu = null;
    }
    
    // 内部类
	private class MenuAdapter extends BaseAdapter {
		private final List<MenuInfo> list;
		private final LayoutInflater inflater;

		public MenuAdapter(Context context, List<MenuInfo> list) {
			this.list = list;
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view = arg1;
			if (view == null) {
				view = inflater.inflate(R.layout.panel_menu_item, null);
			}
			MenuInfo mInfo = list.get(arg0);
			ImageView iView = (ImageView) view.findViewById(R.id.item_image);
			TextView tView = (TextView) view.findViewById(R.id.item_text);

			iView.setImageResource(mInfo.imgsrc);
			tView.setText(mInfo.title);
			
			// Only the row at position 1 hides its right-side view.
			if(arg0 == 1){ //去除第二行的右侧箭头
				View rightView = view.findViewById(R.id.right);
				rightView.setVisibility(View.INVISIBLE);
			}
			// The update row is recognised by its icon; the new-version badge is set visible or
			// gone in both branches, so a recycled view never keeps the previous row's state.
			if(R.drawable.panel_update == mInfo.imgsrc){ //检查更新
				TextView tvNewVersion = (TextView) view.findViewById(R.id.item_new);
				if(UpdateService.hasNewVersion){
					tvNewVersion.setVisibility(View.VISIBLE);
				}
				else {
					tvNewVersion.setVisibility(View.GONE);
				}
			}
			
			return view;
		}
	}

	/**
	 * One panel menu entry: the action id, the visible title and the icon drawable resource.
	 */
	private class MenuInfo {

		public int menuId; // 菜单对应处理代码
		public String title;
		public int imgsrc;

		public MenuInfo(int menuId,String title, int imgsrc) {
			this.menuId = menuId;
			this.title = title;
			this.imgsrc = imgsrc;
		}
	}

    /**
     * Created as a field without an explicit Looper, so it runs on the thread that constructs this
     * object; checkVersion's worker thread posts its result here.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 处理更改皮肤后，需后台重新进入，以便于更新看到效果
                	// Restarts the current screen through IntentActivityRefresh, passing this
                	// activity's class name, then finishes this instance.
                	Utils.showProgressDialog(activity, "请稍候", "正在换肤中…");
                	Bundle mBundle = new Bundle(); //Bundle中传来的是activity的class
                	mBundle.putString("intentActivityRefresh", activity.getClass().getName());
                	Utils.startActivity(activity, IntentActivityRefresh.class, mBundle);
		    		Utils.dismissProgressDialog(); //关闭等待框
                	activity.finish();
                	break;
                case 4:
                	// Closes any progress dialog first, since a background check may have been
                	// started without one.
                	Utils.dismissProgressDialog(); //关闭Dialog,有可能是从启动屏进入的不存在其它dialog
                	Version mVersion = (Version) msg.obj;
                	UpdateService updateService = new UpdateService(activity);
					// Alpha builds only report the latest version code; otherwise a newer version
					// starts the update and, on MainPanelActivity, shows the new-version marker,
					// and a manual check with nothing new says the app is current.
					if(mVersion != null && Global.isAlpha()){
						Utils.error(activity, "【"+Global.appName+"】最新版本：" + mVersion.getVersionCode());
					}
					else if (mVersion != null
							&& updateService.hasNewVersion(mVersion)) {
						updateService.updateVersion(mVersion);
						if(activity instanceof MainPanelActivity){ //主页显示新版本提示
							Tools.setVisible(activity.findViewById(R.id.tv_panel_new_version));
						}
					}
					else if(msg.arg1 == UPDATE){
						Utils.error(activity, "当前已经是最新版本");
					}
                	break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Turns the tv_className label into a drop-down picker for classes (userType 40) or children
     * (userType 60). User data is read once from UserInfoService.UserInfo_2 and cached in fields.
     */
    public void choiceClass_Children(){
    	//不是家长或上课班级超过1个显示下拉选单
    	if(userInfo == null){
			userInfo = UserInfoService.UserInfo_2;
		}
		if(userType == 0){
	    	userType = userInfo.getUserType();
		}
		// Returns before any view is changed for userType 50, for temporary users, and when there
		// are fewer than two children or classes, so the label stays plain text.
		if(userType == 50 ||
				UserInfoService.isTemporaryUser() ||
				(userType == 60 && userInfo.getChildrenCount() < 2) ||
				(userType == 40 && userInfo.getClassCount() < 2)){ //家长只有一个孩子不能切换
			return;
		}
		
        TextView className = ((TextView)findViewById(R.id.tv_className));
        className.setBackgroundResource(R.drawable.topbar_spinner_bg);
        // Left padding becomes 2 dp and right padding 22 dp, and the top and bottom padding are
        // kept.
        className.setPadding(Tools.dip2px(2), className.getPaddingTop(), Tools.dip2px(22), className.getPaddingBottom());
		className.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(inflater == null){
					inflater = LayoutInflater.from(activity);
				}
				// The popup is built once, two thirds of the screen wide; the background drawable
				// is set so that touches outside the popup can dismiss it.
				if(popupWindow == null){
					if(userType == 40){
						objectList = userInfo.getClassList();
					}
					else if(userType == 60){
						objectList = userInfo.getChildrenList();
					}
					View view = inflater.inflate(R.layout.panel_pop_select_userinfo, null);
					popupWindow = new PopupWindow(view, ApplicationUtils.getScreenWidth() * 2 / 3, LayoutParams.WRAP_CONTENT,true);
					popupWindow.setAnimationStyle(R.style.PopupAnimation2);
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					popupWindow.setFocusable(true);
					popupWindow.setOutsideTouchable(true);
				}
				
				// A click on the label toggles the popup: it closes it when shown and opens it
				// otherwise.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				} 
				else {
					if(reloadPopupWindowListView){
						reloadPopupWindowListView = false;
						
						// The adapter and listener are set only when the reload flag is on, so
						// reopening without a selection keeps the existing list.
						ListView readupListView = (ListView) popupWindow.getContentView().findViewById(
								R.id.listview);

						RepeatAdapter adapter = new RepeatAdapter();
						readupListView.setAdapter(adapter);

						readupListView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
								if(userType == 40){
									Department item = (Department) objectList.get(position);
									// Picking the item that is already current is compared by
									// reference and only closes the popup.
									if(item == UserInfoService.CurrentClass){
										popupWindow.dismiss();
										return;
									}
									//先设置当前班级
									SPUtil.setValue("currentClassId",item.getDepartmentId());
									// The old current id is passed to refreshPanel, which compares
									// it with the id after UserInfoService recomputes the
									// selection.
									refreshPanel(UserInfoService.CurrentClassId,"成功切换为：[" + item.getSchoolName() + "] " + item.getDepartmentName());
									className.setText(item.getDepartmentName());
								}
								else if(userType == 60){
									Children item = (Children) objectList.get(position);
									if(item == UserInfoService.CurrentChildren){
										popupWindow.dismiss();
										return;
									}
									//先设置当前孩子
									SPUtil.setValue("currentChildId",item.getUserId());
									refreshPanel(UserInfoService.CurrentChildrenId,"成功切换为：" + item.getName());
									className.setText(item.getClassName() + "　" + item.getName());
								}
								//刷新主页数据
								if(activity instanceof MainPanelActivity){
									((MainPanelActivity)activity).switchRefreshData();
								}
								popupWindow.dismiss();
								// Setting the flag back forces a new adapter next time, so the
								// tick marks follow the new current item.
								reloadPopupWindowListView = true;
							}
						});
					}
					// Centres the popup under the label: a 480-pixel popup under a 200-pixel label
					// gives -240 + 100 = -140.
					int xPos = -popupWindow.getWidth() /2 + className.getWidth() /2;
					popupWindow.showAsDropDown(v, xPos, 0);
				}
			}
    	});
    }
    
    /**
     * Recomputes the current class or child through UserInfoService, then restarts the screen with
     * appMsg only when the current id differs from id. For example, an old class id 7 that becomes
     * 9 restarts the screen, while an unchanged 7 does nothing. Errors are printed and the screen
     * stays.
     */
    private void refreshPanel(long id,String appMsg){
		//如果班级发生改变就刷新主页
		try {
			UserInfoService mService = new UserInfoService();
			mService.setClass_Children();
			// This local userType is read fresh from UserInfo_2 and hides the field of the same
			// name.
			int userType = UserInfoService.UserInfo_2.getUserType();
			if((userType == 40 && id != UserInfoService.CurrentClassId)
					|| (userType == 60 && id != UserInfoService.CurrentChildrenId)){
	        	Bundle mBundle = new Bundle(); //Bundle中传来的是activity的class
	        	mBundle.putString("intentActivityRefresh", activity.getClass().getName());
	        	mBundle.putString("appMsg", appMsg);
	        	Utils.startActivity(activity, IntentActivityRefresh.class, mBundle);
		   		activity.finish();
			}
		} catch (Exception e) {
			Tools.printStackTrace(activity,e);
		}
    }
    
	/**
	 * Lists objectList for the picker; userType is read once when the adapter is created and
	 * decides how each row is cast and filled.
	 */
	private class RepeatAdapter extends BaseAdapter {
		int userType = UserInfoService.UserInfo_2.getUserType(); 
	    
		@Override
		public int getCount() {
			return objectList==null?0:objectList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows get a ViewHolder stored as their tag; recycled rows read it back instead of
			// finding the views again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.panel_userinfo_choice_item, null);
				holder = new ViewHolder();
				holder.rl_teacher = (RelativeLayout)convertView.findViewById(R.id.rl_teacher);
				holder.tvClassName = (TextView) convertView.findViewById(R.id.tv_className);
				holder.tvSchoolName = (TextView) convertView.findViewById(R.id.tv_schoolName);
				holder.tvTeacher = (TextView) convertView.findViewById(R.id.tv_teacher);
				holder.ivHeadImage = (ImageView) convertView.findViewById(R.id.iv_headIamge);
				holder.ivDiv = (ImageView) convertView.findViewById(R.id.iv_tick);
				convertView.setBackgroundResource(R.drawable.listview_bg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		    	
	    	if(userType == 40){
	    		Department item = (Department) objectList.get(position);
				// The tick shows only on the row whose id equals the current class id, and is
				// hidden on the others so recycled rows are not left ticked.
				if(item.getDepartmentId() == UserInfoService.CurrentClassId){
					holder.ivDiv.setVisibility(View.VISIBLE);
				}
				else {
					holder.ivDiv.setVisibility(View.INVISIBLE);
				}
				holder.tvClassName.setText(item.getDepartmentName());
				holder.tvSchoolName.setText(item.getSchoolName());
				// Class rows also show the teacher role: 班主任 when isClassMaster is true, 教师
				// otherwise.
				if(item.isClassMaster()){ //老师显示级别
					holder.tvTeacher.setText("班主任");
				}
				else {
					holder.tvTeacher.setText("教师");
				}
	    	}
	    	else if(userType == 60){
	    		Children item = (Children) objectList.get(position);
				if(item.getUserId() == UserInfoService.CurrentChildrenId){
					holder.ivDiv.setVisibility(View.VISIBLE);
				}
				else {
					holder.ivDiv.setVisibility(View.INVISIBLE);
				}
				holder.tvClassName.setText(item.getName());
				holder.tvSchoolName.setText(item.getClassName());
				// Child rows load the head image asynchronously, show the class name as the second
				// line and hide the teacher row.
				AsyncImageLoader.loadDrawableSuitableImage(holder.ivHeadImage, item.getImageUrl());
				holder.ivHeadImage.setVisibility(View.VISIBLE); //防止imageloader时无图显示
				
				holder.rl_teacher.setVisibility(View.GONE);
	    	}
			return convertView;
		}
	}

	/**
	 * Holds one picker row's views so getView can reach them through the row's tag.
	 */
	public final class ViewHolder {
		public RelativeLayout rl_teacher;
		public TextView tvClassName;
		public TextView tvSchoolName;
		public TextView tvSequence;
		public TextView tvTeacher;
		public ImageView ivHeadImage; //宝宝的头像
		public ImageView ivDiv;
	}
	
	/**
	 * Always refreshes cacehMap, but writes the total only when tvId is positive; a total of "0"
	 * shows empty text. cleanCache(0) from the panel menu therefore updates the sizes without
	 * touching any view.
	 */
	public void showCacheSize(int tvId){
		cacehMap = CacheCleanUtils.getCacheSizeMap();
		if(tvId > 0){
			String str = cacehMap.get(3); //总大小
			if (!"0".equals(str)) {
				((TextView)findViewById(tvId)).setText(str);
			}
			else {
				((TextView)findViewById(tvId)).setText("");
			}
		}
	}
	
	/**
	 * Reuses the size map if one exists, and only reports that there is no cache when the total is
	 * "0" and no other accounts can be removed.
	 */
	public void cleanCache(final int tvId){
		if(cacehMap == null){
			cacehMap = CacheCleanUtils.getCacheSizeMap();
		}
		if("0".equals(cacehMap.get(3)) && !UserUtils.isCanSwitchUser()){ //如果没有可以删除缓存
			//提示不需要清理
			ApplicationUtils.toastMakeTextLong("没有缓存数据！");
		}
		else {
			// The choice dialog is built once with network and file entries, plus an entry for
			// other accounts when switching is possible. A reused dialog only has its selection
			// cleared, and each showing preselects entry 1.
			if(mNLChoiceDialog == null){
				mNLChoiceDialog = new NLChoiceDialog(activity, null, 10, false);
				mNLChoiceDialog.addItem(parseCacheText("清理网络缓存", " (" + cacehMap.get(1) + ")"), "1");
				mNLChoiceDialog.addItem(parseCacheText("清理文件缓存", " (" + cacehMap.get(2) + ")"), "2");
				if(UserUtils.isCanSwitchUser()){ //只有切换帐号时才需要清除其它帐号相关数据
					mNLChoiceDialog.addItem("清理其它登录帐号", "3");
				}
				mNLChoiceDialog.setOnResultListener(new NLChoiceDialog.OnResultListener() {
			        @Override
			        public void doResult(){
			        	try{
				        	String value = mNLChoiceDialog.getId();		 	            	
			        		if (!TextUtils.isEmpty(value)) {
			        			HashMap<Integer,Boolean> map = new HashMap<Integer,Boolean>();
			        			// Each id is tested with contains on the result string: a result
			        			// holding "1" and "3" cleans the network cache and other accounts
			        			// but keeps file cache.
			        			map.put(1, value.contains("1"));
			        			map.put(2,value.contains("2"));
			        			CacheCleanUtils.cleanCache(activity, map);
			        			showCacheSize(tvId);
			        			if(value.contains("3")){
			        				UserUtils.cleanCacheUser();
			        			}
			        			// Dropping the dialog makes the next call rebuild it with current
			        			// sizes and the current account entries.
			        			mNLChoiceDialog = null; //因为涉及需要旧用户缓存的删除，故需要清除操作
			        		}
			        	}
			        	catch(Exception e){
			        		Tools.printStackTrace("cleanCache",e); 
			        	}
			        }
			    });
			}
			else {
				mNLChoiceDialog.clearValue();
			}
			mNLChoiceDialog.setInitId("1");
			mNLChoiceDialog.show();
		}
	}
	
	/**
	 * Makes only the subName part grey and 10 sp: with a 6-character name and a 7-character
	 * subName the spans cover indexes 6 to 13.
	 */
	private SpannableString parseCacheText(String name,String subName){
		int start = name.length();
		int end = start + subName.length();
		SpannableString sp = new SpannableString(name + subName);
		sp.setSpan(new ForegroundColorSpan(Color.GRAY), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new AbsoluteSizeSpan(Tools.sp2px(10)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sp;
	}
	
	/**
	 * Looks the id up in the activity's view tree; returns null when no activity is set.
	 */
	public View findViewById(int id){
		return activity == null ? null : activity.findViewById(id);
	}
	
	public void showSendMsgDialog(){
		// Built once and reused; any click routed to the listener opens SmsSendActivity with
		// messageType 0.
		if (mSendMsgDialog == null) {
			mSendMsgDialog = Tools.getChooseDialog(activity, R.layout.pop_send_message_choice, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle mBundle = new Bundle();
					mBundle.putInt("messageType", 0);
					Utils.startActivity(activity, SmsSendActivity.class, mBundle);
				}
			});
		}
		mSendMsgDialog.show();
	}
	
	public void showAddLessonDialog(){
		// Both choice dialogs are built once and reused; the listener picks the lesson type from
		// the clicked view id, 101 or 102, and hands on the screen's extras (its "lessonTime").
		if (mAddLessonDialog == null) {
			mAddLessonDialog = Tools.getChooseDialog(activity, R.layout.pop_add_lesson_choice, new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// When the activity's intent has no extras, a new empty Bundle carries
						// only the type.
						Bundle mBundle = activity.getIntent().getExtras() == null ? new Bundle() : activity.getIntent().getExtras();
						if(v.getId() == R.id.ll_attendance){
							mBundle.putInt("type", 101);
							Utils.startActivity(activity, LessonRecordAddActivity.class, mBundle);
						}
						else if(v.getId() == R.id.ll_performance){
							mBundle.putInt("type", 102);
							Utils.startActivity(activity, LessonRecordAddActivity.class, mBundle);
						}
					}
					catch (Exception e) {
						Tools.printStackTrace(activity,e);
					}
				}
			});
		}
		mAddLessonDialog.show();
	}
}
