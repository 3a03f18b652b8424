/*
 * Lists RTSP video devices from VideoService.getRtspVideoList in a ListViewHelper and gives the
 * same devices to an NLSearchView for filtering. Each load that returns at least one device
 * rebuilds the search widget with display names and the devices. The widget hands its filtered
 * list to publishResultsAndRefresh, which swaps it into the helper's PageData. Tapping a row
 * fetches a PlayInfo on a worker thread, tries once more when the first call returns null, and
 * starts the player on the UI thread only when access is allowed.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.video.Device;
import com.selritia.jxhd.client.yxt.datamodel.video.PlayInfo;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.VideoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLSearchView;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.Iterator;

public class RtspVideoActivity extends BaseActivity implements NLSearchView.OnPublishResultsListener{
	private VideoService service = new VideoService();
	
	private NLSearchView mNLSearchView;
	private ListViewHelper mListViewHelper;
	
	/**
	 * Display names in device order, so index i of this list matches index i of the device list
	 * given to the search widget.
	 */
	private ArrayList<String> nameList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		initListView();
	}
	
	private void initView() {
		setContentView(R.layout.sc_hm_video_list);
		mNLSearchView = (NLSearchView) findViewById(R.id.search);
	}

	private void initListView() {
		Listener listener = new Listener();
		mListViewHelper = new ListViewHelper(this, R.layout.sc_hm_list_item,
				(ListView) findViewById(R.id.listview), listener);
		mListViewHelper.bindData();
	}
	

	
	public void initSearchView(PageData pageData) {
		// The search widget is rebuilt on every load so that it holds the current names and devices.
		if(pageData != null){
			nameList = new ArrayList<String>();
		
			for (Iterator<Device> iterator = ((ArrayList<Device>) pageData.getList()).iterator(); iterator.hasNext();) {
				Device device = iterator.next();
					// A school name is preferred; for example, an empty schoolName with device
					// name "Gate" gives "Gate".
					nameList.add(TextUtils.isEmpty(device.schoolName)?device.getDeviceName():device.schoolName);
			}
			
			mNLSearchView.initSearchWidget(this, nameList, pageData.getList());
		}
	}
	
	
	@Override
	public void publishResultsAndRefresh(final ArrayList<?> resultList) {
		// Replaces the list inside the current PageData, so positions in setItemView and
		// onItemClick refer to the filtered list until the next load.
		mListViewHelper.getPageData().setList(resultList);
		mListViewHelper.refreshList();
		
	}

	// === 内部类 ===
	class Listener implements ListViewListener {
		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			PageData pageData = service.getRtspVideoList();
			// A null or empty result leaves the search widget as it was.
			if(pageData != null && pageData.getList().size() > 0){
				initSearchView(pageData);
			}
			return pageData;
		}

		@Override
		public void setItemView(View view, int position) {
			ViewHolder holder;
			Object tag = view.getTag();
			if (tag == null) {
				holder = new ViewHolder();
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvSummary = (TextView) view
						.findViewById(R.id.tv_summary);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final Device item = (Device) mListViewHelper.getPageData().getList().get(position);

			// Without a school name, the row shows only the device name; otherwise the school is
			// the title and the device name is the summary.
			if(TextUtils.isEmpty(item.schoolName)){
				holder.tvSummary.setVisibility(View.GONE);
				holder.tvName.setText(item.getDeviceName());
				
			}else{
				holder.tvSummary.setVisibility(View.VISIBLE);
				holder.tvSummary.setText(item.getDeviceName());
				holder.tvName.setText(item.schoolName);
			}
		}

		
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Device item = null;

			item = (Device) mListViewHelper.getPageData().getList().get(position);
			
			final Device mDevice = item;
			// The network call runs off the UI thread; the progress dialog is shown and dismissed
			// from this worker thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// 取播放地址
						Utils.showProgressDialog(RtspVideoActivity.this, "请稍候", "获取播放地址...");
						PlayInfo mPlayInfo = service
								.getUrlByDeviceId(mDevice.deviceId);

						// A null reply triggers exactly one more attempt.
						if (mPlayInfo == null) {
							mPlayInfo = service
									.getUrlByDeviceId(mDevice.deviceId);
						}
						if (mPlayInfo == null) {
							// Thrown so that the catch below shows the failure toast.
							throw new UnCatchException();
						}
						
						// Returns before the player starts; the finally block still closes the
						// dialog.
						if(!mPlayInfo.isAllowAccess){
							ApplicationUtils.toastMakeTextLong("抱歉,视频不在开放时间段内,无法观看");
							return;
						}

						final PlayInfo mPlayInfoTemp = mPlayInfo;
						// The player is started on the UI thread.
						Utils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ItemClickListener.startPlayer(RtspVideoActivity.this,
										mPlayInfoTemp, mDevice.deviceName);
							}
						});

					} catch (Exception e) {
						// Covers every failure, including a null PlayInfo after both attempts.
						ApplicationUtils.toastMakeTextLong("获取播放地址失败");
					} finally {
						Utils.dismissProgressDialog();
					}
				}
			}).start();

		}

		public final class ViewHolder {
			public TextView tvName;
			public TextView tvSummary;
		}
	}
}
