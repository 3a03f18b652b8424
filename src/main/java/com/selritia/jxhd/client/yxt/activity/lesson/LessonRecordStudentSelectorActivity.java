package com.selritia.jxhd.client.yxt.activity.lesson;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonRecord;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.GridViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLSearchView;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Teacher screen: pick students for a lesson time, then record praise, encouragement or criticism
 * for all of them at once.
 */
public class LessonRecordStudentSelectorActivity extends BaseActivity
		implements NLSearchView.OnPublishResultsListener,  //search view
		NLTopbar.OnReloadListener, NLTopbar.OnSubmitListener {  //top bar
	
	private GridViewHelper mGridViewHelper;     
	private GridView gridview; 
	private NLSearchView mNLSearchView; 			//搜索控件
    private ArrayList<String> nameList;				//关键字数据集合
    
    /**
     * Lookups use Member's equals/hashCode. The selection survives search filtering because it is
     * kept apart from the shown list.
     */
    public  HashSet<Member> selectedStudent = new HashSet<Member>(); //选择学生类表
    
    private LessonTime 		    mLessonTime;   //记录可以记录的相关信息
    private NLChoiceDialog      typeDialog;

	private LessonService service = new LessonService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initGridview();
	}

	private void initView() {
		setContentView(R.layout.lesson_record_student_selector_grid);
		mNLTopbar.setSubmitListener("评价", this);
		//得到 记录信息
		mLessonTime = (LessonTime) getIntent().getSerializableExtra("lessonTime");
		mNLSearchView = (NLSearchView) findViewById(R.id.search);
		gridview = (GridView)findViewById(R.id.gridview);
	}

	/**
	 * 初始化 学生 数据列表
	 */
	private void initGridview() {
		Listener listener = new Listener();
		mGridViewHelper = new GridViewHelper(this,R.layout.lesson_student_select_list_item,gridview, listener);
		mGridViewHelper.setRefreshGridView(true, false);
		mGridViewHelper.bindData();
	}
	
    public void showSelectedNumber(){
    	mNLTopbar.showSelectedNumber(selectedStudent.size());
    }
	
	// 初始搜索控件
	@SuppressWarnings("unchecked")
	public void initSearchView(final ArrayList<Member> platformList) {
		// An empty list leaves the search widget uninitialised.
		if (platformList.size() == 0) {
			return;
		}
		// The name index is rebuilt only when the student count changes.
		if(nameList == null || nameList.size() != platformList.size()){
			nameList = new ArrayList<String>();
			
			for(Member item : platformList) {
				nameList.add(item.getUsername());
			}
			mNLSearchView.initSearchWidget(this,nameList,platformList);
		}
	}
	
	// 每次搜索后刷新list
	public void publishResultsAndRefresh(ArrayList<?> resultList) {
		// Replaces the shown list with the search results. Positions in onItemClick and
		// setItemView then index this filtered list.
		this.mGridViewHelper.getPageData().setList(resultList);
		this.mGridViewHelper.refreshGrid();
	}
	
	public void TbSubmit(){
		if(selectedStudent.isEmpty()){
			ApplicationUtils.toastMakeText("请选择学生");
		}else{
			// Built once; the three ids 1, 3 and 2 become recordType in submit().
			if(typeDialog == null){
				typeDialog = new NLChoiceDialog(this, null, 10);
				typeDialog.addItem("表扬", 1);
				typeDialog.addItem("鼓励", 3);
				typeDialog.addItem("批评", 2);
				typeDialog.setOnResultListener(new NLChoiceDialog.OnResultListener() {
					public void doResult() {
						submit();
					}
				});
			}
			typeDialog.show();
		}
	}
	
	private void submit(){
		Utils.showSubmitProgressDialog(this);
		// The network call runs off the UI thread. The progress dialog is dismissed in finally,
		// whether the call succeeds or fails.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					StringBuffer ids = new StringBuffer();
					for(Member item : selectedStudent){
						ids.append(item.getId()).append(",");
					}
					LessonRecord mLessonRecord = new LessonRecord();
					mLessonRecord.type = 102;
					// Drops the trailing comma: ids 5 and 9 give "5,9," and then "5,9". TbSubmit
					// ensures at least one id, so the length is never zero here. HashSet order is
					// unspecified.
					mLessonRecord.studentIds = ids.substring(0, ids.length()-1);
					mLessonRecord.classId = mLessonTime.getClassId();
					mLessonRecord.lessonTimeID = mLessonTime.getId();
					mLessonRecord.recodeTime = Tools.getServerTime("yyyy-MM-dd HH:mm:ss",true);
					mLessonRecord.lessonTime = mLessonTime.getStartTime();
					// The id of the chosen dialog item: 1, 3 or 2.
					mLessonRecord.recordType = Integer.valueOf(typeDialog.getId());
					if(service.addLessonRecord(mLessonRecord)){
						Utils.showSubmitSuccessToast();
						setResult(RESULT_OK);
						finish();
					}else{
						ApplicationUtils.toastMakeTextLong("操作失败 !");
					}
				}catch(Exception e){
					Tools.printStackTrace(LessonRecordStudentSelectorActivity.this, e);
					ApplicationUtils.toastMakeTextLong("操作失败 !");
				}finally{
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}
	

	public void errorReload() {
		mGridViewHelper.refresh();
	}
	
	@Override
	protected void onDestroy() {
		// The search view is cleared before the base class tears down the activity.
		mNLSearchView.clear();
		super.onDestroy();
	}
	
	protected class Listener implements GridViewListener {
		
		public PageData getPageData(int pageSize, int pageNum) {
			// The whole student list for the lesson time is loaded. pageSize and pageNum are not
			// used.
			final PageData mPagedata = service.getStudentList(mLessonTime);
			if(mPagedata != null && mPagedata.getList() != null){
				// The search widget is set up on the UI thread. A null page or list shows the top
				// bar's error reload instead.
				Utils.runOnUiThread(new Runnable() {
					public void run() {
						initSearchView(mPagedata.getList());
					}
				});
			}else{
				mNLTopbar.doErrorReload();
			}
			return mPagedata;
		}
		
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			Member mMember = (Member) mGridViewHelper.getPageData().getList().get(position);
			if(selectedStudent.contains(mMember)){
				selectedStudent.remove(mMember);
			}else{
				selectedStudent.add(mMember);
			}
			showSelectedNumber();
			mGridViewHelper.refreshGrid();
		}
		
		public void setItemView(View view, final int position) {
			ViewHolder holder;
			if (view.getTag() == null) {
				holder = new ViewHolder();
				holder.ivFace = (ImageView) view.findViewById(R.id.iv_face);
				holder.ivFrame = (ImageView) view.findViewById(R.id.iv_frame);
				holder.ivSelected = (ImageView) view.findViewById(R.id.iv_selected);
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvState = (TextView) view.findViewById(R.id.tv_state);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Member mMember = (Member) mGridViewHelper.getPageData().getList().get(position);
			holder.tvName.setText(mMember.getUsername());
			AsyncImageLoader.loadDrawable(holder.ivFace, mMember.getImgUrl(), false);
			// Frame and tick are shown or hidden on every bind, so recycled cells never keep
			// another student's selection.
			if(selectedStudent.contains(mMember)){
				holder.ivFrame.setVisibility(View.VISIBLE);
				holder.ivSelected.setVisibility(View.VISIBLE);
			}else{
				holder.ivFrame.setVisibility(View.GONE);
				holder.ivSelected.setVisibility(View.GONE);
			}
			if(TextUtils.isEmpty(mMember.getPerformanceName())){
				holder.tvState.setVisibility(View.GONE);
			}else{
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText(mMember.getPerformanceName());
			}
		}
		
		public final class ViewHolder {
			public ImageView ivFace;
			public ImageView ivFrame;
			public TextView tvName;
			public TextView tvState;
			public ImageView ivSelected;
		}
	}
}
