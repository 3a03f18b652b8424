/*
 * Shows one homework's detail and grade screen for teachers and parents. onCreate reads the passed
 * WorkData into work and sets the title. initData then loads the full record into homework on a
 * worker thread and posts message 1 to handler. The handler fills the header, sets either the
 * progress menu or the share button, puts the text content first and binds WorkAdapter. For
 * parents it also uses the first WorkToUser entry to show progress and to mark the work as
 * checked. Click, share and result handlers read homework and rely on that load having succeeded.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.homework.HomeworkProgress;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkAccessory;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkToUser;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class HomeWorkGradeActivity extends BaseActivity implements View.OnClickListener, NLTopbar.OnSubmitListener, NLTopbar.OnReloadListener {

	/**
	 * Full record fetched in initData; it stays null until the worker returns.
	 */
	private WorkData homework;
	private WorkService service = new WorkService();
	private TextView tvSubjectName, tvTime, tvName, tvFinish, tvNoFinish;
	private ListView listView;
	private WorkAdapter adapter;
	/**
	 * Summary passed in the intent under key homework; it supplies the id, name and the finished
	 * and unfinished counts.
	 */
	private WorkData work;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.homework_grade);
		// The extras and the homework extra are required; if either is missing, a
		// NullPointerException is thrown here.
		work = (WorkData) getIntent().getExtras().getSerializable("homework");
		mNLTopbar.setTitle(work.getWorkName());
		tvSubjectName = (TextView) findViewById(R.id.tv_subject_name);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvFinish = (TextView) findViewById(R.id.tv_finish);
		tvNoFinish = (TextView) findViewById(R.id.tv_no_finish);
		// The subject label is shown early from the summary, then set again in showData from the
		// loaded record.
		if (!TextUtils.isEmpty(work.getSubjectName())) {
			tvSubjectName.setText(work.getSubjectName() + "\n作业");
			Tools.setVisible(tvSubjectName);
		}
	}

	private void showData() {
		tvTime.setText(homework.getStartTime());
		if (!TextUtils.isEmpty(homework.getSubjectName())) {
			tvSubjectName.setText(homework.getSubjectName() + "\n作业");
			Tools.setVisible(tvSubjectName);
		}
		if (UserInfoService.isTeacher()) {
			tvName.setText(homework.getClassName());
			// The counts come from the passed summary, not from the loaded record.
			tvFinish.setText("已完成: " + work.finished);
			tvNoFinish.setText("未完成: " + work.unfinished);
		} else {
			tvName.setText(homework.teacherName);
			findViewById(R.id.ll_state).setVisibility(View.GONE);
		}
	}

	private void initData() {
		Utils.showProgressDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Teachers send an empty student id; parents use the work's studentId, or the
					// current child's id when that is empty.
					String studentId = "";
					if (!UserInfoService.isTeacher()) {
						if (TextUtils.isEmpty(work.studentId)) {
							studentId = String.valueOf(UserInfoService.CurrentChildrenId);
						} else {
							studentId = work.studentId;
						}
					}
					homework = service.getWorkData(String.valueOf(work.getWorkId()), studentId, true, false);
					if (homework == null) {
						// A null result becomes an exception so it takes the same error-reload
						// path as a failed request.
						throw new UnCatchException();
					}
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					// The reload goes through errorReload, which simply runs initData again.
					mNLTopbar.doErrorReload(e);
				}finally{
					// Runs on success and failure, so the progress dialog never stays open.
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}
	
	/**
	 * Created during field initialisation on the activity's thread, so handleMessage runs on the
	 * UI thread and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			try {
				if (what == 1) {
					showData();
					if (homework.isSetProgress) {
						mNLTopbar.showMoreBtn(R.layout.work_detail_pop, null);
					} else {
						mNLTopbar.setSubmitListener(R.drawable.topbar_share_normal, HomeWorkGradeActivity.this);
					}
					// The text content is inserted at index 0 as a contentType 0 item so it
					// becomes the first list row; this is skipped when the accessory list is null.
					if (homework.workAccessoryList != null && !TextUtils.isEmpty(homework.getContent())) {
						WorkAccessory item = new WorkAccessory();
						item.contentType = 0;
						item.smsContent = homework.getContent();
						homework.workAccessoryList.add(0, item);
					}
					
					if (!UserInfoService.isTeacher() && homework.haveWorkToUserList()) {
						// Only the first entry is used; it is kept in mWorkToUser so
						// onActivityResult can update its progress.
						mWorkToUser = homework.workToUserList.get(0);

						if (homework.isSetProgress) {
							HomeworkProgress.setTextViewState(mWorkToUser.progress, (TextView) findViewById(R.id.tv_state));
						}
						
						// An unchecked entry is marked on a background thread, and the result is
						// neither awaited nor reported.
						if (!mWorkToUser.getParentCheck()) {
							Check(mWorkToUser.getTransatctId());
						}
					}
					listView = (ListView) findViewById(R.id.listview);
					adapter = new WorkAdapter(HomeWorkGradeActivity.this,
							homework.workAccessoryList,
							homework.getWorkId());
					listView.setAdapter(adapter);
				}
			} catch (Exception e) {
				mNLTopbar.doErrorReload(e);
			}
		};
	};

	/**
	 * Returns the fileAddress of the first contentType 2 accessory that Tools.isHttpUrl accepts,
	 * or null if there is none; TbSubmit uses it as the share image.
	 */
	public String getImageUrl() {
		String url = null;
		try {
			if (homework.workAccessoryList != null) {
				for (WorkAccessory item : homework.workAccessoryList) {
					if (item.contentType == 2 && Tools.isHttpUrl(item.fileAddress)) {
						url = item.fileAddress;
						break;
					}
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
		return url;
	}
	
	@Override
	public void TbSubmit() {
		initNLShareUtil();
		SocializeListeners.SnsPostListener mSnsPostListener = null;
		StringBuffer mWorkContent =  new StringBuffer();
		mWorkContent.append("【").append(work.getWorkName()).append("】").append(homework.getContent());
		mNLShareUtil.openShare("", "", mWorkContent.toString(), getImageUrl(), mSnsPostListener);
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.rl_share) {
				TbSubmit();
			} else if (v.getId() == R.id.rl_progress) {
				// Teachers open the student list; parents open the progress setter with request
				// code 2, whose result onActivityResult applies.
				Bundle bundle = new Bundle();
				bundle.putSerializable("homework", homework);
				if (UserInfoService.isTeacher()) {
					Utils.startActivity(HomeWorkGradeActivity.this, WorkProgressStudentListActivity.class, bundle);
				} else {
					Utils.startActivityForResult(this, WorkProgressParentSetProgressActivity.class, bundle, 2);
				}
			} else if (v.getId() == R.id.btn_leave) {
				Bundle bundle = new Bundle();
				bundle.putLong("workId", work.getWorkId());
				Utils.startActivity(this, WorkLeaveActivity.class, bundle);
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	public void errorReload() {
		initData();
	}
	
	private void Check(final long transatctId) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				service.submitParentCheck(transatctId);
			}
		}).start();
	}
	
	private WorkToUser mWorkToUser;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (2 == requestCode
					&& resultCode == RESULT_OK 
					&&  data != null
					&& mWorkToUser != null
					&& homework.isSetProgress){
				int progress = data.getIntExtra("currentValue", mWorkToUser.progress);
				if (progress != mWorkToUser.progress) {
					mWorkToUser.progress = progress;
					HomeworkProgress.setTextViewState(mWorkToUser.progress, (TextView)findViewById(R.id.tv_state));
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The player is stopped only if it is playing, but it is always released before the
		// activity is destroyed.
		if (adapter != null && adapter.player != null) {
			if (adapter.player.isPlaying()) {
				adapter.player.stop();
			}
			adapter.player.release();
		}
		super.onDestroy();
	}
}
