/*
 * Login screen that validates the entered account and password, signs in on a worker thread and
 * hands the results back to the UI thread through updateHandler. onCreate optionally checks for a
 * new version, wires the widgets, then initData may start login() from intent extras or from saved
 * credentials. login() may first resolve a platform over SSO, then calls LoginService and either
 * opens telecom-card validation or runs loadUserInfo, whose success message opens the main panel.
 * onActivityResult resumes the flow after validation, platform choice or registration. Visibility
 * of progressBar acts as the shared "login in progress" flag, and several static flags keep their
 * values across instances of this screen.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AlbumAddPhotoActivity;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.common.WebviewActivity;
import com.selritia.jxhd.client.yxt.datamodel.Splash;
import com.selritia.jxhd.client.yxt.datamodel.system.Platform;
import com.selritia.jxhd.client.yxt.datamodel.system.Version;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.system.StateService;
import com.selritia.jxhd.client.yxt.service.system.UpdateService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.AESEncryptor;
import com.selritia.jxhd.client.yxt.util.AnimationLogin;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog.OnResultListener;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.UserUtils;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.KeyboardLayout;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * The static fields outlive the activity, so a second LoginActivity in the same process starts
 * with whatever values the last one left behind.
 */
public class LoginActivity extends BaseActivity {
	/** 上次按下返回键的时间 */
	private long exitTime = 0;
	/** 更新服务 */
	private UpdateService updateService;
	/** 判断是否有新版本 */
	public static boolean isHaveNewVersion = false;
	/**
	 * Filled by the worker thread in checkVersion; while it is still null, login() calls
	 * checkVersion again.
	 */
	private Version version;
	/**是否是返回登录*/
	private boolean isReturnLogin = false;
	/**检查APP状态是否通过，如为false:表示没网络或版本检查未通过**/
	private boolean isCheckAppStatePass = true;
	/**第一次接收广播**/
	public static boolean isFirstReceiveBroadcast = true;
	private BroadcastReceiver mNetworkStateReceiver;
	private AnimationLogin mAnimationLogin;
	private UserInfoService userinfoService;
	private int errorLoginTimes = 0;
	/**是否启用选择平台功能**/
	public static boolean isForChoicePlatform = false;
    private Bundle bundle;
    private LoginService loginService;
    private EditText etUid;
    private Button btnLogin;
    private EditText etPwd;
    private CheckBox cbShowPwd;
    /**
     * While visible it stands in for the login button, and isLogining() reads its visibility as
     * the in-progress flag.
     */
    private View progressBar;
    private TextView tv_forget;
    private TextView tv_userType;
    private TextView tv_login;
    private SharedPreferences sharePref;//用户登录信息的临时存储
    private String mPassword,mUsername;
    private NLChoiceDialog typeDialog;
    private ScrollView login_scoll;
    private View ll_forget,ll_userType,ll_login;
    private Bitmap mBitmap;
    /**
     * Request codes matched in onActivityResult to resume validation, platform switching and
     * registration.
     */
    private final int REQUEST_VALIDATE_TELECOM_CARD = 100;
    private final int REQUEST_SWITCH_PLATFORM = 101;
    private final int REQUEST_LOGIN=102;
    
	@SuppressLint("HandlerLeak")
	protected Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					//新版本且没有进入过升级界面
					if (isHaveNewVersion == false && version != null
							&& updateService.hasNewVersion(version)) {
						isHaveNewVersion = true;
						isCheckAppStatePass = false;
						updateService.updateVersion(version);
					}
				} catch (Exception e) {
					Log.e("LoginActivity", e.getMessage(), e);
				}
			} else if(msg.what==1){
				if(isHaveNewVersion==false){//监测是否有新版本
					// No pending update: open the main panel and finish, so back does not return
					// to the login screen.
					Utils.startActivity(LoginActivity.this, MainPanelActivity.class);
					finish();
				} else {
					// An update is pending: toggle the progress bar back to the login button and
					// clear the flag so a later login can proceed.
					changeLoginProgressBarStat();
					isHaveNewVersion = false;
				}
			} else if(msg.what==2){//选择平台
				changeLoginProgressBarStat();
			} else if(msg.what==404){
				changeLoginProgressBarStat();
				ApplicationUtils.toastMakeTextLong(R.string.id_pwd_error);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes sure the static user record exists before setup; checkEshoreYxt may null it again
		// in unite mode.
		if(UserInfoService.UserInfo_2==null){
			UserInfoService.UserInfo_2 = new UserInfo();
		}
		super.onCreate(savedInstanceState);
		checkEshoreYxt();
		setContentView(R.layout.login);
		bundle = getIntent().getExtras();
		mAnimationLogin = new AnimationLogin(this, bundle);
		updateService = new UpdateService(this);
		loginService = new LoginService();
		isReturnLogin = bundle.getBoolean("returnLogin", false);
		isForChoicePlatform = bundle.getBoolean("isForChoicePlatform", false);
		sharePref = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Order matters: checkAppState may clear isCheckAppStatePass before initData reads it, the
		// widgets must exist before events are wired, and initData comes last because it can call
		// login() straight away.
		checkAppState();
		initWidget();
		initWidgetEvent();
		initSwitchUserType();
		initLogin();
		initData();
		registerReceiverBroadcastReceiver();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// The login animation starts each time the window regains focus, not only on first
			// display.
			mAnimationLogin.showAnimation();
		}
	}

	private void checkAppState() {
		if (!isReturnLogin) {// 如果不是注销跳转到登录页
			checkVersion();// 检查是否有新版本，如是，则进去更新版本
		}
	}
	
	private void initWidget(){
		btnLogin = (Button)findViewById(R.id.btn_login_login);
		etUid = (EditText)findViewById(R.id.et_login_uid);
		etPwd = (EditText)findViewById(R.id.et_login_pwd);
		cbShowPwd = (CheckBox)findViewById(R.id.cb_login_showpwd);
		login_scoll = (ScrollView)findViewById(R.id.login_scoll);
		progressBar = findViewById(R.id.ll_progressbar);
		tv_forget = (TextView)findViewById(R.id.tv_forget);
		tv_userType = (TextView)findViewById(R.id.tv_user_type);
		tv_login = (TextView)findViewById(R.id.tv_login);
		ll_forget = findViewById(R.id.ll_bottom_forget);
		ll_userType = findViewById(R.id.ll_bottom_user_type);
		ll_login = findViewById(R.id.ll_bottom_login);
		// setBackgroundDrawable uses loginService, so initWidget must run after loginService is
		// created in onCreate.
		setForgetTextView();
		setBackgroundDrawable();
		setForgetworldStat(true);
		// Background alpha 200 out of 255 keeps the progress overlay slightly see-through.
		progressBar.getBackground().setAlpha(200);
	}
	
	private void initWidgetEvent(){
		cbShowPwd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					etPwd.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					Tools.setSelection(etPwd);
				} else {
					etPwd.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					Tools.setSelection(etPwd);
				}
			}

		});
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		KeyboardLayout keybord = (KeyboardLayout)findViewById(R.id.login_keyboardLayout);//软键盘处理
		keybord.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
			@Override
			public void onKeyBoardStateChange(int state) {
				int offset;
				// State -2 restores the bottom bar unless a login is running and scrolls back to
				// the top; -3 scrolls by the space the keyboard takes, e.g. screen 1920 minus
				// scroll view 1200 gives an offset of 720, clamped at 0.
				switch (state) {
					case -2://软键盘隐藏
						if(!isLogining()){
							setBottomBarStat(true);
						}
						login_scoll.scrollTo(0, 0);
						break;
					case -3://软键盘显示
						offset = ApplicationUtils.getScreenHeight() - login_scoll.getHeight();
						if(offset<0){
							offset =0;
						}
						// The bottom bar is hidden for the keyboard only after a username has been
						// saved by an earlier login attempt.
						if(sharePref.contains("Username")){
							setBottomBarStat(false);
						}
						login_scoll.scrollTo(0, offset);
						break;
				}
			}
		});
		tv_forget.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle mBundle = new Bundle();
				mBundle.putString("moduleName",Tools.getText(tv_forget));
				// The forgot-password page is opened in WebviewActivity, with its address built
				// from Global.WebServerPath.
				mBundle.putString("url", Global.WebServerPath+"GetPasswordV3.aspx");
				mBundle.putBoolean("addAndroidInterface", true);
				mBundle.putBoolean("pushUpOut", true);
				Utils.startActivity(LoginActivity.this, WebviewActivity.class,mBundle);
				overridePendingTransition(R.anim.push_up_in2, R.anim.push_up_out2);
			}
		});
		etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Identifier of the action. This will be either the identifier you supplied,
				// or EditorInfo.IME_NULL if being called due to the enter key
				// being pressed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					autoLogin();
				}
				return false;
			}
		});
		//密码框，清空文本框时恢复密码显示
		Tools.addClearToEditText(new Runnable() {
			@Override
			public void run() {
				// After the field is cleared with show-password on, unchecking and re-checking
				// fires the listener twice so the plain-text transformation is applied again.
				if(Tools.isEmpty(etPwd) && cbShowPwd.isChecked()){
					cbShowPwd.setChecked(false);
					cbShowPwd.setChecked(true);
				}
			}
		}, etPwd);
		Tools.addClearToEditText(null, etUid);
	}
	
	private void initData(){
		// Account and password in the extras take priority and log in at once, without the
		// autoLogin preference or the version-check gate.
		if(bundle!=null && !TextUtils.isEmpty(bundle.getString("account")) && !TextUtils.isEmpty(bundle.getString("password"))){
			etUid.setText(bundle.getString("account"));
			etPwd.setText(bundle.getString("password"));
			login();
		}else{
			boolean autoLogin = sharePref.getBoolean("autoLogin", false);
			String uid = sharePref.getString("Username", "");
			// The username is always prefilled; the decrypted password is filled only when
			// autoLogin was saved and both values are non-empty.
			String pwd = AESEncryptor.decrypt(sharePref.getString("Password", ""));
			etUid.setText(uid);//设置默认帐号
			if(autoLogin && !"".equals(uid) && !"".equals(pwd)){
				etPwd.setText(pwd);//设置密码
				// Auto-login is skipped after a logout redirect, when the state check failed, or
				// when an update is pending.
				if(!isReturnLogin && isCheckAppStatePass){//没网络或版本检查未通过时不自动登录
					if(!isHaveNewVersion)
						login();
				}
			}
		}
	}
	
	/**
	 * Pre-checks run in order (empty fields, network, telecom card) and any failure returns before
	 * the progress UI is shown.
	 */
	private void login() {
		mUsername = Tools.getText(etUid);
		mPassword = Tools.getText(etPwd);
		if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
			Utils.showToast(this, R.string.please_fill_id_pwd);// 未输入用户名或密码
			return;
		}
		if (!Tools.isNetworkAvailableAndshowSetNetworkDialog(LoginActivity.this)) {
			return;
		}
		if (!Tools.isTelecomCard(this, mUsername)) {//电信卡
			return;
		}
		if (version == null)
			checkVersion();
		final SharedPreferences.Editor editor = sharePref.edit();
		// The username is saved before the server answers, so a failed attempt still prefills the
		// account next time.
		editor.putString("Username", mUsername).commit();
		Tools.hideSoftInput(this);
		Utils.showProgressDialog(this, "请稍候", "正在登录中...");// 显示进度条
		// Showing the progress bar here makes isLogining() true until the handler or a result
		// toggles it back.
		changeLoginProgressBarStat();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// SSO lookup: none found maps to 404; more than one opens the platform
					// chooser, whose OK result sets isForChoicePlatform and retries; exactly one
					// is saved and loaded into Global.
					if(isForChoicePlatform==false && Global.isCanSwitchPlatform()){//集中平台
						ArrayList<Platform> platformList = loginService.getPlatformListFromSSO(mUsername, mPassword);
						if(platformList==null || platformList.size()==0){
							updateHandler.sendEmptyMessage(404);//帐号或密码错误
							return;
						}else if(platformList.size()>1){//多个平台，进入选择平台
							Utils.startActivityForResult(LoginActivity.this, SwitchPlatformActivity.class, REQUEST_SWITCH_PLATFORM);
							updateHandler.sendEmptyMessage(2);
							return;
						}else{
							Platform mPlatform = platformList.get(0);
							Global.saveServerNameMetaData(mPlatform.key);
							Global.initGlobalValues(mPlatform);
						}
					}else{
						// The platform was chosen just before, so the lookup is skipped once and
						// the flag is cleared for the next attempt.
						isForChoicePlatform = false;
					}
					boolean rs = loginService.login(mUsername, mPassword);
					if (rs) {
						// 登录成功后，设置自动登录状态和密码
						editor.putBoolean("autoLogin", true).putString("Password",AESEncryptor.encrypt(mPassword)).commit();
						// When a validation code is required, loadUserInfo runs later from
						// onActivityResult instead of here.
						if(UserInfoService.isNeedValidateCode){
							Utils.startActivityForResult(LoginActivity.this, ValidateTelecomCardActivity.class, REQUEST_VALIDATE_TELECOM_CARD);
						}else{
							loadUserInfo();
						}
					} else {
						// 帐号或密码错误
						updateHandler.sendEmptyMessage(404);
					}
				} catch (Exception e) {
					// 帐号或密码错误
					updateHandler.sendEmptyMessage(404);
				}finally{
					// Runs on every path, including the early returns, so the progress dialog
					// never stays open.
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}
	
	/**
	 * Shared entry for keyboard Done, the user-type dialog, activity results and the network
	 * receiver; it does nothing while a login is already running.
	 */
	private void autoLogin() {
		try {
			if (Tools.isEmpty(etUid) || Tools.isEmpty(etPwd)) {
				return;
			}
			if(isLogining()){//如果正在登录中，则不处理
				return;
			}
			login();
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	/**
	 * Runs on a worker thread after a successful login; an exception reaches the caller, which
	 * posts 404 so the button is restored.
	 */
	private void loadUserInfo() throws Exception{
		SharedPreferences.Editor editor = sharePref.edit();
		/*******************获取用户信息******************************************/
		if(userinfoService == null)
			userinfoService = new UserInfoService();
		userinfoService.init();
		/** 获取菜单权限列表 **/
		new MenuService().getMenuList();
		if(UserInfoService.isCheckFunctionCanUsed()){
			MenuService.initFunctionLimitList();
		}
		ThirdUtils.login(this);
		UserInfoService.UserName = mUsername;
		UserInfoService.Password = mPassword;
		UserUtils.cacheCurrentUser();// 缓存当前登录用户
		// These keys record the last successful login; setForgetTextView reads rightUsername to
		// choose between its two labels.
		editor.putLong("rightUserId", UserInfoService.UserInfo_2.getUserId()).//当前用户id 
		putString("rightUsername", mUsername).//当前用户帐号
		putString("rightPassword", AESEncryptor.encrypt(mPassword)).// 当前用户密码
		putString("stateCode", BaseService.stateCode).commit();// 状态服务钥匙
		StateService.start();
		// Message 1 is queued before the album screen starts; the handler then opens the main
		// panel and finishes this activity on the UI thread.
		updateHandler.sendEmptyMessage(1);
		openAlbumAddPhotoActivity();//打开班级相册
	}
	
	/**
	 * 检查更新版本
	 */
	private void checkVersion() {
		// Without network the state check fails, and the version is fetched only when the extras
		// carry Main=true.
		if (!Tools.isNetworkAvailableAndshowSetNetworkDialog(LoginActivity.this))
			isCheckAppStatePass = false;
		else{
			if (bundle!=null && bundle.getBoolean("Main", false)){
				Utils.showProgressDialog(this,getString(R.string.connect_server), 2000L);// 显示提示框 后台异步加载网络数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A null version shows a toast; otherwise message 0 lets the handler
							// decide about the update on the UI thread.
							version = loginService.get();
							if (version == null){
								ApplicationUtils.toastMakeTextLong("连接平台失败,请检查网络配置.");
								Utils.dismissProgressDialog();
							}else{
								updateHandler.sendEmptyMessage(0);
								Tools.collectDeviceInfo();//收集手机信息
								Utils.dismissProgressDialog();
							}
						} catch (Exception e) {
							Log.e("LoginActivity", e.getMessage(), e);
							Utils.dismissProgressDialog();
							Utils.showDialog(LoginActivity.this,R.string.login_error);//登录错误
						}
					}
				}).start();
			}
		}
	}
	
	/***
	 * 改变登录按钮状态
	 */
	private void changeLoginProgressBarStat(){
		if(isLogining()){
			Tools.setGone(progressBar);
			Tools.setVisible(btnLogin);
			setBottomBarStat(true);
		}else{
			Tools.setVisible(progressBar);
			Tools.setGone(btnLogin);
			setBottomBarStat(false);
		}
	}
	
	/**
	 * 改变底部栏状态
	 * @param isVisibility
	 */
	private void setBottomBarStat(boolean isVisibility){
		// The forgot-password row follows the same flag, while user-type and register rows are
		// touched only when their features are enabled; INVISIBLE keeps their layout space.
		setForgetworldStat(isVisibility);
		if(isVisibility){
			if (Global.isCanSwitchUserType() && ll_userType!=null)
				ll_userType.setVisibility(View.VISIBLE);
			if (Global.isCanLogin() && ll_login!=null)
				ll_login.setVisibility(View.VISIBLE);
		}else{
			if (Global.isCanSwitchUserType() && ll_userType!=null)
				ll_userType.setVisibility(View.INVISIBLE);
			if (Global.isCanLogin() && ll_login!=null)
				ll_login.setVisibility(View.INVISIBLE);
		}
	}
	/**集合平台为了屏蔽找回密码**/
	private void setForgetworldStat(boolean isVisibility){
		// For the two listed server names the forgot-password row stays hidden even when
		// visibility is requested.
		if(isVisibility && !TextUtils.equals("fjjyy", Global.getServerName()) && 
				!TextUtils.equals("fjmjt", Global.getServerName())){
			ll_forget.setVisibility(View.VISIBLE);
		}else{
			ll_forget.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * 判断是否正在登录
	 * @return
	 */
	private boolean isLogining(){
		return progressBar.getVisibility()==View.VISIBLE;
	}
	
	private void exit() {
		ApplicationUtils.exit();
	}
	
	private void setForgetTextView() {
		if (tv_forget != null) {
			// With no web server path the link is removed; otherwise its label depends on whether
			// a successful login has stored rightUsername.
			if(TextUtils.isEmpty(Global.WebServerPath)){
				tv_forget.setVisibility(View.GONE);
			}else{
				if ("".equals(sharePref.getString("rightUsername", ""))) {
					tv_forget.setText(Html.fromHtml("<u>" + "获取密码" + "</u>"));
				} else {
					tv_forget.setText(Html.fromHtml("<u>" + "找回密码" + "</u>"));
				}
			}
		}
	}
	
	public void setBackgroundDrawable() {
		// A custom background is used only for this app name; any exception leaves the layout's
		// default background, and mBitmap is recycled in onDestroy.
		if("集中平台".equals(Global.appName)){
			Splash mSplash = loginService.getSplashImage(false);
			try {
				if(mSplash.enabled){//判断服务器是开启开始页图片
					mBitmap = Utils.getBitmapFromLocal(mSplash.loginBackGround, 800);//从缓存中获取背景图片
					if (mBitmap != null)
						((KeyboardLayout)findViewById(R.id.login_keyboardLayout)).setBackgroundDrawable(new BitmapDrawable(mBitmap));
				}
			} catch (Exception e) {}
		}
	}
	
	/***
	 * 打开班级相册(只有由分享图片进入此页面才跳转到班级相册，否则正常打开登录)
	 */
	private void openAlbumAddPhotoActivity(){
		try {
			// Only a launch that came from a shared image forwards the same extras to the album
			// screen.
			boolean isFromReceiveShareImagebundle = bundle.getBoolean("fromReceiveShareImage", false);
			if(isFromReceiveShareImagebundle){
				Utils.startActivity(this, AlbumAddPhotoActivity.class, bundle);
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	/**注册**/
	private void initLogin(){
		// The register link appears only when registration is enabled and a web server path is
		// set; the web page's result comes back as REQUEST_LOGIN.
		if (ll_login!=null && Global.isCanLogin() && !TextUtils.isEmpty(Global.WebServerPath)) {
			ll_login.setVisibility(View.VISIBLE);
			tv_login.setText(Html.fromHtml("<u>" + "注册" + "</u>"));
			tv_login.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("moduleName", "注册");
					bundle.putString("url", Global.WebServerPath+"view/register/mobile.html");
					bundle.putBoolean("addAndroidInterface", true);
					bundle.putBoolean("pushUpOut", true);
					Utils.startActivityForResult(LoginActivity.this, WebviewActivity.class,bundle,REQUEST_LOGIN);
					overridePendingTransition(R.anim.push_up_in2, R.anim.push_up_out2);
				}
			});
		}else{
			// Called again after a platform switch, so a link shown for the previous platform is
			// hidden here.
			if (ll_login.getVisibility() == View.VISIBLE) {
				ll_login.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**切换用户类别*/
	private void initSwitchUserType(){
		if(ll_userType!=null && Global.isCanSwitchUserType()){
			ll_userType.setVisibility(View.VISIBLE);
			tv_userType.setText(Html.fromHtml("<u>" + ApplicationUtils.readSP.getString("fj_userTypeName", "默认") + "</u>"));
			tv_userType.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showSwitchUserTypeDialog();
				}
			});
		}
	}
	
	private void showSwitchUserTypeDialog(){
		if(typeDialog==null){
			// The dialog is built once and reused; the chosen id and name are saved to readSP, and
			// a login is then attempted with the current fields.
			typeDialog = new NLChoiceDialog(this,tv_userType, 10);//设置用户类别
			typeDialog.addItem("默认", 0).addItem("老师", 40).addItem("家长", 60).addItem("学生", 50);
			typeDialog.setOnResultListener(new OnResultListener() {
				@Override
				public void doResult() {
					try {
						tv_userType.setText(Html.fromHtml("<u>" + typeDialog.getText() + "</u>"));
						ApplicationUtils.readSP.edit().putString("fj_userType", typeDialog.getId()).commit();
						ApplicationUtils.readSP.edit().putString("fj_userTypeName", typeDialog.getText()).commit();
						autoLogin();
					} catch (Exception e) {
						Tools.printStackTrace(LoginActivity.this, e);
					}
				}
			});
		}
		typeDialog.show();
	}
	
	/***
	 * 统一登录时，清空用户记录并返回空登录后退出
	 */
	private void checkEshoreYxt(){
		try {
			// In unite mode the user record is cleared, an empty login is returned, and after a
			// 200 ms pause the app exits.
			if(Global.isEshoreUnite()){
				UserInfoService.UserInfo_2 = null;//进入登录页，清空用户记录
				LoginForUniteActivity.returnLogin(this);//返回空登录，做清除登录状态处理
				Tools.threadSleep(200L);
				exit();
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On OK, the rest of the login runs on a worker thread; on cancel, the button is restored
		// directly.
		if(requestCode == REQUEST_VALIDATE_TELECOM_CARD){
			if (resultCode == Activity.RESULT_OK) {
				Utils.showProgressDialog(this);// 显示进度条
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							loadUserInfo();
						} catch (Exception e) {
							updateHandler.sendEmptyMessage(404);
						} finally {
							Utils.dismissProgressDialog();
						}
					}
				}).start();
			} else {
				progressBar.setVisibility(View.GONE);
				btnLogin.setVisibility(View.VISIBLE);
			}
		}else if(requestCode == REQUEST_SWITCH_PLATFORM){
			// After a platform is chosen, the forgot link and register link are re-evaluated for
			// the new platform, and login is retried with the SSO lookup skipped.
			if (resultCode == Activity.RESULT_OK) {
				errorLoginTimes = 0;
				setForgetworldStat(true);
				isForChoicePlatform = true;
				initLogin();//检查是否需要注册
				autoLogin();
			}
		}else if(requestCode == REQUEST_LOGIN){
			if (resultCode == Activity.RESULT_OK) {
				try {
					if(data==null||data.getExtras() == null){
						return;
					}
					// Registration returns userName and optionally password; a missing password
					// clears the field, so autoLogin then does nothing.
					Bundle mBundle = data.getExtras();
					if(mBundle.containsKey("userName")){
						etUid.setText(mBundle.getString("userName"));
						if(mBundle.containsKey("password")){
							etPwd.setText(mBundle.getString("password"));
						}else{
							etPwd.setText("");
						}
					}
					if(Tools.isNetworkAvailable()){
						autoLogin();
					}
				} catch (Exception e) {
					Tools.printStackTrace(this, e);
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// First press shows a toast and records the time; a second press within 2000 ms exits,
			// and a later press re-arms the check.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ApplicationUtils.toastMakeText("再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				exit();
			}
		} else {
			// Keys other than back keep the default handling.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu item's id is the one onOptionsItemSelected matches to exit.
		StringBuffer content = new StringBuffer(getString(R.string.exit));
		content.append(ApplicationUtils.getServerName());
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, content.toString());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			exit();
			break;
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Releases the services and the background bitmap and unregisters the receiver added at
		// the end of onCreate.
		updateService = null;
		loginService = null;
		userinfoService = null;
		Utils.imageRecycled(mBitmap);
		if (mNetworkStateReceiver != null){
			unregisterReceiver(mNetworkStateReceiver);
		}
		super.onDestroy();
	}
	
	private void registerReceiverBroadcastReceiver(){
		mNetworkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					if (isFirstReceiveBroadcast) {// 第一次不监听广播
						isFirstReceiveBroadcast = false;
					} else {
						// The extra is read with a default of true; autoLogin runs only when it is
						// true and Tools also reports a network, and autoLogin itself still checks
						// the fields and any running login.
						boolean isNetAvailable = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
						if (isNetAvailable && Tools.isNetworkAvailable()) {
							autoLogin();
						}
					}
				} catch (Exception e) {
					Tools.printStackTrace(LoginActivity.this, e);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Listens for connectivity changes for the lifetime of the activity, until onDestroy
		// unregisters the receiver.
		registerReceiver(mNetworkStateReceiver, filter);
	}
	
}
