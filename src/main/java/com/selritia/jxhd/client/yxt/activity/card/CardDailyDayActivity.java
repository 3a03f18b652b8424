/*
 * Detail list of swipe-card records for the CardDaily passed in the extras under "cardDaily". The
 * title is the student name with the day in brackets, or, when there is no student name, a
 * relative day label from CardDailyActivity.parseTime joined to the attendance type name. The
 * inner Listener feeds a ListViewHelper either from records already carried by the CardDaily or
 * from CardService pages.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.service.CardService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.PullToRefreshListView;
import com.selritia.jxhd.ykt.R;

public class CardDailyDayActivity extends BaseActivity{
	private CardService service = new CardService();
	private ListViewHelper lvh;
	
	private CardDaily cardDaily;
							
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.card_daily_day);
	}

	private void initData() {
		cardDaily = (CardDaily) getIntent().getExtras().getSerializable("cardDaily");
		if(cardDaily != null){
			if(!TextUtils.isEmpty(cardDaily.studentName)){
				if(!TextUtils.isEmpty(cardDaily.swingCardDay)){
					mNLTopbar.setTitle(cardDaily.studentName+" ["+cardDaily.swingCardDay+"]");
				}else{
					mNLTopbar.setTitle(cardDaily.studentName);
				}
			}else{
				mNLTopbar.setTitle(CardDailyActivity.parseTime(cardDaily.swingCardDay)+"-"+cardDaily.getattendanceTypeName());
			}
		}

		lvh = new ListViewHelper(this, R.layout.card_daily_day_item, (ListView) findViewById(R.id.listview), new Listener());
		lvh.bindData();
	}
	
	class Listener implements ListViewListener {
		public PageData getPageData(int pageSize, int pageNum) {
			PageData pageData = null;
			try {
				// Records already in the object are served as a single page and pull-to-refresh is
				// turned off on the UI thread, since there is nothing more to fetch.
				if(cardDaily != null && cardDaily.swingCardRecords != null){
					pageData = new PageData();
					pageData.getList().addAll(cardDaily.swingCardRecords);
					Utils.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							((PullToRefreshListView)lvh.getListView()).setRefreshable(false);
						}
					});
				}else{
					// Otherwise the service is paged with the requested size and number; an
					// exception is logged and null is returned as the page.
					pageData = service.getDetailCardData(pageSize,pageNum,cardDaily);
				}
			} catch (Exception e) {
				Tools.printStackTrace(CardDailyDayActivity.this, e);
			}
			return pageData;
		}
		
		@Override
		public void setItemView(View view, int position) {
			ViewHolder holder = (ViewHolder)view.getTag();
			// The holder is created once per recycled row view and kept in its tag to avoid
			// repeated lookups.
			if(holder == null){
				holder = new ViewHolder();
				holder.linear = (LinearLayout) view.findViewById(R.id.linear);
				holder.tvIntoOrLeaveTime = (TextView) view.findViewById(R.id.tv_intoschool_or_leaveschool_time);
				holder.tvIntoOrLeave = (TextView) view.findViewById(R.id.tv_intoschool_or_leaveschool);
				holder.tvAttendOrOver = (TextView) view.findViewById(R.id.tv_attend_or_over);
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}
			// Rows come from the helper's current page data by position.
			CardDaily.Recode recode = (CardDaily.Recode) lvh.getPageData().getList().get(position);
			// A per-student list shows the in/out type in this field; a day-wide list shows the
			// student name instead.
			if(!TextUtils.isEmpty(cardDaily.studentName)){
				holder.tvIntoOrLeave.setText(recode.inOutType);
			}else{
				holder.tvIntoOrLeave.setText(recode.studenName);
			}
			holder.tvIntoOrLeaveTime.setText(recode.swingCardTime);
		}
		
		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
			int paramInt, long paramLong) {
		}
		
		public final class ViewHolder{
			LinearLayout linear;
			TextView tvIntoOrLeaveTime;
			TextView tvIntoOrLeave;
			TextView tvAttendOrOver;
		}

	}
}
