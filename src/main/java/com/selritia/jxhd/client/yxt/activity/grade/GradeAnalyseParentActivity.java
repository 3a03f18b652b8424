/*
 * Shows a parent's grade analysis for the subject chosen in a subject dropdown: a chart image, an
 * exam report text and a list of grade rows. initData reads the selected subject, fetches a result
 * map from GradeService on a background thread, and posts message 1 carrying the subject name. The
 * handler then fills the views and creates or refreshes a ListViewHelper, whose Listener reads its
 * rows from that same shared data map. Message 3 switches to the no-data view; it is sent when
 * there is no subject or the page data is empty. Changing the subject, the top-bar refresh and the
 * error reload all call initData again.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeStatItem;
import com.selritia.jxhd.client.yxt.datamodel.user.Subject;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.GradeService;
import com.selritia.jxhd.client.yxt.transport.TransportHttp;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLSubjectDropdownDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ImageViewProgress;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.HashMap;

public class GradeAnalyseParentActivity extends BaseActivity  implements NLTopbar.OnSubmitListener, NLTopbar.OnReloadListener
{

	private NLSubjectDropdownDialog mNLTopbarDropdownDialog;
	
	// 成绩分析页
	private LinearLayout llMain;
	private ImageViewProgress ivAnalyse;
	private TextView tvExamReport;
	private LinearLayout llNotData;
	private ImageView ivNotData;
	
	private ListViewHelper lvh;

	private Button btnCoach; //在线辅导按钮
	
	/**
	 * Result map from analyseGradeForParent. It is written on the background thread and read by
	 * the handler and the Listener after message 1, through the keys ImageUrl, ExamReport and
	 * PageData.
	 */
	private HashMap<String, Object> data;
	
	// 服务
	private GradeService service = new GradeService();
	
	/**
	 * 界面渲染
	 */
	private Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				
				// Hides the top-bar progress shown before the fetch started.
				mNLTopbar.setProgressBarVisibility(false);
				
				setShowNoData(false);
				
				// 加载图片
				if (!TextUtils.isEmpty(String.valueOf(data.get("ImageUrl"))))
				{
					AsyncImageLoader.load(ivAnalyse, String.valueOf(data.get("ImageUrl")), getAnalyseImageHeight(),true);
				}
				tvExamReport.setText(String.valueOf(data.get("ExamReport")));
				
				((TextView) findViewById(R.id.tv_spinner)).setText(String.valueOf(msg.obj));
				
				
				// The first result creates the helper and binds the list. Later results, after a
				// subject change or a refresh, reuse it and refresh it, so getPageData reads the
				// new data map.
				if(lvh==null){
					
					ListViewListener listener = new Listener();
					lvh = new ListViewHelper(GradeAnalyseParentActivity.this, R.layout.grade_analyse_parent_item, (ListView) findViewById(R.id.listview), listener);
					lvh.bindData(false);
				}
				else{
					lvh.refreshData(false);
				}
				
				//在线辅导按钮
				btnCoach.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							Subject currentlySubject = mNLTopbarDropdownDialog.getValue();
							
							Bundle mBundle = new Bundle();
							mBundle.putLong("subjectId", currentlySubject.getSubjectId());
							Utils.startActivity(GradeAnalyseParentActivity.this, CoachOnlineActivity.class, mBundle);
						} catch (Exception e) {
							Tools.printStackTrace(GradeAnalyseParentActivity.this, e);
						}
					}
				});
				
				
			}
			else if (msg.what == 3)
			{
				setShowNoData(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		
		initView();
		
		// Must come before initData, which calls getValue on this dialog.
		showSubejctDialog();
		
		initData(false);
		
	}
	
	private void initView(){
		setContentView(R.layout.grade_analyse_parent);
		
		mNLTopbar.setSubmitListener(R.drawable.btn_tb_refresh, this);
		
		//成绩分析页
		tvExamReport = (TextView)findViewById(R.id.tv_exam_report);
		llMain = (LinearLayout)findViewById(R.id.ll_main);
		llNotData = (LinearLayout)findViewById(R.id.ll_nodata);
		ivAnalyse = (ImageViewProgress)findViewById(R.id.iv_analyse);
		ivNotData = (ImageView)findViewById(R.id.iv_nodata);
		btnCoach = (Button)findViewById(R.id.btn_coach);
	}
	
	/**
	 * 查询数据并显示
	 */
	private void initData(boolean isRefresh) {

		final Subject currentlySubject = mNLTopbarDropdownDialog.getValue();
		
		// With no subject selected, only a toast and the no-data view appear; no request is made.
		if(currentlySubject==null){
			ApplicationUtils.toastMakeTextLong("没有科目！");
			
			updateHandler.sendEmptyMessage(3);
			
			return;
		}
		
		// Only TbSubmit and errorReload pass true, which marks the next HTTP request as a
		// pull-to-refresh.
		if(isRefresh){
			//设置刷新
			TransportHttp.setPullToRefresh();
		}
		
		mNLTopbar.setProgressBarVisibility(true);
		
    	Utils.showProgressDialog(this);
    	new Thread(new Runnable(){
    		@Override
    		public void run() {
    			try {

    				data = service.analyseGradeForParent(currentlySubject.getSubjectId());
    				
    				if (data == null) {
    					throw new UnCatchException();
    				}
    				
    				// The subject name travels as msg.obj and is shown in the spinner text once
    				// the data is on screen.
    				Message msg = updateHandler.obtainMessage(1, currentlySubject.getSubjectName());
    				updateHandler.sendMessage(msg);

    			} catch (Exception e) {
    				mNLTopbar.doErrorReload(e);
    			}finally{
    				Utils.dismissProgressDialog();
    			}
    		}
    	}).start();
	}
	
	/**
	 * Forty percent of the screen height in integer arithmetic, multiplying first: a height of
	 * 1281 gives 5124 / 10 = 512.
	 */
	public static int getAnalyseImageHeight(){
		return (ApplicationUtils.getScreenHeight())*4/10 ;
	}
	
	/**
	 * 隐藏/显示无数据图片
	 */
	private void setShowNoData(boolean isShow){
		if(isShow){
			llMain.setVisibility(View.GONE);
			llNotData.setVisibility(View.VISIBLE);
			// The placeholder is set non-clickable, so tapping it does not retry.
			ivNotData.setImageResource(org.bunny.myqq.R.drawable.abc_spinner_ab_holo_light);
			llNotData.setClickable(false);
		}else{
			llMain.setVisibility(View.VISIBLE);
			llNotData.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示科目下拉框
	 */
	public void showSubejctDialog()
	{
		mNLTopbarDropdownDialog = new NLSubjectDropdownDialog(this);
		mNLTopbarDropdownDialog.setOnResultListener(new NLSubjectDropdownDialog.OnResultListener() {
			@Override
			public void doResult() {
				initData(false);
			}
		});
	}
	
	/**
	 * 点击右上角刷新按钮
	 */
	@Override
	public void TbSubmit() {
		initData(true);
	}
	
	/**
	 * 刷新按钮处理
	 */
	@Override
	public void errorReload() {
		// Error retries go through TbSubmit, so they also use refresh mode.
		TbSubmit();
	}
	
	class Listener implements ListViewListener{
		
		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			// pageSize and pageNum are ignored; every call returns the whole PageData already
			// fetched. A null or empty result sends message 3.
			PageData pageData = (PageData)data.get("PageData");
			
			if(pageData==null||pageData.getList().size()<1){
				updateHandler.sendEmptyMessage(3);
			}
			
			return pageData;
		}

		@Override
		public void setItemView(View view,int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if(holder==null){
				holder = new ViewHolder();
				holder.tvSeq = (TextView)view.findViewById(R.id.tv_seq);
				holder.tvScore = (TextView)view.findViewById(R.id.tv_score);
				holder.tvRank = (TextView)view.findViewById(R.id.tv_rank);
				holder.tvTeacherName = (TextView)view.findViewById(R.id.tv_teacher_name);
				holder.tvExamDate = (TextView)view.findViewById(R.id.tv_exam_date);
				view.setTag(holder);
			}
			
			// Rows come from the helper's current page data. tvSeq shows the 1-based position, for
			// example 3 for position 2, while tvRank shows the item's own seq.
			GradeStatItem item = (GradeStatItem)lvh.getPageData().getList().get(position);
			holder.tvSeq.setText(String.valueOf(position+1));
			holder.tvScore.setText(String.valueOf(item.getGrade()));
			holder.tvRank.setText(String.valueOf(item.getSeq()));
			holder.tvTeacherName.setText(item.getStuName());
			holder.tvExamDate.setText(item.getExamDate());
			
			// Odd positions get the dual_line background and even ones white, which stripes the
			// rows.
			if (position%2 != 0 ) {
				view.setBackgroundResource(R.drawable.dual_line);
			} else {
				view.setBackgroundResource(R.drawable.white);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
				int paramInt, long paramLong) {
		}
		
		public final class ViewHolder{
			public TextView tvSeq;
			public TextView tvScore;
			public TextView tvRank;
			public TextView tvTeacherName;
			public TextView tvExamDate;
		}

	}

}
