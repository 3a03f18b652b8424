/*
 * Shows one student's card-swipe records for a single day, each with a photo and a play button,
 * and lets the user switch to another day. The CardDaily passed in the "cardDaily" intent extra is
 * the shared state. onCreate reads it first, and then the list and the date header both read from
 * it. Picking a new date rewrites its swingCardDay and asks the list helper to refresh; the list
 * listener queries the service with that same object, so the reload fetches the new day. Tapping a
 * photo opens it full screen, and tapping play looks up a play address on a background thread and
 * then starts the player.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.album.TouchImageActivity;
import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.datamodel.video.PlayInfo;
import com.selritia.jxhd.client.yxt.service.CardService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.YMDPickerUtils;
import com.selritia.jxhd.ykt.R;

import java.util.List;

public class CardImageAndVideoStudentActivity extends BaseActivity
{
	private TextView tvName;
	private ImageView ivFace;
	private Dialog mDialog;
	private TextView tvDate;
	
	/**
	 * Read in initStudentFace and changed in place by the date dialog. getPageData passes this
	 * same object to the service, so its swingCardDay decides which day is loaded.
	 */
	private CardDaily mCardDaily;	
	private ListViewHelper mListViewHelper ;
	private CardService service=new CardService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_student_image_video);
		// initStudentFace sets mCardDaily, so it has to run before the list and the date header,
		// which both read it.
		initStudentFace();
		initListView();
		initHeadDate();
		
	}
	
	private void initStudentFace()
	{
		mCardDaily = (CardDaily)getIntent().getSerializableExtra("cardDaily");
	        
		tvName = (TextView)findViewById(R.id.tv_stu_name);
		ivFace = (ImageView)findViewById(R.id.iv_face);
		
		tvName.setText(mCardDaily.studentName);
		AsyncImageLoader.loadDrawableSuitableImage(ivFace, mCardDaily.userFace);
	}
	
	private void initListView()
	{
		Listener listener = new Listener();
		mListViewHelper = new ListViewHelper(this, R.layout.card_image_video_item,(ListView)findViewById(R.id.listview), listener);
		mListViewHelper.bindData();
	}
	
	private void initHeadDate()
	{
		tvDate=(TextView)findViewById(R.id.tv_spinner);
		tvDate.setText(mCardDaily.swingCardDay);
		tvDate.setPadding(0, 0, Tools.dip2px(24), 0);
		findViewById(R.id.tv_pathName).setVisibility(View.GONE);
		View  rlSpinner=findViewById(R.id.rl_spinner);
		rlSpinner.setVisibility(View.VISIBLE);
		rlSpinner.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showChoiceDateDialog();
			}
		});
	}
	
	/**
	 * 选择日期
	 */
	public void showChoiceDateDialog() {
		// The dialog and its picker are built on the first open and kept in mDialog. Later opens
		// show the same dialog and picker instance rather than making a new one.
		if (mDialog == null) {
			final YMDPickerUtils mYMDPickerUtils= new YMDPickerUtils(this,mCardDaily.swingCardDay);
			mDialog = Tools.getDialog(this, R.layout.pop_confirem_date,new Runnable(){

				@Override
				public void run() {
					// Only a changed date triggers a reload; choosing the day already shown leaves
					// the list untouched. After the reload request, getPageData sends the updated
					// swingCardDay.
					String newDate = mYMDPickerUtils.dateChange().trim();
					if(!mCardDaily.swingCardDay.equals(newDate)) {
						mCardDaily.swingCardDay = newDate;
						tvDate.setText(mCardDaily.swingCardDay);
						mListViewHelper.refreshData();
					}
			}
			}, null);
			LinearLayout layout = (LinearLayout) mDialog.findViewById(R.id.ll_content);
			layout.addView(mYMDPickerUtils.crateDateTimePicker());
			TextView title = (TextView) mDialog.findViewById(R.id.tv_title);
			title.setText("请选择日期");
		}
		mDialog.show();
	}

	private class Listener implements ListViewListener
	{
		/**
		 * Shared by every row: a placeholder image and a 72 by 60 dp target size, converted to
		 * pixels once in the constructor.
		 */
		private AsyncImageLoader.LoaderImageOptions options;
		public Listener()
		{
			options=new AsyncImageLoader.LoaderImageOptions();
			options.defaultPhoto=org.bunny.myqq.R.drawable.abc_ab_stacked_solid_light_holo;
			options.width=Tools.dip2px(72);
			options.height=Tools.dip2px(60);
		}
		@Override
		public PageData getPageData(int pageSize,int pageNum)
		{
			// pageSize and pageNum are ignored, and the whole day's records come back in one
			// PageData built from mCardDaily.
			return service.getDetailCardImageAndVideo(mCardDaily);
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {}
		@Override
		public void setItemView(View view, int position)
		{
			// The row's views are found once per item view and kept in its tag, so a reused row
			// skips findViewById.
			HolderView holder = null;
			Object obj = view.getTag();
			if (obj == null)
			{
				holder=new HolderView();
				holder.tvTypeName=(TextView)view.findViewById(R.id.tv_type);
				holder.tvTime=(TextView)view.findViewById(R.id.tv_time);
				holder.ivImage=(ImageView)view.findViewById(R.id.im_image);
				holder.ivVideo=(ImageView)view.findViewById(R.id.im_video);
				holder.ivPlayer=(ImageView)view.findViewById(R.id.im_player);
				view.setTag(holder);
			}
			else
			{
				holder = (HolderView) view.getTag();
			}
			@SuppressWarnings("unchecked")
			final CardDaily.Recode item=((List<CardDaily.Recode>)mListViewHelper.getPageData().getList()).get(position);
			holder.tvTypeName.setText(item.inOutType);
			holder.tvTime.setText(item.swingCardTime);
			// Both image views are loaded from the record's imageUrl with the shared options.
			AsyncImageLoader.load(holder.ivImage, item.imageUrl,options);
			AsyncImageLoader.load(holder.ivVideo, item.imageUrl,options);
			// Click listeners are set again on every bind, because a reused row must act on the
			// record it now shows, which is captured as item.
			holder.ivImage .setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("imageUrl", item.imageUrl);
					Utils.startActivity(CardImageAndVideoStudentActivity.this, TouchImageActivity.class, bundle);
				}
			});
			holder.ivPlayer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The play-address lookup is a service call, so it runs on a new thread. The
					// player is started through Utils.runOnUiThread once the PlayInfo has come
					// back.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Utils.showProgressDialog(CardImageAndVideoStudentActivity.this, "请稍候", "获取播放地址...");
								final PlayInfo mPlayInfo=service.getUrlByMessageId(item.id);
								// A playerType of 2 is changed to 1 before the player starts;
								// other values pass through as returned.
								if(mPlayInfo.playerType==2)
								{
									mPlayInfo.playerType=1;
								}
								
								Utils.runOnUiThread(new Runnable(){
									@Override
									public void run(){
										ItemClickListener.startPlayer(CardImageAndVideoStudentActivity.this, mPlayInfo,item.studenName);
									}
								});
							}
							catch(Exception ex)
							{
								// Any exception from the lookup ends in this toast, and the
								// finally block below dismisses the progress dialog on success and
								// failure alike.
								ApplicationUtils.toastMakeTextLong("获取播放地址失败.");
							}
							finally{
								Utils.dismissProgressDialog();
							}
						}
					}).start();
				}
			});
			
		}
		
		private class HolderView
		{
			TextView tvTypeName;
			TextView tvTime;
			ImageView ivImage;
			ImageView ivVideo;
			ImageView ivPlayer;
		}

	}
}
