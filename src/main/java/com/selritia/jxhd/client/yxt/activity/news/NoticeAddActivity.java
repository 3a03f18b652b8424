/*
 * Collects a title, content, publishing organisation and images for a new notice and posts them
 * through NoticeService.add. The intent's type picks the category shown: position 0 is school, 1
 * is class and 2 is epidemic (sent in as type 11). The same position decides both the permission
 * check and the type code and id sent to the service. TbSubmit checks the input on the UI thread,
 * then submits on a worker thread and closes with RESULT_OK only when the service reports success.
 * Instance state keeps the position, the three text fields and the picked images.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import android.content.Intent;
import android.os.Bundle;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.NoticeService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLMutilImageView;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class NoticeAddActivity extends BaseActivity implements NLTopbar.OnSubmitListener, NLTopbar.OnFinishConfiremListener, BaseActivity.SaveInstance {
	private NoticeService service = new NoticeService();
	private NLMutilImageView mNLMutilImageView;
	private NLEditText etTitle;
	private NLEditText etContent;
	private NLEditText etPublishOrg;
	private NLEditText etType;
	private int position = 0;
	private int type = 0;
	/**
	 * Labels indexed by position.
	 */
	private final String[] items = { "学校公告", "班级公告", "疫情公告" };	

	/**
	 * 创建时调用
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		initView();
		initWidget();
		initData();
	}

	/**
	 * 初始化公用设置
	 */
	private void initView() {
		type = getIntent().getIntExtra("type", 0);
		setContentView(R.layout.notice_add);
		mNLTopbar.setSubmitListener("提交", this);
		position = type;
		// Intent type 11 maps to the third label, position 2; any other value is used as the
		// position directly.
		if(position== 11)position = 2;
	}

	/**
	 * 初始化控件
	 */
	private void initWidget() {
		etType = (NLEditText) findViewById(R.id.etType);
		etTitle = (NLEditText) findViewById(R.id.etTitle);
		etContent = (NLEditText) findViewById(R.id.etContent);
		etPublishOrg = (NLEditText) findViewById(R.id.etPublishOrg);
		mNLMutilImageView = (NLMutilImageView) findViewById(R.id.miv);
		mNLMutilImageView.setClearText(etTitle, etContent);
	}

	/**
	 * 根据类别初始化界面信息
	 */
	private void initData() {
		// Positions outside 0 to 2 leave the type field unset.
		if (position >= 0 && position < 3)
			etType.setText(items[position]);
	}

	/**
	 * 验证所有数据的有效性
	 */
	private boolean checkValid() {
		boolean valid = false;
		// Permission is checked before the fields, so a user without rights sees only the
		// permission toast.
		if (!isHavePowerToAdd()) {
			ApplicationUtils.toastMakeTextLong("您没有权限发布公告!");
		} else if (!Tools.isEmptyShowHint(etTitle, etContent)) {
			valid = true;
		}
		return valid;
	}

	// 是否有权限新增
	private boolean isHavePowerToAdd() {
		// Every category requires user type 40. School and epidemic notices also need
		// powerSchoolNotice, and class notices need a current class whose isClassMaster returns
		// true.
		if (UserInfoService.UserInfo_2.getUserType() != 40)
			return false;
		boolean isHave = false;
		UserInfo userInfo = UserInfoService.UserInfo_2;
		if (position == 0 || position == 2) {
			if (userInfo.powerSchoolNotice) {
				isHave = true;
			}
		} else if (position == 1) {
			// Without a current class there is no class to publish to.
			if (UserInfoService.CurrentClass != null && UserInfoService.CurrentClass.isClassMaster()) {
				isHave = true;
			}
		}
		return isHave;
	}

	/**
	 * 保存数据
	 */
	private boolean submit() {
		int type;
		long numberid;
		// Maps position back to the service's type code and target id. Position 1 goes as type 2
		// with the current class id, position 2 as type 11 with the school id, and any other
		// position as type 1 with the school id.
		if (position == 1) {
			type = 2;
			numberid = UserInfoService.CurrentClassId;
		} else if (position == 2) {
			type = 11;
			numberid =  UserInfoService.CurrentSchoolId;			
		} else {// 学校公告
			type = 1;
			numberid = UserInfoService.CurrentSchoolId;
		}

		boolean bool = service.add(0L, type, numberid, etTitle.getText(), etContent.getText(), etPublishOrg
				.getText(), false, mNLMutilImageView.getFileSet(true));
		if (bool) {
			Utils.showSubmitSuccessToast();
		} else {
			ApplicationUtils.toastMakeTextLong(R.string.yxt_bad);
		}

		return bool;
	}

	/**
	 * 获取图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to the multi-image view, whatever the request code.
		mNLMutilImageView.handleActivityForResult(requestCode, resultCode, data);
	}

	@Override
	public void TbSubmit() {
		// Checks run on the UI thread before the progress dialog appears; if they fail, nothing is
		// sent.
		if (checkValid()) {
			Utils.showSubmitProgressDialog(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (submit()) {
							setResult(RESULT_OK);
							finish();
						}
					} catch (Exception e) {
						Tools.printStackTrace(NoticeAddActivity.this, e);
					} finally {
						// The dialog is dismissed whether submit succeeds, fails or throws.
						Utils.dismissProgressDialog();
					}
				}
			}).start();
		}
	}

	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		mNLMutilImageView.saveInstance(savedInstanceState);
		savedInstanceState.putInt("position", position);
		savedInstanceState.putString("publishOrg", etPublishOrg.getText());
		savedInstanceState.putString("title", etTitle.getText());
		savedInstanceState.putString("content", etContent.getText());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		mNLMutilImageView.restoreInstance(savedInstanceState);
		// Restoring the position also refreshes the type label, using the same range check as
		// initData.
		position = savedInstanceState.getInt("position");
		if (position >= 0 && position < 3)
			etType.setText(items[position]);
		etPublishOrg.setText(savedInstanceState.getString("publishOrg"));
		etTitle.setText(savedInstanceState.getString("title"));
		etContent.setText(savedInstanceState.getString("content"));
	}

	@Override
	public boolean isFinishConfirem() {
		try {
			// Confirmation is needed unless the title and content are both empty and no image has
			// been picked; an exception yields false.
			return !(Tools.isAllEmpty(etTitle.getEditText(), etContent.getEditText()) && mNLMutilImageView
					.isEmpty());
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
		return false;
	}
}
