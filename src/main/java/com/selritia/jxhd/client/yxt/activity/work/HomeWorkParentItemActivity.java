/*
 * Shows a parent's view of one homework: its name above the list, its text in a list header, and
 * its multimedia accessories below. onCreate calls initView, initWidget and then initData;
 * initData needs this order because it writes into the TextViews that initWidget looks up.
 * initData loads the accessory list on a worker thread and signals handler with SUCCEED or FAIL,
 * and only SUCCEED builds the WorkAdapter. The adapter's player is stopped before moving to the
 * grade screen and released in onDestroy.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkAccessory;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 家长作业
 */
public class HomeWorkParentItemActivity extends BaseActivity implements View.OnClickListener {

	private WorkData homework;
	private WorkService service = new WorkService();
	private ArrayList<WorkAccessory> workList;
	private TextView tvWorkName, tvWorkContent;
	private WorkAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
		initData();
	}

	private void initView() {
		setContentView(R.layout.homework_view);

		// UserInfoService.CurrentClass must already be set; its department name becomes the title.
		mNLTopbar.setTitle(UserInfoService.CurrentClass.getDepartmentName());
	}

	private void initWidget() {
		tvWorkName = (TextView) findViewById(R.id.tv_work_name);
		listView = (ListView) findViewById(R.id.listview);
		LayoutInflater inflaterb = HomeWorkParentItemActivity.this.getLayoutInflater();
		// The header is inflated without a parent and added as a selectable header view above the
		// accessory rows.
		View layout = inflaterb.inflate(R.layout.homework_view_item, null);
		tvWorkContent = (TextView) layout.findViewById(R.id.tv_work_content);
		tvWorkContent.setVisibility(View.VISIBLE);
		listView.addHeaderView(layout, null, true);
		if (UserInfoService.isTeacher()) {
			findViewById(R.id.btn_seeGrade).setVisibility(View.GONE);
		}

	}

	private void initData() {
		homework = (WorkData) getIntent().getExtras().getSerializable("homework");
		if (homework != null) {
			tvWorkName.setText(homework.getWorkName());
			tvWorkContent.setText(homework.getContent());
			Utils.showProgressDialog(HomeWorkParentItemActivity.this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The -1 and the transact id are passed to the service unchanged.
						workList = service.getMultimediaList(homework.getWorkId(), -1, homework.getTransatctId());
						handler.sendEmptyMessage(SUCCEED);
					} catch (Exception e) {
						Tools.printStackTrace(HomeWorkParentItemActivity.this, e);
						handler.sendEmptyMessage(FAIL);
						// The return still runs the finally block, so the dialog is dismissed on
						// both paths.
						return;
					}finally{
						Utils.dismissProgressDialog();
					}

				}
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		stopPlay();
		// stopPlay releases only a player that is playing; this also releases an idle one.
		if (adapter != null && adapter.player != null) {
			adapter.player.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_seeGrade) {
			stopPlay();
			// The same extras are forwarded, so HomeWorkGradeActivity receives this screen's
			// homework extra.
			Utils.startActivity(HomeWorkParentItemActivity.this, HomeWorkGradeActivity.class, getIntent().getExtras());
		} else if (v.getId() == R.id.btn_answer) {
			Bundle bundle = new Bundle();
			bundle.putLong("transatctId", homework.getTransatctId());
			Utils.startActivity(this, WorkAnswerActivity.class, bundle);
		}
	}

	private static final int SUCCEED = 1;
	private static final int FAIL = 0;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCEED:
				// Runs on the UI thread and uses the list the worker stored in workList.
				adapter = new WorkAdapter(HomeWorkParentItemActivity.this,
						workList, false);
				listView.setAdapter(adapter);
				break;
			case FAIL:
				// A second dismiss; the worker's finally block already closes the dialog.
				Utils.dismissProgressDialog();
				ApplicationUtils.toastMakeTextLong("图片、音频加载失败！");
				break;
			}
		};
	};
	
	private void stopPlay() {
		// Does nothing unless a player exists and is playing.
		if (adapter != null && adapter.player != null && adapter.player.isPlaying()) {
			adapter.player.stop();
			adapter.player.release();
		}
	}
}
