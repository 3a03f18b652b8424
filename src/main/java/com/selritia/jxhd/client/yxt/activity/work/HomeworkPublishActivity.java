/*
 * Lets the user compose and publish a homework item. A subject and a class are picked through two
 * choice dialogs, a text body is moved from an input box into a list header, voice clips are
 * recorded by holding a button, and images are chosen through ObtainPicturesCall. Voice and image
 * items share mWorkData.workAccessoryList, told apart by contentType 1 for audio and 2 for images,
 * and WorkAdapter shows that list below the header. Recording is a small state machine driven by
 * touch events, with a timer thread that reports to recordHandler. Submitting checks the form,
 * builds the upload sets on a worker thread, calls WorkService.addHomework and saves the chosen
 * subject and class as defaults on success.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.BaseActivity.SaveInstance;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.datamodel.user.Subject;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkAccessory;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall.OnOperateReturnListener;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLCommentEditView;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar.OnFinishConfiremListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar.OnSubmitListener;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own touch, click, submit, state-saving and finish-confirmation listener, so
 * each handler below tells its sources apart by view id.
 */
@SuppressLint("ClickableViewAccessibility")
public class HomeworkPublishActivity extends BaseActivity implements
		OnTouchListener, OnClickListener, OnSubmitListener, SaveInstance, OnFinishConfiremListener {

	/**
	 * etWorkSubject is filled by subjectCD and opens that dialog when clicked, rather than being
	 * typed into.
	 */
	private EditText etWorkSubject, etContent;
	private TextView tvClass;
	private Button btnClass;
	private Button btnPressRecord, btnAddImage;
	private ImageView dialog_img;

	private ListView listView;
	/**
	 * The adapter wraps mWorkData.workAccessoryList itself, so the UI is updated by changing that
	 * list and then calling notifyDataSetChanged; its player is also checked before recording
	 * starts.
	 */
	private WorkAdapter adapter;
	private TextView tvWorkContent;
	private ImageView ivDelete;
	private Button btnSure;
	private CheckBox cbSetProgress;
	/**
	 * headView holds tvWorkContent and ivDelete and stays hidden until a body text is confirmed.
	 */
	private View headView;
	private NLCommentEditView mNLCommentEditView;
	// 录音区
	private final static int SUCCEED = 1;
	/**
	 * FAIL and SUCCEED are recordHandler message codes: SUCCEED refreshes the volume image and
	 * FAIL stops a recording that reached MAX_TIME.
	 */
	private final static int FAIL = 0;
	/**
	 * Both limits are in seconds: clips shorter than 1 second are dropped, and the timer stops
	 * recording at 120.
	 */
	private final static int MIX_TIME = 1;
	private final static int MAX_TIME = 120;

	/**
	 * RECORD_STATE goes from NO to ING on press, from ING to ED on release, cancel or timeout, and
	 * back to NO when a clip is too short or the recorder fails to start; any state but ING lets a
	 * new press start recording.
	 */
	private int RECORD_NO = 0;
	private int RECORD_ING = 1;
	private int RECORD_ED = 2;
	private int RECORD_STATE = 0;

	/**
	 * recordTime is advanced in 0.2 steps by the timer thread and read on the main thread when the
	 * finger lifts.
	 */
	private float recordTime = 0;
	private static double voiceValue = 0.0;
	private Dialog dialog;
	private AudioRecorder audioRecorder;
	/**
	 * path names the audio file of the current press and is stored in the new accessory if the
	 * clip is kept.
	 */
	private String path;
	// 数据区
	private WorkData mWorkData;
	private NLChoiceDialog subjectCD;
	private NLChoiceDialog classCD;
	private ObtainPicturesCall mPicturesCall;
	/**
	 * MAX is passed to ObtainPicturesCall and also checked before the picker is opened.
	 */
	private final int MAX = 9; // 一次最多添加9张


	/**
	 * initWidget must run before initData and initWidgetEvent because both use the views it looks
	 * up, and initData builds subjectCD and classCD, which the click handlers and
	 * saveInstanceState use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		initView();
		initWidget();
		initData();
		initWidgetEvent();
	}
	
	private void initView() {
		setContentView(R.layout.homework_publish);
		mNLTopbar.setSubmitListener(getResources().getString(R.string.submit), this);
	}

	private void initWidget() {
		listView = (ListView) findViewById(R.id.listview);
		btnAddImage = (Button) findViewById(R.id.btn_add_picture);
		btnSure = (Button) findViewById(R.id.btn_sure);
		etContent = (EditText) findViewById(R.id.et_content);
		btnClass = (Button) findViewById(R.id.btn_class);
		etWorkSubject = (EditText) findViewById(R.id.et_work_subject);
		tvClass = (TextView) findViewById(R.id.tv_class);

		btnPressRecord = (Button) findViewById(R.id.btn_press_record);
		mNLCommentEditView = (NLCommentEditView) findViewById(R.id.nl_comment_editview);
		cbSetProgress = (CheckBox) findViewById(R.id.cb_set_progress);

		headView = getLayoutInflater().inflate(
				R.layout.homework_view_item_add, null);
		headView.setVisibility(View.GONE);
		tvWorkContent = (TextView) headView
				.findViewById(R.id.tv_work_content);
		ivDelete = (ImageView) headView.findViewById(R.id.iv_delete);
		// The header is added as not selectable and shifts list positions by getHeaderViewsCount,
		// which is why the setSelection calls below add that count.
		listView.addHeaderView(headView, null, false);

		// When isRestoreInstanceState is set, mWorkData and the adapter are left for
		// restoreInstanceState to rebuild from the bundle.
		if(!isRestoreInstanceState){
			mWorkData = new WorkData();
			mWorkData.workAccessoryList = new ArrayList<WorkAccessory>();
			adapter = new WorkAdapter(this, mWorkData.workAccessoryList, true);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Defaults come from the ids saved after the last successful submit; with no saved subject,
	 * the first subject taught in the current class is used. Example: no saved id, current class
	 * 12, subject 5 taught there, giving subject "5" and class "12".
	 */
	private void initData(){
		UserInfo mUserInfo = UserInfoService.UserInfo_2;
		String defualtSubjectId = SPUtil.getValue("defualtSubjectId", "");
		String defualtClassId = SPUtil.getValue("defualtClassId", "");
		// 如果没有保存默认科目，按当前班级设置默认科目
		if (TextUtils.isEmpty(defualtSubjectId)) {
			long currentClassId = UserInfoService.CurrentClassId;
			for (Subject sub : mUserInfo.getSubjectList()) {
				if (sub.isCurrentlyClass(currentClassId)) {
					defualtSubjectId = "" + sub.getSubjectId();
					defualtClassId = "" + currentClassId; // 设置班级信息
					break;
				}
			}
		}

		subjectCD = new NLChoiceDialog(this, etWorkSubject, 0);
		subjectCD.setInitId(defualtSubjectId);
		// Once a subject is chosen, the class dialog is limited to that subject's classes and
		// opened at once.
		subjectCD.setOnResultListener(new NLChoiceDialog.OnResultListener() {

			@Override
			public void doResult() {
				classCD.setValidateId(getClassIdBySubject());
				classCD.show();
			}
		});

		classCD = new NLChoiceDialog(this, tvClass, 1);
		// The initial class limit uses the subject id set just above, so this must follow
		// subjectCD.setInitId.
		classCD.setValidateId(getClassIdBySubject());
		classCD.setInitId(defualtClassId);
		
		if(getIntent().getBooleanExtra("formProgress", false)){
			cbSetProgress.setChecked(true);
		}
	}

	/**
	 * Ids are compared as strings, so subject 5 matches "5"; the result is "" when no subject is
	 * chosen or none matches.
	 */
	private String getClassIdBySubject(){
		if (!TextUtils.isEmpty(subjectCD.getId())) {
			UserInfo mUserInfo = UserInfoService.UserInfo_2;
			for (Subject sub : mUserInfo.getSubjectList()) {
				if (String.valueOf(sub.getSubjectId()).equals(subjectCD.getId())) {
					return sub.getClassIds();
				}
			}
		}
		return "";
	}
	
	private void initWidgetEvent() {
		btnPressRecord.setOnTouchListener(this);
		btnAddImage.setOnClickListener(this);
		btnSure.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		btnClass.setOnClickListener(this);
		tvWorkContent.setOnClickListener(this);
		etWorkSubject.setOnClickListener(this);
		// Touching the list hides the soft keyboard, which is handled at the top of onTouch.
		listView.setOnTouchListener(this);
	}
	
	/**
	 * A new dialog is built for each press; dialog_img is then redrawn by recordHandler with the
	 * sampled volume.
	 */
	private void showVoiceDialog() {
		dialog = new Dialog(this, R.style.record_dialog_style);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.record_dialog);

		dialog_img = (ImageView) dialog.findViewById(R.id.dialog_img);
		dialog.findViewById(R.id.tv_msg).setVisibility(View.GONE);
		dialog.show();
	}
	
	/**
	 * The picker result first adds each newly selected image and then removes image items that are
	 * no longer selected, so image accessories follow imageSelected while audio items are left
	 * alone.
	 */
	private void initObtainPicturesCall() {
		mPicturesCall = new ObtainPicturesCall(this, MAX);
		mPicturesCall.setOnOperateReturnListener(new OnOperateReturnListener() {

			@Override
			public void doResult(int requestCode) {
				try {
					for (ImageItem imageItem : mPicturesCall.imageSelected) {
						addImage2Work(imageItem);
					}
					checkAccessoryImage();
				} catch (Exception e) {
					Tools.printStackTrace(HomeworkPublishActivity.this, e);
				}
			}
		});
	}

	private void addImage2Work(ImageItem imageItem) {
		// 预防重复添加图片
		if (mWorkData == null || mWorkData.workAccessoryList == null) {
			return;
		}
		// An image counts as a duplicate when an image accessory already has the same path.
		for (WorkAccessory workAccessory : mWorkData.workAccessoryList) {
			if (workAccessory.contentType == 2
					&& workAccessory.fileAddress
							.equals(imageItem.imagePath)) {
				return;
			}
		}

		WorkAccessory temp = new WorkAccessory();
		temp.contentType = 2;
		temp.fileAddress = imageItem.imagePath;
		mWorkData.workAccessoryList.add(temp);
		adapter.notifyDataSetChanged();

		// Selecting a position past the last row scrolls the list to the newly added item.
		listView.setSelection(adapter.getCount() + listView.getHeaderViewsCount());
	}


	/**
	 * 删除 workAccessoryList 中 imageSelected 没有的图片
	 */
	private void checkAccessoryImage() {
		if (mWorkData == null || mWorkData.workAccessoryList == null
				|| mPicturesCall == null) {
			return;
		}
		// Items are gathered in delList first because removing from the list inside its own
		// for-each would throw ConcurrentModificationException.
		List<WorkAccessory> delList = new ArrayList<WorkAccessory>();
		for (WorkAccessory workAccessory : mWorkData.workAccessoryList) {
			boolean isContain = false;
			for (ImageItem imageItem : mPicturesCall.imageSelected) {
				if (workAccessory.contentType == 2
						&& workAccessory.fileAddress.equals(imageItem.imagePath)) {
					isContain = true;
					break;
				}
			}
			if (!isContain) {
				// Only image items are removed; audio items never appear in imageSelected but must
				// stay.
				if (workAccessory.contentType == 2) {
					delList.add(workAccessory);
				}
			}
		}

		for (WorkAccessory del : delList) {
			mWorkData.workAccessoryList.remove(del);
		}

		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() + listView.getHeaderViewsCount());
	}

	/**
	 * 从已选图片中删除指定路径的图片
	 */
	public void deleteAccessoryImage(final String bmpPath) {
		try {
			if (TextUtils.isEmpty(bmpPath) || mPicturesCall == null) {
				return;
			}

			// The method returns right after removing the first match, so the loop never continues
			// over the changed list.
			for (ImageItem imageItem : mPicturesCall.imageSelected) {
				if (bmpPath.equals(imageItem.imagePath)) {
					mPicturesCall.imageSelected.remove(imageItem);
					return;
				}
			}

		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	/**
	 * Checks run in order and each failure shows its own toast: subjects exist, subject chosen,
	 * class chosen, then content. Content passes with at least one accessory or a non-empty body.
	 * Example: no accessories and an empty body fails; one voice clip and no text passes.
	 */
	private boolean checkValid() {
		if (UserInfoService.UserInfo_2.getSubjectList() == null
				|| UserInfoService.UserInfo_2.getSubjectList().size() == 0) {
			ApplicationUtils.toastMakeTextLong(R.string.no_courses);
		} else if (Tools.isEmpty(etWorkSubject) || TextUtils.isEmpty(subjectCD.getId())) {
			ApplicationUtils.toastMakeTextLong(R.string.please_choice_subject);
		} else if (Tools.isEmpty(tvClass) || TextUtils.isEmpty(classCD.getId())) {
			ApplicationUtils.toastMakeTextLong(R.string.please_select_class);
		} else if (adapter == null || adapter.getCount() < 1) {
			if(Tools.isEmpty(tvWorkContent)){
				ApplicationUtils.toastMakeTextLong("请添加作业内容");
			}else{
				return true;
			}
		} else {
			return true;
		}
		return false;
	}


	/**
	 * 发布作业
	 */
	@Override
	public void TbSubmit() {
		// Checking runs on the main thread; the upload runs on a new thread, and the progress
		// dialog is dismissed in finally whether the upload fails or succeeds.
		if (!checkValid()) {
			return;
		}
		Tools.hideSoftInput(this, etContent);
		Utils.showProgressDialog(this,org.bunny.myqq.R.dimen.abc_search_view_preferred_width,R.string.submit_data);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 预处理信息
					mWorkData.imageSet.clear();
					mWorkData.recordSet.clear();
					mWorkData.timeList.clear();
					// Only audio items with a path are sent, and timeList keeps the same index
					// order as recordSet.
					for (WorkAccessory workAccessory : mWorkData.workAccessoryList) {
						if (workAccessory.contentType == 1) { // 录音
							if(!TextUtils.isEmpty(workAccessory.fileAddress)){
								mWorkData.recordSet.add(new File(workAccessory.fileAddress));
								mWorkData.timeList.add(workAccessory.recordTime);
							}
						}
					}  
					if(mPicturesCall != null){
						// Image files are taken from mPicturesCall.getFileSet, not from the
						// accessory list.
						mWorkData.imageSet.addAll(mPicturesCall.getFileSet(true));
					}
					
					// 发布作业的准备工作
					mWorkData.setSubjectId(Long.valueOf(subjectCD.getId()));
					mWorkData.setClassName(classCD.getId());
					mWorkData.setContent(Tools.getText(tvWorkContent));
					mWorkData.isSetProgress = cbSetProgress.isChecked();
					// 发布作业
					WorkService workService = new WorkService();
					boolean isSuccess = workService.addHomework(mWorkData);
					// On failure the activity stays open with its data kept so the user can submit
					// again.
					if (!isSuccess) {
						ApplicationUtils.toastMakeText(R.string.msg_work_add_fail);
						return;
					}
					
					// These defaults are read back by initData the next time the screen opens.
					SPUtil.setValue("defualtSubjectId", "" + mWorkData.getSubjectId());
					SPUtil.setValue("defualtClassId", mWorkData.getClassName());
					Utils.showSubmitSuccessToast();
					// 删除录音以及图片文件
					Utils.deleteFile(new File(HomeworkPublishActivity.this.getFilesDir().getAbsolutePath() + "/yxt/record"));
					setResult(RESULT_OK);
					finish();
				} catch (Exception e) {
					Tools.printStackTrace(HomeworkPublishActivity.this, e);
					ApplicationUtils.toastMakeText(R.string.msg_work_add_fail);
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * OnTouchListener
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches come from the list and from btnPressRecord; only the button path drives
		// recording.
		if (v.getId() == R.id.listview) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				Tools.hideSoftInput(this, etContent);
			}
		} else {
			// While the adapter's player is playing, the press is consumed and no recording
			// starts.
			if (adapter != null && adapter.player.isPlaying()) {
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (RECORD_STATE != RECORD_ING) {
					RECORD_STATE = RECORD_ING;
					// Each recording gets a new blank audio file.
					path = Tools.getBlankAudioFile().getAbsolutePath();
					audioRecorder = new AudioRecorder(path);
					showVoiceDialog();
					// The timer thread starts only after the recorder starts; if starting throws,
					// the state goes back to NO and the dialog is closed.
					try {
						audioRecorder.start();
						new Thread(timeRunnable).start();
					} catch (Exception e) {
						RECORD_STATE = RECORD_NO;
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Tools.printStackTrace(this, e);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (RECORD_STATE == RECORD_ING) {
					RECORD_STATE = RECORD_ED;
					if (dialog.isShowing())
						dialog.dismiss();
					try {
						audioRecorder.stop();
						voiceValue = 0.0;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Example: a 0.6 second hold gives three ticks, so 0.6 < 1 and the clip is
					// dropped; a 3.4 second hold is kept with recordTime 3 after truncation.
					if (recordTime < MIX_TIME) {
						Utils.showToast("时间太短,录音失败");
						RECORD_STATE = RECORD_NO;
					} else {
						WorkAccessory workAccessory = new WorkAccessory();
						workAccessory.fileAddress = path;
						workAccessory.recordTime = (int) recordTime;
						workAccessory.contentType = 1;
						mWorkData.workAccessoryList.add(workAccessory);
						adapter.notifyDataSetChanged();
						
						listView.setSelection(adapter.getCount() + listView.getHeaderViewsCount());
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture stops the recorder but does not add the clip.
				if (RECORD_STATE == RECORD_ING) {
					RECORD_STATE = RECORD_ED;
					if (dialog.isShowing())
						dialog.dismiss();
					try {
						audioRecorder.stop();
						voiceValue = 0.0;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
		// Returning false lets the list keep scrolling and the button keep its normal press
		// handling.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 with RESULT_OK goes to adapter.deleteAddingImage; every other result is
		// passed to the picture helper if it exists.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			adapter.deleteAddingImage();

		} else if (mPicturesCall != null) {
			mPicturesCall.handleActivityForResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Recorded files are deleted on destroy, and the adapter's player is stopped and released.
		Utils.deleteFile(new File(getFilesDir().getAbsolutePath() + "/yxt/record"));
		if(adapter != null && adapter.player != null){
			if(adapter.player.isPlaying()){
				adapter.player.stop();
			}
			adapter.player.release();
		}
		super.onDestroy();
	}
	
	
	/**
	 * The Handler is created with the activity, so handleMessage runs on the main thread and may
	 * touch the dialog.
	 */
	private Handler recordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAIL:
				// This mirrors ACTION_UP but never adds the clip; after a timeout recordTime is at
				// least 120, so the short-clip toast does not fire here.
				if (RECORD_STATE == RECORD_ING) {
					RECORD_STATE = RECORD_ED;
					if (dialog.isShowing())
						dialog.dismiss();
					try {
						audioRecorder.stop();
						voiceValue = 0.0;
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (recordTime < MIX_TIME) {
						Utils.showToast("时间太短,录音失败");
						RECORD_STATE = RECORD_NO;
					}
				}
				break;
			case SUCCEED:
				Tools.setDialogImage(dialog_img, voiceValue);
				break;
			}
		}
	};
	/**
	 * The timer resets recordTime, then every 200 ms adds 0.2 and posts the current amplitude
	 * while recording lasts. Once recordTime reaches MAX_TIME it posts FAIL instead, and the loop
	 * ends when RECORD_STATE leaves ING.
	 */
	private Runnable timeRunnable = new Runnable() {

		@Override
		public void run() {
			recordTime = 0;
			while (RECORD_STATE == RECORD_ING) {
				if (recordTime >= MAX_TIME) {
					recordHandler.sendEmptyMessage(FAIL);
				} else {
					try {
						Thread.sleep(200);
						recordTime += 0.2;
						if (RECORD_STATE == RECORD_ING) {
							voiceValue = audioRecorder.getAmplitude();
							recordHandler.sendEmptyMessage(SUCCEED);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * OnClickListener
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add_picture) {
			if (mPicturesCall == null) {
				initObtainPicturesCall();
			}
			// The picker is created on first use, and the 9-image limit is checked before it
			// opens.
			if (MAX <= mPicturesCall.imageSelected.size()) {
				ApplicationUtils.toastMakeTextLong("一次最多添加9张图片！");
			} else {
				mPicturesCall.showAlertDialog();
			}

		} else if (v.getId() == R.id.btn_sure) {
			// Confirming moves the input text into the header body. Empty input only shows a
			// toast. An existing body asks before it is overwritten.
			if (Tools.isEmpty(etContent)) {
				ApplicationUtils.toastMakeTextLong(R.string.please_input_work_content);
			} else if (Tools.isEmpty(etContent)
					|| Tools.isEmpty(tvWorkContent)) {
				headView.setVisibility(View.VISIBLE);
				ivDelete.setVisibility(View.VISIBLE);
				tvWorkContent.setVisibility(View.VISIBLE);
				tvWorkContent.setText(Tools.getText(etContent));
				etContent.setText("");
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", getString(R.string.cover_work_content));
				map.put("btn_yes", "覆盖");
				map.put("btn_no", getString(R.string.cancel));
				Tools.confiremDialog(this, new Runnable() {
					@Override
					public void run() {
						// The overwrite trims the input text, while the first copy above keeps it
						// as Tools.getText returns it.
						tvWorkContent.setText(etContent.getText().toString().trim());
						etContent.setText("");
					}
				}, null, map);
			}
		} else if (v.getId() == R.id.iv_delete) {
			// Deleting clears and hides the body text and its delete icon, but headView itself
			// stays visible.
			Tools.deleteConfiremDialog(this, new Runnable() {
				@Override
				public void run() {
					tvWorkContent.setVisibility(View.GONE);
					tvWorkContent.setText("");
					ivDelete.setVisibility(View.GONE);
				}
			}, null);
		} else if (v.getId() == R.id.btn_class) {
			classCD.show();
		} else if(v.getId() == R.id.et_work_subject){
			subjectCD.show();
		} else if (v.getId() == R.id.tv_work_content) {
			// Tapping the body copies it back into the input only when the input holds fewer than
			// 10 characters, so a longer draft is not overwritten.
			if(Tools.getText(etContent).length() < 10){
				etContent.setText(Tools.getText(tvWorkContent));
				mNLCommentEditView.switcherView(0);
			}
		} 
	}
	
	
	@Override
	public void saveInstanceState(Bundle outState) {
		// Body text, subject id and class id are copied into mWorkData so one serialized object
		// carries the form; picture selection is saved separately by mPicturesCall.
		mWorkData.setContent(Tools.getText(tvWorkContent));
		// The subject id is stored only when one is chosen.
		if (!TextUtils.isEmpty(subjectCD.getId())) {
			mWorkData.setSubjectId(Long.valueOf(subjectCD.getId()));
		}
		mWorkData.setClassName(classCD.getId());
		outState.putSerializable("mWorkData", mWorkData);

		if (mPicturesCall != null) {
			mPicturesCall.saveInstance(outState);
		}
		
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		// A fresh adapter is built over the restored list, and picture selection is restored only
		// when accessories exist.
		mWorkData = (WorkData) savedInstanceState.getSerializable("mWorkData");
		adapter = new WorkAdapter(this, mWorkData.workAccessoryList, true);
		listView.setAdapter(adapter);
		if (mWorkData.workAccessoryList.size() > 0) {
			if (mPicturesCall == null) {
				initObtainPicturesCall();
			}
			mPicturesCall.restoreInstance(savedInstanceState);
		}
		// A non-empty saved body brings back the visible header with its delete icon.
		if(!TextUtils.isEmpty(mWorkData.getContent())){
			headView.setVisibility(View.VISIBLE);
			ivDelete.setVisibility(View.VISIBLE);
			tvWorkContent.setVisibility(View.VISIBLE);
			tvWorkContent.setText(mWorkData.getContent());
		}
        if(!subjectCD.getId().equals(mWorkData.getSubjectId())){
        	subjectCD.setInitId(mWorkData.getSubjectId() + "");
        }
        if(!classCD.getId().equals(mWorkData.getClassName())){
        	classCD.setInitId(mWorkData.getClassName() + "");
        }
	}

	@Override
	public boolean isFinishConfirem() {
		// Leaving needs confirmation when there is body text or any voice or image item.
		if(!Tools.isEmpty(tvWorkContent) || mWorkData.workAccessoryList.size() > 0){
			return true;
		}else{
			return false;
		}
	}
	
}
