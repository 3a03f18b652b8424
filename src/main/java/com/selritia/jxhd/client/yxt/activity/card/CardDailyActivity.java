/*
 * Teacher attendance summary for one day: a paged student list driven by CardDailyListener through
 * a ListViewHelper, a bar with absent, late and early-leave counts, a date picker and a name
 * search. Non-teachers are forwarded to CardDailyStudentActivity and this screen closes. statCard
 * loads the counts on a worker thread and reports back through updateHandler; picking a new date
 * refreshes the listener, and search results replace the helper's list.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.service.CardService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLSearchView;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.YMDPickerUtils;
import com.selritia.jxhd.ykt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CardDailyActivity extends BaseActivity implements View.OnClickListener,
		NLSearchView.OnPublishResultsListener {
	/**
	 * Counts from CardService.statCard, read as absent, late and early-leave at indices 0, 1 and
	 * 2.
	 */
	private int[] cardStat;
	private CardService service = new CardService();
	private Dialog mDialog;
	/**当前选择的日期*/
	private TextView tvDate;

	private String date;
		
	
	private ListViewHelper mListViewHelper;
	private TextView  absent,lateInSchool,earlyOutSchool;
	private LinearLayout llBar,llLoading;
	private CardDailyListener mCardDailyListener;
	private ArrayList<String> nameList;
	private NLSearchView mNLSearchView;
	/**
	 * Runs on the main thread that created the activity: 3 hides the bar and shows loading, 1
	 * shows the bar with the counts, 2 hides loading after a failed fetch.
	 */
	private Handler updateHandler=new Handler(){
		public void handleMessage(Message msg){	
			if(msg.what==1){
				Tools.setVisible(llBar);
				Tools.setGone(llLoading);
				absent.setText(""+cardStat[0]);
				lateInSchool.setText(""+cardStat[1]);
				earlyOutSchool.setText(""+cardStat[2]);
			}else if(msg.what==2){
				llLoading.setVisibility(View.GONE);
			}else if(msg.what==3){
				llBar.setVisibility(View.GONE);
				llLoading.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
		initData();
	}
	private void initView() {
		setContentView(R.layout.card_teacher_attendance_record);
	}
	private void initWidget() {		
		llBar=(LinearLayout) findViewById(R.id.ll_tar);
		llLoading=(LinearLayout) findViewById(R.id.ll_loading);
		absent=(TextView) findViewById(R.id.tv_absent);
		lateInSchool=(TextView) findViewById(R.id.tv_lateInSchool);
		earlyOutSchool=(TextView) findViewById(R.id.tv_earlyOutSchool);
		mNLSearchView = (NLSearchView) findViewById(R.id.search);
		
		tvDate = (TextView) findViewById(R.id.tv_spinner);
		tvDate.setPadding(0, 0, Tools.dip2px(24), 0);
		
		findViewById(R.id.tv_pathName).setVisibility(View.GONE);
		View rlPathName = findViewById(R.id.rl_spinner);
		rlPathName.setVisibility(View.VISIBLE);
		rlPathName.setOnClickListener(this);
	}
	
	private void initData() {
		if(UserInfoService.isTeacher()){
			date = Tools.getServerDate();
			tvDate.setText(date);
	
			mCardDailyListener = new CardDailyListener(this,date);
			mListViewHelper = new ListViewHelper(this, R.layout.attendance_record_item, (ListView) findViewById(R.id.listview),
				mCardDailyListener);
			// The listener gets the helper after construction because the helper itself is built
			// with the listener.
			mCardDailyListener.mListViewHelper = mListViewHelper;
			mListViewHelper.setDivider(false);
			mListViewHelper.bindData();
		}else{
			Utils.startActivity(this,CardDailyStudentActivity.class,getIntent().getExtras());
			finish();
		}
		
	}
	
	/**
	 * 获取教师考勤统计信息
	 */
	public void statCard() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Loading is shown before the call; any exception sends 2 instead of 1, so the
					// bar stays hidden rather than showing old counts.
					updateHandler.sendEmptyMessage(3);
					// The current date is both start and end, so the counts cover that single day.
					cardStat = service.statCard(date, date);
					updateHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					Tools.printStackTrace(CardDailyActivity.this, e);
					updateHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}
	/**打开CardDailyDayActivity页*/
	public void openCardDailyDayActivity(int attendanceType){
		// Passes only the day and the attendance type; the detail page picks its title and data
		// source from which CardDaily fields are set.
		CardDaily mCardDaily = new CardDaily();
		mCardDaily.swingCardDay = date;
		mCardDaily.attendanceType = attendanceType;
		Bundle bundle = new Bundle();
		bundle.putSerializable("cardDaily", mCardDaily);
		Utils.startActivity(this, CardDailyDayActivity.class, bundle);
	}


	public void initSearchView(PageData pageData) {
		// Rebuilds only when the item count or the chosen date changes. A different list of the
		// same size for the same date keeps the old names.
		if(nameList != null && nameList.size() == pageData.getList().size())return;
		nameList = new ArrayList<String>();
		ArrayList<CardDaily> list = pageData.getList();
		for (CardDaily item : list) {
			nameList.add(item.studentName);
		}
		mNLSearchView.initSearchWidget(this, nameList, pageData.getList());
	}

	@Override
	public void onClick(View v) {
		// Each summary row opens the detail page with its own type code; the date row opens the
		// picker.
		if(v.getId() == R.id.ll_absent){
			openCardDailyDayActivity(7);
		}else if(v.getId() == R.id.ll_late){
			openCardDailyDayActivity(3);
		}else if(v.getId() == R.id.ll_earlyout){
			openCardDailyDayActivity(4);
		}else if(v.getId() == R.id.rl_spinner){
			showChoiceDateDialog();
		}
	}
	
	/**显示选择时间的对话框*/
	public void showChoiceDateDialog(){
		// The dialog and picker are built once and reused on later taps.
		if(mDialog == null){
			final YMDPickerUtils mYMDPickerUtils = new YMDPickerUtils(this, date);
			
			mDialog = Tools.getDialog(this, R.layout.pop_confirem_date, 
				new Runnable(){
					@Override
					public void run() {
						String newDate = mYMDPickerUtils.dateChange().trim();
						// Only a real change reloads; clearing nameList forces the search names to
						// be rebuilt for the new day even if the count matches.
						if(!date.equals(newDate)){
							date = newDate;
							tvDate.setText(date);
							nameList = null;
							mCardDailyListener.refresh(newDate);
						}
					}
					
				} ,null);
			((LinearLayout)mDialog.findViewById(R.id.ll_content)).addView(mYMDPickerUtils.crateDateTimePicker());
			((TextView)mDialog.findViewById(R.id.tv_title)).setText("请选择日期");
		}
		mDialog.show();
	}
	
	/**
	 * Turns a yy-MM-dd string into 今天, 昨天 or 前天 when it is 0, 1 or 2 days back within the current
	 * month, otherwise into month and day such as 3月5日. Only month and day-of-month are compared,
	 * e.g. the 12th against today's 14th in the same month gives 2. Returns an empty string if
	 * parsing fails.
	 */
	public static String parseTime(String dateTime) {
		String time = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
		SimpleDateFormat sdfMM=new SimpleDateFormat("MM");
		SimpleDateFormat sdfdd=new SimpleDateFormat("dd");
		Date nowDate;
		Date date;
		try {
			nowDate=new Date();
			String nowMonth=sdfMM.format(nowDate);
			String nowDay = sdfdd.format(nowDate);
			date = sdf.parse(dateTime);
			String month=sdfMM.format(date);
			String day = sdfdd.format(date);
			int  dateDay=Integer.parseInt(nowDay)-Integer.parseInt(day);
			int dateMonth=Integer.parseInt(nowMonth)-Integer.parseInt(month);
			if(dateMonth==0){
				if(dateDay==0){
					time="今天";
				}else if (dateDay==1){
					time="昨天";
				}else if (dateDay==2){
					time="前天";
				}else{
					time=Integer.parseInt(month)+"月"+Integer.parseInt(day)+"日";
				}
			}else{
				time=Integer.parseInt(month)+"月"+Integer.parseInt(day)+"日";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	@Override
	public void publishResultsAndRefresh(ArrayList<?> resultList) {
		// Search results replace the list held by the helper's page data, then the list is
		// redrawn.
		mListViewHelper.getPageData().setList(resultList);
		mListViewHelper.refreshList();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNLSearchView.clear();
	}
}
