/*
 * Lets the user pick the classes a single video is shared with, then submits the choice; the video
 * is identified by the "VideoID" extra. A ListViewHelper loads rows through Listener.getPageData,
 * which keeps the page in mPageData_Share. Each row's checkbox writes straight into its Video
 * item's share flag. TbSubmit walks that same list, joins the grade numbers of the checked items
 * with commas and sends them together with the video id.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.video.Video;
import com.selritia.jxhd.client.yxt.service.VideoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;

import java.util.Iterator;

import org.bunny.myqq.R;

/** 班级视频分享操作类 **/
public class VideoShareActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener {

	private VideoService service = new VideoService();// 视频服务类
	private long videoId;// 视频ID
	private ListViewHelper mListViewHelper;// 选择视频功能
	private ListView mListView;
	/**
	 * Last fetched share list, which rows and submission both read; checkbox taps change its items
	 * directly. It stays null until a fetch succeeds, and TbSubmit refuses to submit while it is
	 * null.
	 */
	private PageData mPageData_Share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abc_list_menu_item_radio);
		mNLTopbar.setSubmitListener("提交", this);
		// The intent must carry extras, since getExtras() is dereferenced directly; a missing
		// "VideoID" key gives 0.
		videoId = getIntent().getExtras().getLong("VideoID");
		mListView = (ListView) findViewById(com.selritia.jxhd.ykt.R.id.album_move_listview);
		initControl();
	}

	/** 初始化界面控件 **/
	private void initControl() {
		mListViewHelper = new ListViewHelper(this);
		mListViewHelper.setLayoutItemId(R.layout.abc_popup_menu_item_layout);
		mListViewHelper.setListView(mListView);
		mListViewHelper.setListener(new Listener());
		mListViewHelper.bindData();
	}

	/** 分享ListView数据的监听器 **/
	class Listener implements ListViewListener {

		public PageData getPageData(int pageSize, int pageNum) {
			try {
				// The paging arguments are ignored and the whole list for the video is fetched. On
				// an exception the previous value is returned, which is null on the first load.
				mPageData_Share = service.getShareList(videoId);
			} catch (Exception e) {
				Log.e("VideoShareActivity", e.getMessage(), e);
			}
			return mPageData_Share;
		}

		public void setItemView(View view, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// The item is fetched before the holder is set up and kept final so the checkbox
			// listener can capture it.
			final Video item = (Video) mPageData_Share.getList().get(position);
			if (holder == null) {
				holder = new ViewHolder();
				holder.mTextView_Sharename = (TextView) view
						.findViewById(com.selritia.jxhd.ykt.R.id.album_share_move_name);
				holder.mCheckBox_Sharechoose = (CheckBox) view
						.findViewById(com.selritia.jxhd.ykt.R.id.album_share_move_check);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();
			holder.mTextView_Sharename.setText(item.getName());
			// The checkbox is reset from the model on every bind because row views are recycled.
			holder.mCheckBox_Sharechoose.setChecked(item.isShare());
			holder.mCheckBox_Sharechoose
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CompoundButton b = (CompoundButton) v;
							item.setShare(b.isChecked());
						}
					});
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	}

	public final class ViewHolder {
		public TextView mTextView_Sharename;
		public CheckBox mCheckBox_Sharechoose;
	}

	/** 提交视频分享数据 **/
	public void TbSubmit() {
		// Builds the id list; for example, checked items with grade numbers 3 and 5 give "3,5,"
		// and the trim below turns that into "3,5". With nothing checked the string stays empty
		// and is still submitted.
		String classIds = "";
		if (mPageData_Share == null) {
			ApplicationUtils.toastMakeTextLong("操作失败！");
			return;
		}
		for (Iterator iterator = mPageData_Share.getList().iterator(); iterator.hasNext();) {
			Video item = (Video) iterator.next();
			if (item.isShare())
				classIds = new StringBuilder(classIds).append(
						item.getGradeNumb()).append(",").toString();
		}
		// Drops the trailing comma left by the loop; an empty string is left as is.
		if (classIds.length() != 0)
			classIds = classIds.substring(0, classIds.length() - 1);
		// A final copy lets the background runnable capture the joined ids.
		final String classId = classIds;
		Utils.showProgressDialog(this, R.dimen.abc_search_view_preferred_width,
				com.selritia.jxhd.ykt.R.string.submit_data);
		// The service call runs on a background thread. The dialog is dismissed when the call
		// ends, and the activity is closed only when submitShare returns true.
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				try {
					if (service.submitShare(videoId, classId)) {
						ApplicationUtils.toastMakeTextLong("视频分享成功！");
						Utils.dismissProgressDialog();
						VideoShareActivity.this.finish();
					} else {
						Utils.dismissProgressDialog();
						ApplicationUtils.toastMakeTextLong("操作失败！");
					}
				} catch (Exception e) {
					Log.e("VideoShareActivity", e.getMessage(), e);
					Utils.dismissProgressDialog();
					ApplicationUtils.toastMakeTextLong("操作失败！");
				}
			}
		});
		mThread.start();
	}
}
