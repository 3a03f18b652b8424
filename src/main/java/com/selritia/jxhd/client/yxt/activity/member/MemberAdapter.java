/*
 * Backs a member list with a filterable adapter. The constructor keeps the supplied list both as
 * the shown list and as the unfiltered source, and builds a parallel list of display names used
 * for matching. The filter matches a lowercased keyword against those names through a
 * LetterParser, swaps the shown list for the matches, then toggles the activity's empty-search
 * view. getView shows a row's expandable action area only when the list is an
 * NLSlideExpandableListView that reports the row expanded and the member passes
 * MemberDetailActivity.isCanDo. Action buttons and row taps go to MemberDetailActivity.doEvevt or
 * an SMS screen, using positions in the shown list.
 */
package com.selritia.jxhd.client.yxt.activity.member;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.message.SmsDialogActity;
import com.selritia.jxhd.client.yxt.activity.share.LetterParser;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLSlideExpandableListView;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 讨论组、班级成员列表适配器类
 */
public class MemberAdapter extends BaseAdapter implements Filterable, NLSlideExpandableListView.OnActionClickListener,
		AdapterView.OnItemClickListener {

	private MemberActivity activity;
	/**
	 * List currently shown; it is replaced by each filter result, so positions from getView and
	 * the click callbacks index into it.
	 */
	private ArrayList<Member> contactinfoList;

	private ArrayList<Member> oldInfoList;//存放原始数据，过滤时在原始数据上筛选
	/**
	 * Index i must match index i of oldInfoList, because performFiltering adds oldInfoList.get(i)
	 * for each matching nameList.get(i).
	 */
	public List<String> nameList;//用来存放contactinfoList中所有成员的名字

	private LayoutInflater inflater;
	private AsyncImageLoader.LoaderImageOptions options;
	private ListView mListView;

	/**
	 * 存放监听EditText变化的标志
	 */
	public String lastTextWatcher = "";

	public LetterParser letterParser; //用于对contactinfoList使用

	/**
	 * Created on the first getFilter call and reused afterwards.
	 */
	private Filter filter;

	public MemberAdapter(MemberActivity activity, List<Member> list, ListView listView) {
		this.activity = activity;
		this.mListView = listView;
		this.options = new AsyncImageLoader.LoaderImageOptions();
		// Avatar decode size: 72dp converted to pixels.
		options.width = Tools.dip2px(72.0F);
		options.height = Tools.dip2px(72.0F);
		inflater = LayoutInflater.from(activity);
		letterParser = new LetterParser();
		if(contactinfoList != null)
			contactinfoList.clear();

		// The cast requires callers to pass an ArrayList; any other List type throws
		// ClassCastException here.
		contactinfoList = (ArrayList<Member>) list;
		// Both fields refer to one list object until the first filter result replaces
		// contactinfoList.
		oldInfoList = contactinfoList;//存放刚进入页面的原始数据

		// Must follow the assignment above, since the names are built from contactinfoList.
		initSomeList();
	}

	/**
	 * Builds one name per member in list order. A name already present gets one random digit 0-9
	 * appended, so for two members named A the second may become A7. The check looks only for the
	 * bare name, so a third A also gets a digit, which can repeat an earlier suffix.
	 */
	private void initSomeList() {
		nameList = new ArrayList<String>();
		for(Member item : contactinfoList) {
			if(nameList.indexOf(item.getUsername()) != -1) {
				nameList.add(item.getUsername() +new Random().nextInt(10));//名字重复时追加随机数字加以区分
			}else{
				nameList.add(item.getUsername());
			}
		}

	}

	/**
	 * Shows the no-results view only when the filtered list is empty. Returns early if the
	 * activity has no such view, and logs any exception instead of throwing.
	 */
	private void setSearchEmptyVisibility(){
		try{
			if(activity.searchNotData == null || nameList == null)
				return;

			if(contactinfoList.size()>0)
				activity.searchNotData.setVisibility(View.GONE);
			else
				activity.searchNotData.setVisibility(View.VISIBLE);
		}catch (Exception e) {
			Tools.printStackTrace("MemberAdapter", e);
		}
	}

	@Override
	public int getCount() {
		return contactinfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactinfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A plain ListView always yields false, so rows never expand there.
	 */
	public boolean isViewExpand(int position){
		return mListView instanceof NLSlideExpandableListView ? ((NLSlideExpandableListView) mListView).isViewExpand(position) : false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Member item = contactinfoList.get(position);
		ViewHolder holder;
		// Inflates a row and caches its child views once; recycled rows reuse the holder stored in
		// the tag.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.member_teacher, null);
			holder = new ViewHolder();

			holder.llMain = convertView.findViewById(R.id.ll_main);
			holder.ivFace = (ImageView) convertView.findViewById(R.id.iv_face);
			holder.ivPhone = (ImageView) convertView.findViewById(R.id.iv_phone);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_member_name);
			holder.tvPosition = (TextView) convertView.findViewById(R.id.tv_member_position);
			holder.tvPhoneNum = (TextView) convertView.findViewById(R.id.tv_member_phoneNum);
			holder.btnPhone = convertView.findViewById(R.id.btn_member_phone);
			holder.btnSms = convertView.findViewById(R.id.btn_member_sms);
			holder.btnWeixin = convertView.findViewById(R.id.btn_member_weixin);
			holder.ivFinish = (ImageView) convertView.findViewById(R.id.iv_list_item_state);
			holder.llExpandable = convertView.findViewById(R.id.ll_expandable);
			// Keeps the original background so a row made transparent for a non-actionable member
			// can get it back when recycled for an actionable one.
			holder.mainBackground = holder.llMain.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		convertView.setTag(holder);
		AsyncImageLoader.load(holder.ivFace, item.getImgUrl(), options);
		holder.tvName.setText(item.getUsername());
		holder.tvPosition.setText(item.getPosition());

		// A phone stored as the literal string "null" is treated as no phone.
		if(TextUtils.isEmpty(item.getPhone()) || item.getPhone().equals("null")) {
			holder.ivPhone.setVisibility(View.GONE);
			holder.tvPhoneNum.setText("没有绑定手机");
		} else {
			holder.ivPhone.setVisibility(View.VISIBLE);
			holder.tvPhoneNum.setText(item.getFormatPhoneNumPartition());
		}

		// In teacher-only mode the expand area stays hidden and the finish icon is shown.
		if(activity.isOnlyTeacher) {
			holder.ivFinish.setImageResource(R.drawable.lv_item_icon_finish);
			holder.llExpandable.setVisibility(View.GONE);
		} else {
			// Each branch resets visibility and background explicitly, because a recycled row
			// still carries the previous member's state.
			if(MemberDetailActivity.isCanDo(item.getUserType())) {
				holder.ivFinish.setVisibility(View.VISIBLE);
				holder.llExpandable.setVisibility(isViewExpand(position) ? View.VISIBLE : View.GONE);
				holder.llMain.setBackgroundDrawable(holder.mainBackground);
				if(isViewExpand(position)){
					holder.ivFinish.setImageResource(R.drawable.lv_item_icon_bottom);
				}else{
					holder.ivFinish.setImageResource(R.drawable.lv_item_icon_up);
				}
			}else{
				holder.ivFinish.setVisibility(View.GONE);
				holder.llExpandable.setVisibility(View.GONE);
				holder.llMain.setBackgroundResource(R.drawable.transparent);
			}
		}

		return convertView;
	}

	/**
	 * 包含布局文件中的所有控件
	 */
	public final class ViewHolder{
		public View llMain;
		public ImageView ivFace;//成员头像
		public ImageView ivPhone;
		public TextView tvName;//成员姓名
		public TextView tvPosition;//成员职位
		public TextView tvPhoneNum;
		public View btnPhone;
		public View btnSms;
		public View btnWeixin;
		public ImageView ivFinish;
		public View llExpandable;
		public Drawable mainBackground;
	}

	/**
	 * 过滤和查找指定列表项方法
	 */
	@Override
	public Filter getFilter() {
		if(filter != null)
			return filter;
		filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the shown list with a new match list and leaves oldInfoList intact, so
				// each later keyword filters from the full data.
				contactinfoList = (ArrayList<Member>)results.values; // 过滤后的ArrayList
				setSearchEmptyVisibility();
				// An empty result invalidates the data set instead of only notifying a change.
				if(results.count > 0){
					notifyDataSetChanged();
				}else{
					notifyDataSetInvalidated();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) { // 查找Filter
				FilterResults results = new FilterResults();
				letterParser.setKeyword(constraint.toString().toLowerCase());
				ArrayList<Member> result = new ArrayList<Member>();
				if (oldInfoList != null && oldInfoList.size() != 0) {
					for (int i = 0; i < nameList.size(); i++){//在nameList中检索
						if (letterParser.alphaMatch(nameList.get(i))) {
							result.add(oldInfoList.get(i));
						}
					}
				}

				results.values = result;
				results.count = result.size();
				return results;
			}
		};

		return filter;
	}

	/**
	 * 清除对象
	 */
	public void clear() {
		// Clears the lists in place. Before any filtering, contactinfoList and oldInfoList are one
		// object, so the shown data empties too.
		if(contactinfoList != null)
			contactinfoList.clear();

		if(oldInfoList != null)
			oldInfoList.clear();

		if(nameList != null)
			nameList.clear();

		if(letterParser != null)
			letterParser.clear();
	}

	@Override
	public void onActionClick(View itemView, View buttonview, int position) {
		// Relies on getView having stored a ViewHolder as the row's tag.
		ViewHolder holder = (ViewHolder)itemView.getTag();
		Member item = contactinfoList.get(position);
		MemberDetailActivity.doEvevt(activity, item, buttonview, holder.ivFace);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracts header rows so the position indexes contactinfoList; with one header, a tap at
		// position 3 opens member 2.
		int index = position - mListView.getHeaderViewsCount();
		Member mMember = contactinfoList.get(index);

		Bundle bundle = new Bundle();
		bundle.putString("messageType", "sms");
		bundle.putLong("userId", mMember.getId());
		bundle.putString("userName", mMember.getUsername());
		Utils.startActivity(activity, SmsDialogActity.class, bundle);
	}

	public void doFilter(CharSequence s){
		// Stores the trimmed text, but the filter receives the untrimmed sequence.
		lastTextWatcher = s.toString().trim();
		getFilter().filter(s);
	}

}
