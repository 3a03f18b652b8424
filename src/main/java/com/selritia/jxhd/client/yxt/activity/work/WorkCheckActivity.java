/*
 * Shows a teacher the per-student records of one homework, taken from the "homework" intent extra,
 * and lets the teacher set each student's state and grade. If the homework arrives without
 * per-student records, they are fetched on a background thread before the list is built. The inner
 * Listener serves the in-memory list to a ListViewHelper and gives the student names to the search
 * view. Each row's state and grade fields open one of two shared choice spinners. A changed value
 * is written into the row's WorkToUser and saved in the background: success sets the activity
 * result, failure shows a toast and reloads.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkToUser;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.util.NLChoiceSpinner;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLSearchView;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 作业批改界面
 * 
 */
public class WorkCheckActivity extends BaseActivity implements NLSearchView.OnPublishResultsListener, NLTopbar.OnReloadListener {

	private NLSearchView mNLSearchView;
	private WorkService service = new WorkService();

	private int count = 0;

	/**
	 * Rebuilt on every getPageData call around the same workToUserList, so edits to a row's
	 * WorkToUser also change mWorkData.
	 */
	private PageData mPageDate;
	private Listener mlistener;
	private ListViewHelper mListViewHelper;
	private NLChoiceSpinner stateSpinner, gradeSpinner;

	/**
	 * The homework being graded; its workToUserList is the source of every row, and the whole
	 * object is returned as the activity result after a successful save.
	 */
	private WorkData mWorkData;

	// Closes the progress dialog once all pending tasks have reported back
	protected Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				count--;
				if (count <= 0) {
					Utils.dismissProgressDialog();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView runs first because binding the list in initData calls into mNLSearchView; the
		// spinners exist before any row can open them.
		initView();
		initSpinner();
		initData();
	}

	private void initView() {
		setContentView(R.layout.work_list_check_ls);
		mNLSearchView = (NLSearchView) findViewById(R.id.search);
	}

	private void initData() {
		// The caller must pass a WorkData under "homework", because the next line dereferences it.
		mWorkData = (WorkData) getIntent().getSerializableExtra("homework");
		mNLTopbar.setTitle(mWorkData.getWorkName());

		// A fetch is needed only when the homework came without per-student records; otherwise the
		// list is built straight from the intent data.
		if (!mWorkData.haveWorkToUserList())
			reloadWorkData();
		else
			initListView();
	}

	private void reloadWorkData() {
		Utils.showProgressDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only workToUserList is taken from the fresh result, so the other fields of
					// the homework stay as they were received.
					WorkData mNewWorkData = service.getWorkData(String.valueOf(mWorkData.getWorkId()), "", false, false);
					// A null result goes to the same catch as a network error, so the topbar
					// offers a reload in both cases.
					if (mNewWorkData == null) {
						throw new UnCatchException();
					}
					mWorkData.workToUserList = mNewWorkData.workToUserList;
					// The list is built on the UI thread because it inflates and binds views.
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initListView();
						}
					});
				} catch (Exception e) {
					// The topbar shows the error, and its reload action comes back through
					// errorReload, which calls this method again.
					mNLTopbar.doErrorReload(e);
				} finally {
					// In finally, so the dialog closes on both success and failure.
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	private void initListView() {
		mlistener = new Listener();
		// Each call creates a new Listener and helper, so a reload after a failed save replaces
		// the whole list binding.
		mListViewHelper = new ListViewHelper(this, R.layout.work_check_tch, (ListView) findViewById(R.id.taskListView), mlistener);
		mListViewHelper.bindData(false);
	}

	private void update(final WorkToUser wu) {
		new Thread(new Runnable() {
			public void run() {
				// The save runs off the UI thread. On success the result carries mWorkData, which
				// already holds the changed WorkToUser because the spinner callback edited it in
				// place.
				if (service.updateGrade(wu)) {
					Intent data = new Intent();
					data.putExtra("homework", mWorkData);
					setResult(RESULT_OK, data);
				} else {
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WorkCheckActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
							// The local change stays in place until the reload replaces
							// workToUserList with the server's records.
							reloadWorkData();
						}
					});
				}
			}
		}).start();
	}

	private void initSpinner() {
		stateSpinner = new NLChoiceSpinner(this);
		// Labels paired with state codes: not viewed 0, on time 2, late 4, not submitted 1. The
		// display order is not the numeric order.
		stateSpinner.addItem("未查看", "0").addItem("按时完成", "2").addItem("迟交", "4").addItem("未交", "1");
		stateSpinner.setOnResultListener(new NLChoiceSpinner.OnResultListener() {
			@Override
			public void doResult(HashMap<String, String> resutl, View view) {
				// The view is the EditText passed to show(), whose tag setItemView set to the
				// row's ViewHolder, so the choice applies to that row's record.
				Listener.ViewHolder sv = (Listener.ViewHolder) view.getTag();
				int i = Integer.valueOf(resutl.get("id"));
				// Choosing the value already set makes no server call.
				if (i != sv.mWorkToUser.getState()) {
					sv.mWorkToUser.setState(i);
					update(sv.mWorkToUser);
				}
			}
		});

		gradeSpinner = new NLChoiceSpinner(this);
		gradeSpinner.addItem("未评分", "0").addItem("待达标", "1").addItem("达标", "2").addItem("中", "3").addItem("良", "4").addItem("优", "5");
		gradeSpinner.setOnResultListener(new NLChoiceSpinner.OnResultListener() {
			@Override
			public void doResult(HashMap<String, String> resutl, View view) {
				Listener.ViewHolder sv = (Listener.ViewHolder) view.getTag();
				int i = Integer.valueOf(resutl.get("id"));
				if (i != sv.mWorkToUser.getGrade()) {
					sv.mWorkToUser.setGrade(i);
					update(sv.mWorkToUser);
				}
			}
		});

	}

	class Listener implements ListViewListener {

		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			mPageDate = new PageData();
			if (mWorkData.workToUserList != null)
				mPageDate.setList(mWorkData.workToUserList);
			else
				mPageDate.setList(new ArrayList<WorkToUser>());

			ArrayList<String> nameList = new ArrayList<String>();
			if (mWorkData.workToUserList != null)
				for (WorkToUser wu : mWorkData.workToUserList)
					nameList.add(wu.getUserName());
			// The search widget is reset on every load with the names and the same row objects, so
			// search results point at the records that the spinners edit.
			mNLSearchView.initSearchWidget(WorkCheckActivity.this, nameList, mPageDate.getList());
			return mPageDate;
		}

		@Override
		public void setItemView(View view, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// The row comes from the helper's current page, which holds filtered search results
			// after publishResultsAndRefresh.
			final WorkToUser item = (WorkToUser) mListViewHelper.getPageData().getList().get(position);
			if (holder == null) {
				ViewHolder viewHolder = new ViewHolder();
				view.setTag(viewHolder);
				viewHolder.tvStudentName = (TextView) view.findViewById(R.id.tv_work_stuName);
				viewHolder.etState = (EditText) view.findViewById(R.id.et_state);
				viewHolder.etGrade = (EditText) view.findViewById(R.id.et_grade);
				viewHolder.ivParentCheck = (ImageView) view.findViewById(R.id.iv_work_parent_check);
				holder = viewHolder;
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.mWorkToUser = item;
			// The tag lets the spinner callback find this row's holder from the clicked EditText.
			holder.etState.setTag(holder);
			holder.etState.setText(item.getStateText());
			// The listener is replaced on every bind, so a recycled row's click captures its
			// current item and not an earlier one.
			holder.etState.setOnClickListener(new View.OnClickListener() {
				/**
				 * 先隐藏输入法,后显示spinner
				 * */
				@Override
				public void onClick(View v) {
					Tools.hideSoftInput(WorkCheckActivity.this, (EditText) v);
					// The spinner opens with the row's current code already chosen.
					stateSpinner.setInitId("" + item.getState());
					stateSpinner.show((EditText) v);
				}
			});
			holder.etGrade.setTag(holder);
			holder.etGrade.setText(item.getGradeText());
			holder.etGrade.setOnClickListener(new View.OnClickListener() {
				/**
				 * 先隐藏输入法,后显示spinner
				 * */
				@Override
				public void onClick(View v) {
					Tools.hideSoftInput(WorkCheckActivity.this, (EditText) v);
					gradeSpinner.setInitId("" + item.getGrade());
					gradeSpinner.show((EditText) v);
				}
			});

			holder.tvStudentName.setText(item.getUserName());
			if (item.getParentCheck()) {
				holder.ivParentCheck.setImageResource(R.drawable.tick);
			} else {
				holder.ivParentCheck.setImageResource(org.bunny.myqq.R.drawable.abc_ab_bottom_solid_dark_holo);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}

		public final class ViewHolder {
			public TextView tvStudentName;
			public ImageView ivParentCheck;
			public EditText etState;
			public EditText etGrade;
			public WorkToUser mWorkToUser;
		}

		/**
		 * Maps a state code to its position in stateSpinner's item order: 0 gives 0, 2 gives 1, 4
		 * gives 2, 1 gives 3, and any other code gives 0.
		 */
		public int StateConvert(int state) {
			switch (state) {
			case 2:
				return 1;
			case 4:
				return 2;
			case 1:
				return 3;
			default:
				return 0;
			}
		}

	}

	@Override
	public void errorReload() {
		reloadWorkData();
	}

	@Override
	public void publishResultsAndRefresh(ArrayList<?> resultList) {
		// The page list is replaced with the search results in place; the next getPageData call
		// restores the full list.
		mListViewHelper.getPageData().setList(resultList);
		mListViewHelper.refreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNLSearchView.clear();

	}

}
