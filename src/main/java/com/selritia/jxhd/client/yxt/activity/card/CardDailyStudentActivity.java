/*
 * Shows one student's swipe history over a date range, with the name and face above a list driven
 * by CardDailyListener in Student mode. The range starts as the ninety days up to the server date.
 * The search button opens CardDailySearchActivity with request code 1, and a new range returned
 * from it is written into the shared CardDaily and reloaded. A failure during setup goes to the
 * top bar's error reload, which reruns the whole setup.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.datamodel.user.Children;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

/**
 * 学生刷卡记录页面
 */
public class CardDailyStudentActivity extends BaseActivity implements NLTopbar.OnSubmitListener,
		NLTopbar.OnReloadListener {
	private CardDailyListener mCardDailyListener;

	/**
	 * The same object is handed to the listener, so changing its starTime or endTime here changes
	 * what the listener's next query asks for.
	 */
	private CardDaily mCardDaily;
	private TextView tvName;
	private ImageView ivFace;

	/**
	 * ListViewHelper 卡片数据
	 */
	private ListViewHelper mListViewHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.card_student_attendance_record);
		mNLTopbar.setSubmitListener(R.drawable.btn_tb_search, this);
	}

	private void initData() {
		try {
			initCardDaily();
			initStudentFace();
			initListView();
		} catch (Exception e) {
			mNLTopbar.doErrorReload(e);
		}
	}

	private void initCardDaily() {
		Bundle mBundle = getIntent().getExtras();
		// Uses the row passed from the teacher list when present, otherwise builds one from the
		// current child.
		if (null != mBundle && mBundle.containsKey("cardDaily")) {
			mCardDaily = (CardDaily) mBundle.getSerializable("cardDaily");
		} else {
			// 设置默认值
			mCardDaily = new CardDaily();
			Children mChildren = UserInfoService.CurrentChildren;
			if (null == mChildren) {
				ApplicationUtils.toastMakeText(R.string.data_load_fail_please_try_again);
			}
			mCardDaily.studentId = mChildren.getUserId();
			mCardDaily.studentName = mChildren.getName();
			mCardDaily.userFace = mChildren.getImageUrl();
		}
		// The range is reset even when a cardDaily was passed in: for server date D it runs from
		// 90 days before D at 00:00:00 to D at 23:59:59.
		String whichDay = Tools.getServerDate();
		String whichDay_90Date = Tools.getSpecifiedDayBefore(whichDay, "yyyy-MM-dd", 90);
		mCardDaily.starTime = whichDay_90Date + " 00:00:00";
		mCardDaily.endTime = whichDay + " 23:59:59";
	}

	private void initStudentFace() {
		tvName = (TextView) findViewById(R.id.tv_stu_name);
		ivFace = (ImageView) findViewById(R.id.iv_face);

		tvName.setText(mCardDaily.studentName);
		AsyncImageLoader.loadDrawableSuitableImage(ivFace, mCardDaily.userFace);
	}

	private void initListView() {
		mCardDailyListener = new CardDailyListener(CardDailyStudentActivity.this, mCardDaily);
		mListViewHelper = new ListViewHelper(CardDailyStudentActivity.this, R.layout.attendance_record_item,
				(ListView) findViewById(R.id.listview), mCardDailyListener);
		// Must be assigned before bindData, because the listener reads the loaded rows through
		// this helper.
		mCardDailyListener.mListViewHelper = mListViewHelper;
		mListViewHelper.setDivider(false);
		mListViewHelper.bindData();
	}

	@Override
	public void TbSubmit() {
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("cardDaily", mCardDaily);
		// Request code 1 is the one onActivityResult checks.
		Utils.startActivityForResult(this, CardDailySearchActivity.class, mBundle, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
			String starTime = data.getStringExtra("starTime");
			String endTime = data.getStringExtra("endTime");
			// Reloads only when both values are non-empty and the range differs from the current
			// one, so submitting an unchanged range causes no request.
			if (!TextUtils.isEmpty(starTime) && !TextUtils.isEmpty(endTime)
					&& !(starTime.equals(mCardDaily.starTime) && endTime.equals(mCardDaily.endTime))) {
				mCardDaily.starTime = starTime;
				mCardDaily.endTime = endTime;
				if (mListViewHelper != null) {
					mListViewHelper.refreshData();
				}
			}

		}
	}

	@Override
	public void errorReload() {
		// Reruns the full setup, which builds a new listener and helper for the list.
		initData();
	}
}
