/*
 * Lists homework progress for a teacher through one ListViewHelper whose sticky listener groups
 * rows under headers keyed by each work's start day. Filter values are read from the launching
 * intent's extras on every page request. Each row shows finished, doing and not-begun counts; its
 * right part opens grading and its content part opens the per-student list, both passing the
 * WorkData as "homework". The top-bar popup offers search and publish, and only a successful
 * return from publish reloads the list.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import com.selritia.jxhd.ykt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 教师作业进度表，按开始日期分组显示
 *
 */    
public class WorkProgressTeacherActivity extends BaseActivity implements OnClickListener{

	private ListViewHelper lvhTaskCheck;
	private WorkService service = new WorkService();
	/**
	 * Extra key that tells the search and publish screens they were opened from here.
	 */
	public static final String FORM_PROGRESS = "formProgress";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();    
        initWorkList();
        
    }
    
    private void initView(){
    	this.setContentView(R.layout.work_list);
 
    	mNLTopbar.setTitle("作业进度表");
    	
    	mNLTopbar.showMoreBtn(R.layout.work_add_pop,null);
    }
    
    private void initWorkList() { 
    	Listener listener = new Listener(); 
    	
    	lvhTaskCheck = new ListViewHelper(this, R.layout.work_progress_teacher_sticky_list_item, (ListView)findViewById(R.id.listview), listener);
    	lvhTaskCheck.bindData();
    }
    
    class Listener implements StickyListViewListener{
    	private LayoutInflater inflater = getLayoutInflater();
    	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			// When extras exist, "subjectId" must be a numeric string: Long.valueOf throws on null
			// or other text, and nothing here catches it.
			Bundle bundle = getIntent().getExtras();
			WorkData condition = new WorkData();
			if (bundle != null) 
	    	{
				condition.setSubjectId(Long.valueOf(bundle.getString("subjectId"))); 
	    		condition.setStartTime(bundle.getString("timeFrom"));
	    		condition.setEndTime(bundle.getString("timeTo"));
	    		condition.setWorkName(bundle.getString("tskName"));
	    		condition.setWorkType(bundle.getString("type"));
	    		condition.setWorkState(bundle.getString("state"));
	    	}
	    	PageData pageData = service.getWorkProgressListForTeacher(pageSize, pageNum, condition);
	    	
			return pageData;
		}
		
	
		public void setItemView(View view, int position){
			ViewHolder holder;
			// A row without a tag is new, so its child views are looked up once and stored.
			holder = ( ViewHolder )view.getTag();
			if( holder == null ){
				holder = new ViewHolder(); 
				holder.llContent = (LinearLayout)view.findViewById(R.id.ll_content);
				holder.tvWorkName = ( TextView )view.findViewById( R.id.tv_work_item_content );
				holder.tvFinish = ( TextView )view.findViewById( R.id.tv_finish  );
				holder.tvDoing =( TextView )view.findViewById( R.id.tv_doing );
				holder.tvNoging = ( TextView )view.findViewById( R.id.tv_nobegin );
				holder.image = ( ImageView )view.findViewById( R.id.iv_work );
				holder.llRight = (LinearLayout)view.findViewById(R.id.ll_right);
				holder.divide = view.findViewById(R.id.divider);
				view.setTag( holder );
			}
					
			// item is final and the click listeners are replaced on every bind, so a reused row
			// always opens the work it shows now.
			final WorkData item = (WorkData)lvhTaskCheck.getPageData().getList().get(position);
			holder.tvWorkName.setText( item.getSubjectName() );
			holder.image.setImageResource(item.getSubIcon());
			holder.tvFinish.setText(item.finish + "");
			holder.tvDoing.setText(item.doging + "");
			holder.tvNoging.setText(item.nobegin + "");
			// Only the last record shows the divider; with a record count of 10 that is position
			// 9.
			if(position >= lvhTaskCheck.getPageData().getRecordCount() - 1){
				holder.divide.setVisibility(View.VISIBLE);
			}else{
				holder.divide.setVisibility(View.GONE);
			}
			
			holder.llRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("homework", item);
					// Request code 1 is ignored by onActivityResult, so returning from grading
					// leaves the list as it is.
					Utils.startActivityForResult(WorkProgressTeacherActivity.this, HomeWorkGradeActivity.class, bundle, 1);
				}
			});
			
			holder.llContent.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("homework", item);
					Utils.startActivity(WorkProgressTeacherActivity.this, WorkProgressStudentListActivity.class, bundle);
				}
			});
		}
		
		 public final class ViewHolder{
	    		public LinearLayout llContent;
	    		public TextView tvWorkName;
	    		public TextView tvFinish;
	    		public TextView tvDoing;
	    		public TextView tvNoging;
	    		public ImageView image;
	    		public View divide;
	    		public LinearLayout llRight;
	    }

	@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		}
		
		/**
		 * Turns a "yyyy-MM-dd" start time into local-midnight milliseconds, so works starting on
		 * the same day share one header id; text after the date is ignored by parse, and
		 * unparsable values all map to -1, one shared group.
		 */
		private long getDayTime(String day){
	        long timeStar = 0 ;
	        try{
	            Date date = sdf.parse ( day );
	            Calendar cal = Calendar.getInstance ();
	            cal.setTime( date );
	            timeStar = cal.getTimeInMillis();
	        }catch( Exception e ){
	            Tools.printStackTrace(WorkProgressTeacherActivity.this, e);
	            timeStar = -1L;
	        }
	        return timeStar;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			// The header's TextView is kept as the reused view's tag so it is looked up only once.
			if( convertView == null ){
				convertView = inflater.inflate( R.layout.work_teacher_sticky_list_item_header, parent, false );
				TextView tvAddTime = ( TextView )convertView.findViewById( R.id.tv_addTime );
				convertView.setTag( tvAddTime );
			}
			final WorkData item = (WorkData)lvhTaskCheck.getPageData().getList().get(position);
			TextView tvAddTime = ( TextView )convertView.getTag();
			tvAddTime.setText( Tools.formatDateToMD( item.getStartTime() ));
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			final WorkData item = (WorkData)lvhTaskCheck.getPageData().getList().get(position);
			return getDayTime(item.getStartTime());
		}
    }
    

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // Only a return from the publish screen (request 2) with RESULT_OK reloads the list.
        // Returns from the grade screen (request 1) do not.
        if(2==requestCode
            &&resultCode==RESULT_OK){
        	// A reload failure is only logged, leaving the old rows on screen.
        	try 
			{
				lvhTaskCheck.refreshData(true);
			}
			catch (Exception exception) 
			{
				Tools.printStackTrace(this, exception);
			}
        }
	};

	
	@Override
	public void onClick(View v)
	{
		// Search is started without a result, while publish uses request code 2 so a successful
		// return triggers the reload in onActivityResult.
		Bundle bundle = new Bundle();
		if(v.getId() == R.id.rl_searchWork){
			bundle.putBoolean(FORM_PROGRESS, true);
			Utils.startActivity(WorkProgressTeacherActivity.this, WorkSearchActivity.class, bundle);
		}else if(v.getId() == R.id.rl_addWork){
			bundle.putBoolean(FORM_PROGRESS, true);
			Utils.startActivityForResult(WorkProgressTeacherActivity.this,
					HomeworkPublishActivity.class, bundle,
					2);
		}
	}
	
}
