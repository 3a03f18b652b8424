/*
 * Shows one member passed in the intent as a serialized Member, then fills in details in one of
 * two ways. When isNeedToGetUserInfo is set, a background thread fetches the user's info, writes
 * phone and user type back into the member, and only then wires the buttons on the UI thread.
 * Otherwise the member's own fields are shown at once, the buttons are wired immediately, and
 * signature and memo load on a background thread. The static helpers isMySelf, isCanDo and doEvevt
 * are shared with MemberAdapter and decide whether a call, SMS or chat action may proceed for a
 * member.
 */
package com.selritia.jxhd.client.yxt.activity.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.album.TouchImageActivity;
import com.selritia.jxhd.client.yxt.activity.message.SmsDialogActity;
import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.datamodel.user.UserFile;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.MemberService;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

/**
 * 成员详情Activity类
 */
public class MemberDetailActivity extends BaseActivity implements NLTopbar.OnReloadListener{

	private MemberService service = new MemberService();

	private Member item;
	/**
	 * Chooses which initData path runs; read from the intent in initView.
	 */
	private boolean isNeedToGetUserInfo = false;
	/**
	 * Number of the last call started from this screen, kept so onActivityResult can remove its
	 * call record.
	 */
	private String phoneNum;

	public ImageView ivFace;
	public TextView tvName;
	public TextView tvPosition;
	public TextView tvPhoneNum;
	public TextView tvMemo;
	public TextView tvSign;
	public Button btnPhone;
	public Button btnSms;
	public Button btnWeixin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initView reads the member that initWidget and initData use.
		initView();
		initWidget();
		initData();
	}

	private void initView() {
		this.setContentView(R.layout.member_detail);
		item = (Member) getIntent().getSerializableExtra("member");
		isNeedToGetUserInfo = getIntent().getBooleanExtra("isNeedToGetUserInfo", false);
	}

	private void initWidget() {
		ivFace = (ImageView) findViewById(R.id.iv_face);
		tvName = (TextView) findViewById(R.id.tv_member_name);
		tvPosition = (TextView) findViewById(R.id.tv_member_position);
		tvPhoneNum = (TextView) findViewById(R.id.tv_member_detail_phonenum);
		tvMemo = (TextView) findViewById(R.id.tv_member_memo);
		tvSign = (TextView) findViewById(R.id.tv_sign);
		btnPhone = (Button) findViewById(R.id.btn_member_phone);
		btnSms = (Button) findViewById(R.id.btn_member_sms);
		btnWeixin = (Button) findViewById(R.id.btn_member_weixin);

		mNLTopbar.setTitle(item.getUsername());
		tvName.setText(item.getUsername());
		AsyncImageLoader.loadDrawable(ivFace, item.getImgUrl());

		// The SMS button is hidden on request; the enabling logic in initWidgetEvent does not
		// change visibility, so it stays gone.
		if(this.getIntent().getBooleanExtra("isHideSendMsg", false))
			btnSms.setVisibility(View.GONE);
	}

	private void initData() {
		// Turned off in the worker's finally block, or after the signature and memo load finishes.
		mNLTopbar.setProgressBarVisibility(true);
		if(isNeedToGetUserInfo){//从服务器获取成员的用户信息
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final UserInfo mUserInfo = service.getUserInfo(item.getId());
						// A null answer becomes an exception, so the catch path passes it to the
						// topbar's error handling.
						if(mUserInfo == null)
							throw new UnCatchException();

						// Writes the fetched values into the member so the button checks in
						// initWidgetEvent use the server's phone and user type.
						item.setPhone(mUserInfo.telephones);
						item.setUserType(mUserInfo.getUserType());

						Utils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(TextUtils.isEmpty(item.getPhone()) || item.getPhone().equals("null")) {
									tvPhoneNum.setText("--");
								} else {
									tvPhoneNum.setText(item.getFormatPhoneNumPartition());
								}

								// Any other user type leaves the position text unchanged.
								int userType = mUserInfo.getUserType();
								if(userType == 40){//教职工
									tvPosition.setText("老师");
								}else if(userType == 60){//家长
									tvPosition.setText("家长");
								}else if(userType == 50){//学生
									tvPosition.setText("学生");
								}

								if(!TextUtils.isEmpty(mUserInfo.sign)) {
									tvSign.setText("签名：" + mUserInfo.sign);
								}
								
								tvMemo.setText("--");
								// Buttons are wired only after a successful fetch; if the fetch
								// fails, no click listeners are set.
								initWidgetEvent();
							}
						});
					} catch (Exception e) {
						mNLTopbar.doErrorReload(e);
					}finally{
						mNLTopbar.setProgressBarVisibility(false);
					}
				}
			}).start();
		}else{
			tvPosition.setText(item.getPosition());
			if(TextUtils.isEmpty(item.getPhone()) || item.getPhone().equals("null")) {
				tvPhoneNum.setText("--");
			} else {
				tvPhoneNum.setText(item.getFormatPhoneNumPartition());
			}
			
			initWidgetEvent();
			new Thread(new Runnable() {//加载成员的签名和备注信息
				@Override
				public void run() {
					// A null result skips the UI update; the spinner is still turned off
					// afterward.
					final UserFile mUserFile = service.get(item.getId());
					if(mUserFile != null) {
						Utils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!TextUtils.isEmpty(mUserFile.sign)) {
									tvSign.setText("签名：" + mUserFile.sign);
								}
								
								tvMemo.setText(mUserFile.getMemo());
							}
						});
					}
					mNLTopbar.setProgressBarVisibility(false);
				}
			}).start();
		}
	}

	/**
	 * 初始化Widget的事件
	 */
	private void initWidgetEvent() {
		btnPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored before the call so onActivityResult can delete the matching call record.
				phoneNum = item.getPhone();
				doEvevt(MemberDetailActivity.this, item, v, ivFace);
			}
		});

		btnSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEvevt(MemberDetailActivity.this, item, v, null);		
			}
		});

		btnWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEvevt(MemberDetailActivity.this, item, v, null);
			}
		});

		ivFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Bundle bundle = new Bundle();
				bundle.putString("imageUrl", item.getImgUrl());
				// Someone else's avatar opens with canDownload false; one's own avatar omits the
				// flag.
				if(!isMySelf(item))
					bundle.putBoolean("canDownload", false);
				
				Utils.startActivity(MemberDetailActivity.this, TouchImageActivity.class, bundle);
			}
		});

		// All three buttons follow one rule: enabled only with a real phone number and a user type
		// that isCanDo allows.
		if(!TextUtils.isEmpty(item.getPhone()) && !item.getPhone().equals("null") && isCanDo(item.getUserType())) {
			btnPhone.setEnabled(true);
			btnWeixin.setEnabled(true);
			btnSms.setEnabled(true);
		} else {
			btnPhone.setEnabled(false);
			btnWeixin.setEnabled(false);
			btnSms.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1){//删除拨打电话后的记录
			// Cleared after use, so a later result with no new call deletes nothing.
			if(!TextUtils.isEmpty(phoneNum)){
				Tools.deleteCallPhoneRecord(this, phoneNum);
				phoneNum = "";
			}
		}
	}

	@Override
	public void errorReload() {
		initData();
	}

	/**
	 * A null member counts as self, so actions on it are refused.
	 */
	public static boolean isMySelf(Member item) {
		return item == null || (item.getId()) == UserInfoService.UserInfo_2.getUserId();
	}

	/**
	 * Type 50 is always refused. A teacher viewer may act on any other type, and any other viewer
	 * only on type 40. Example: a non-teacher viewer with target type 60 gets false.
	 */
	public static boolean isCanDo(int userType) {
		if(userType == 50)
			return false;
		
		if(UserInfoService.isTeacher())
			return true;
		else
			return userType == 40;
	}

	/**
	 * Dispatches by the tapped button's id. The phone action checks, in order, an empty number,
	 * self, temporary user and isCanDo before showing the call dialog. SMS skips the number check.
	 * The chat button checks self, then that the chat app is installed, then isCanDo. The first
	 * failing check wins, so a temporary user calling themselves sees the self message.
	 */
	public static void doEvevt(final Activity activity, final Member item, final View buttonview, ImageView ivFace) {
		if(buttonview.getId() == R.id.btn_member_phone){
			if(TextUtils.isEmpty(item.getPhone()) || item.getPhone().equals("null")){
				ApplicationUtils.toastMakeText("手机号码为空");
			}else if(isMySelf(item)){
				ApplicationUtils.toastMakeText("不能呼叫自己");
			}else if(UserInfoService.isTemporaryUser()){
				Tools.temporaryUserNoPermissionMsg();
			}else if(!isCanDo(item.getUserType())){
				ApplicationUtils.toastMakeText("不能呼叫对方");
			}else{
				Tools.CallPhoneDialog(activity, item.getPhone(), item.getUsername(), ivFace);
			}
		}else if(buttonview.getId() == R.id.btn_member_sms){
			if(isMySelf(item)){
				ApplicationUtils.toastMakeText("不能发给自己");
			}else if(UserInfoService.isTemporaryUser()){
				Tools.temporaryUserNoPermissionMsg();
			}else if(!isCanDo(item.getUserType())){
				ApplicationUtils.toastMakeText("不能发给对方");
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("messageType", "sms");
				bundle.putLong("userId", item.getId());
				bundle.putString("userName", item.getUsername());
				Utils.startActivity(activity, SmsDialogActity.class, bundle);
			}
		}else if(buttonview.getId() == R.id.btn_member_weixin){
			if(isMySelf(item)){
				ApplicationUtils.toastMakeText("不能与自已易信");
			}else{
				// If the app is not installed, nothing happens.
				if(ItemClickListener.isInstalledEshoreApp(activity)) {
					if(!isCanDo(item.getUserType())){
						ApplicationUtils.toastMakeText("不能易信对方");
					}else{
						Utils.showProgressDialog(activity, "请稍候", "正在获取身份验证码…");
						// Token and caller are fetched off the UI thread. The progress dialog is
						// dismissed in finally on every path, including the early return for an
						// empty token.
						new Thread(new Runnable() {
							public void run() {
								try{
									UserInfoService userInfoservice = new UserInfoService();
									String token = userInfoservice.getInlineToken("chat_person");
									PanelService panelService = new PanelService();
									final String Caller = panelService.getCaller();
									// An empty token ends the attempt without starting the chat.
									if(TextUtils.isEmpty(token))
										return;

									Intent it = ItemClickListener.getEshoreWeiboIntent();
									it.putExtra("token", token);
									it.addCategory("chat_person");
									it.putExtra("caller", Caller);
									it.putExtra("user_name", item.getUsername());
									it.putExtra("user_id", item.getSyncUserId());
									activity.startActivity(it);
								}catch (Exception e){
									Tools.printStackTrace(activity, e);
								}finally {
									Utils.dismissProgressDialog();
								}
							}
						}).start();
					}
				}
			}
		}
	}
}
