package com.selritia.jxhd.client.yxt.activity.lesson;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.member.MemberDetailActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonRecord;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLCircleImageView;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.DatePickerUtils;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import com.selritia.jxhd.ykt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 幼儿园 课程 评价  家长端查看界面
 */
@SuppressWarnings("deprecation")
public class LessonRecordParentActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener {

	/**
	 * Per-child list of praise and criticism records, grouped under sticky headers by day.
	 */
	private ListViewHelper performanceLvh;// 表扬批评列表
	private LessonTime mLessonTime;
	private Dialog mDialog;
	private EditText etSearchStartTime;// 开始时间
	private EditText etSearchEndTime;// 结束时间
	private long childrenId;// 当前孩子id
	private long classId;// 当前班级id
	private LessonService service = new LessonService();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initPerformance();
	}

	private void initView() {
		setContentView(R.layout.lesson_record_main_parent);
		mLessonTime = new LessonTime();
		mNLTopbar.setSubmitListener(R.drawable.btn_tb_date, this);
		// Extras win over the current-user defaults, so another child or class can be shown when
		// the caller passes one.
		childrenId = getIntent().getLongExtra("childrenId",
				UserInfoService.CurrentChildrenId);
		classId = getIntent().getLongExtra("classId",
				UserInfoService.CurrentClassId);
	}

	@SuppressWarnings("static-access")
	private void initPerformance() {
		Listener mListener = new Listener();
		performanceLvh = new ListViewHelper(this,
				R.layout.lesson_recond_list_item_parent,
				(ListView) findViewById(R.id.listview), mListener);
		performanceLvh.setDivider(false);
		performanceLvh.bindData();

	}

	/** 显示日期范围选择对话框 */
	public void showDateDialog() {
		// The dialog is built once and reused. Its fields keep the last chosen dates, so a retry
		// after an invalid range reopens with the user's input.
		if (mDialog != null) {
			mDialog.show();
		} else {
			mDialog = Tools.getDialog(this, R.layout.pop_confirem_date,
					new Runnable() {

						@SuppressWarnings("static-access")
						public void run() {
							if (canSumt()) {
								// The start day gets 00:00:00 and the end day 23:59:59, so both
								// chosen days are fully included.
								mLessonTime.setStartTime(etSearchStartTime
										.getText().toString().trim()
										+ " 00:00:00");
								mLessonTime.setEndTime(etSearchEndTime
										.getText().toString().trim()
										+ " 23:59:59");
								if (performanceLvh != null) {
									performanceLvh.refreshData();
								}
							} else {
								// On an invalid range, pressing the confirm button reopens the
								// date dialog.
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("title", "提示");
								map.put("btn_yes", "确定");
								map.put("btn_no", "取消");
								map.put("content", TextUtils.isEmpty(etSearchStartTime.getText().toString().trim()) ? "请选择开始时间"
										: TextUtils.isEmpty(etSearchEndTime.getText().toString().trim()) ? "请选择结束时间"
										: "结束时间比开始时间早，请重新选择");
								Tools.confiremDialog(
										LessonRecordParentActivity.this,
										new Runnable() {
											public void run() {
												showDateDialog();
											}
										}, null, map);
							}
						}

					}, null);
			View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.dialog_layout, null);
			etSearchStartTime = (EditText) textEntryView
					.findViewById(R.id.et_startTime);
			etSearchEndTime = (EditText) textEntryView
					.findViewById(R.id.etEndTime);
			
			// By now getPageData has usually filled mLessonTime with the default week, so the
			// fields open on the range being shown.
			etSearchStartTime.setText(Tools.formatDate(
					mLessonTime.getStartTime(), "yyyy-MM-dd"));
			etSearchEndTime.setText(Tools.formatDate(mLessonTime.getEndTime(),
					"yyyy-MM-dd"));
			Utils.initSearchDate(this, etSearchStartTime, etSearchEndTime);
			LinearLayout linearLayout = (LinearLayout) mDialog
					.findViewById(R.id.ll_content);
			linearLayout.addView(textEntryView);
			((TextView) mDialog.findViewById(R.id.tv_title)).setText("查询的日期范围");
			mDialog.show();
		}
	}

	/** 判断结束时间是否比开始时间晚 */
	public boolean canSumt() {
		boolean result = false;
		if (Tools.isEmpty(etSearchStartTime, "请选择开始时间")) {
		} else if (Tools.isEmpty(etSearchEndTime, "请选择结束时间")) {
		} else {
			if (DatePickerUtils.compareStrDate(etSearchStartTime.getText()
					.toString().trim()
					+ " 00:00:00", etSearchEndTime.getText().toString().trim()
					+ " 00:00:00") > 0) {
				etSearchEndTime.setError("结束时间应该比开始时间晚");
			} else {
				result = true;
			}
		}
		return result;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 102 is the request code passed in onItemClick; only a successful return from the detail
		// screen refreshes the list.
		if (requestCode == 102 && resultCode == RESULT_OK) {
			if (performanceLvh != null) {
				performanceLvh.showPullToRefresh(false);
			}
		}
	}

	class Listener implements StickyListViewListener {

		private LayoutInflater inflater = getLayoutInflater();
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		private AsyncImageLoader.LoaderImageOptions options = new AsyncImageLoader.LoaderImageOptions();

		public Listener() {
			// Avatars are decoded at 60dp square.
			options.width = Tools.dip2px(60);
			options.height = Tools.dip2px(60);
		}

		/**
		 * pageSize and pageNum are passed through. The date range is fixed once, on the first
		 * load, and reused for later pages until the dialog changes it.
		 */
		public PageData getPageData(int pageSize, int pageNum) {
			PageData data = new PageData();
			// 如果没有选择 默认显示最近一周时间内的
			if (TextUtils.isEmpty(mLessonTime.getStartTime())) {
				String formatString = "yyyy-MM-dd";
				String whichDay = Tools.getServerDate();// 结束时间
				// Today plus the six days before it, seven days inclusive.
				String oneWeekAgo = Tools.getSpecifiedDayBefore(whichDay,
						formatString, 6);// 获取一周前的日期
				// split(" ")[0] keeps only the date part, in case the server date carries a time.
				mLessonTime.setStartTime(oneWeekAgo.split(" ")[0] + " 00:00:00");
				mLessonTime.setEndTime(whichDay.split(" ")[0] + " 23:59:59");
			}
			return service.getPerformanceListByStartEndTime(pageSize, pageNum,
							mLessonTime.getStartTime(), mLessonTime.getEndTime(),
							2, classId, childrenId, -1);
		}

		public void setItemView(View view, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// The holder is created once per recycled view and reused after that.
			if (holder == null) {
				holder = new ViewHolder();
				holder.ivFace = (NLCircleImageView) view
						.findViewById(R.id.iv_face);
				holder.tvTeacherName = (TextView) view
						.findViewById(R.id.tv_userName);
				holder.ivTypeLogo = (ImageView) view
						.findViewById(R.id.iv_typeLogo);
				holder.tvSubjectName = (TextView) view
						.findViewById(R.id.tv_subjectName);
				holder.tvNote = (TextView) view
						.findViewById(R.id.tv_note);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final LessonRecord item = (LessonRecord) performanceLvh
					.getPageDataItem(position);
			if (item != null) {
				item.type = 102;
				holder.tvTeacherName.setText(item.recoderName);
				holder.tvSubjectName.setText("[ " + item.subjectName + " ]");
				holder.ivTypeLogo.setImageResource(item.getPerformanceLogo());
				// An empty remark clears whatever text the recycled view already held.
				if(!TextUtils.isEmpty(item.remarks)){
					holder.tvNote.setText(item.remarks);
				} else {
					holder.tvNote.setText("");
				}
				AsyncImageLoader.load(holder.ivFace,
						item.recorderFace, options);
				// Tapping the avatar opens the recorder's profile. The flag asks that screen to
				// load the full user info.
				holder.ivFace.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Member mMember = new Member();
						mMember.setId(item.recoderId);
						mMember.setUsername(item.recoderName);
						mMember.setImgUrl(item.recorderFace);
						Bundle mBundle = new Bundle();
						mBundle.putBoolean("isNeedToGetUserInfo", true);
						mBundle.putSerializable("member", mMember);
						Utils.startActivity(LessonRecordParentActivity.this,
								MemberDetailActivity.class, mBundle);
					}
				});
			}
		}

		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			Object obj = performanceLvh.getPageDataItem(position);
			if (obj != null) {
				LessonRecord item = (LessonRecord) obj;
				Bundle bundle = new Bundle();
				bundle.putSerializable("lessonRecord", item);
				Utils.startActivityForResult(LessonRecordParentActivity.this,
						LessonRecordInfoActivity.class, bundle, 102);
			}
		}

		/** 获取到年月日的时间 **/
		private long getDayTime(String day) {
			long date = -1;
			try {
				Date parsed = sdf.parse(day);
				Calendar cal = Calendar.getInstance();
				cal.setTime(parsed);
				date = cal.getTimeInMillis();
			} catch (Exception e) {
				Tools.printStackTrace(LessonRecordParentActivity.this, e);
			}
			return date;
		}

		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			TextView tvAddTime;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_add_time,
						parent, false);
				convertView.setPadding(Tools.dip2px(80), Tools.dip2px(20),
						Tools.dip2px(20), Tools.dip2px(20));
				tvAddTime = (TextView) convertView.findViewById(R.id.tv_addTime);
				convertView.setTag(tvAddTime);
			} else {
				tvAddTime = (TextView) convertView.getTag();
			}
			LessonRecord item = (LessonRecord) performanceLvh
					.getPageDataItem(position);
			if (item != null) {
				tvAddTime.setText(item.timeFormat);
			}
			return convertView;
		}

		/**
		 * Every record on the same calendar day maps to the same id, so they share one header. A
		 * null item gets 0.
		 */
		public long getHeaderId(int position) {
			long date = 0;
			LessonRecord item = (LessonRecord) performanceLvh
					.getPageDataItem(position);
			if (item != null) {// 这里取得的label 为时间的时间转换的毫秒值
				date = getDayTime(item.recodeTime);
			}
			return date;
		}
	}

	public final class ViewHolder {
		public NLCircleImageView ivFace;
		public TextView tvTeacherName;// 记录人
		public ImageView ivTypeLogo;
		public TextView tvSubjectName;
		public TextView tvNote;
	}

	@Override
	public void TbSubmit() {
		showDateDialog();
	}
}
