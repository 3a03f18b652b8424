/*
 * Serves the contact rows to the list as a filterable adapter. It keeps the full list in
 * oldInfoList, the visible list in contactinfoList, and parallel name and number lists that
 * filtering indexes into. Checked numbers are kept in state, which the activity reads on submit.
 * Numbers in choiceTelephones are moved into state the first time a row is bound.
 */
package com.selritia.jxhd.client.yxt.activity.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.share.ContactInfo;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareContactAdapter extends BaseAdapter implements Filterable{
	/**
	 * The currently visible rows, replaced by each filter result.
	 */
	private ArrayList<ContactInfo> contactinfoList;
	/**
	 * The full unfiltered list; index i matches nameList and phoneList at index i.
	 */
	private ArrayList<ContactInfo> oldInfoList;
	private List<String> phoneList;
	private List<String> nameList;
	private LetterParser letterParser;
	Context context;
	private LayoutInflater inflater;
	public String choiceTelephones = "";
	/**
	 * Keyed by number, so two rows sharing a number are checked together.
	 */
	public Set<String> state = new HashSet<String>();
	private Filter mFilter;

	public ShareContactAdapter(Context context,
			List<ContactInfo> contactinfoList) {
		this.inflater = LayoutInflater.from(context);
		letterParser = new LetterParser();
		if (this.contactinfoList != null) {
			this.contactinfoList.clear();
		}

		// The caller must pass an ArrayList; any other List makes this cast throw
		// ClassCastException.
		this.contactinfoList = (ArrayList<ContactInfo>) contactinfoList;
		oldInfoList = this.contactinfoList;
		initSomeList();
	}

	
	/**
	 * 初试化名字列表和号码列表
	 */
	private void initSomeList() {
		nameList = new ArrayList<String>();
		phoneList = new ArrayList<String>();
		for (ContactInfo map : contactinfoList) {
			nameList.add(map.name);
			phoneList.add(map.number);
		}
	}

	 @Override
	 public Filter getFilter() {
		 // One Filter is created and reused for every search.
		 if (mFilter != null)
		 return mFilter;
		 Filter filter = new Filter()
		 {
		 
		 @Override
		 protected void publishResults(CharSequence constraint, FilterResults
		 results)
		 {
		 
		 // Only the visible list is replaced; oldInfoList keeps every row for the next search.
		 contactinfoList =(ArrayList<ContactInfo>) results.values;
		 //刷新列表
		 if(results.count > 0){
		 notifyDataSetChanged();
		 }else{
		 notifyDataSetInvalidated();
		 }
		 }
		 
		 @Override
		 protected FilterResults performFiltering(CharSequence constraint)
		 {
		 
		 FilterResults newFilterResults = new FilterResults();
		 
		 // The keyword is lower-cased and kept in letterParser, which the match calls below read.
		 letterParser.setKeyword(constraint.toString().toLowerCase());
		 
		 ArrayList<ContactInfo> newList = new ArrayList<ContactInfo>();
		 //如果原来的列表为空或者数量为0，或者号码列表为空，则结果为空列表
		 if(oldInfoList == null || oldInfoList.size()==0 || phoneList == null){
		 }else{ //否则，遍历原列表，查找相符的项
		 for (int i=0;i<phoneList.size();i++){
		 //对于跟搜索语相关的号码，就加到新的列表中
		 if(letterParser.isNumeric(constraint.toString()) && letterParser.numberMatch(phoneList.get(i),
		 constraint.toString()))
		 {
		 newList.add(oldInfoList.get(i));
		 }else if (letterParser.alphaMatch(nameList.get(i))){
		 newList.add(oldInfoList.get(i));
		 }
		 }
		 }
	 
		 newFilterResults.values = newList;
		 newFilterResults.count = newList.size();
		 return newFilterResults;
		 }
		 };
		 mFilter = filter;
		 return filter;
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
		// The id is the position in the filtered list, so it changes as the filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sharecontact_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.share_PhoneName);
			holder.num = (TextView) convertView
					.findViewById(R.id.share_PhoneNum);
			holder.cb = (CheckBox) convertView
					.findViewById(R.id.btn_sharecheckBox1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ContactInfo info = (ContactInfo) contactinfoList.get(position);
		final CheckBox checkBox = holder.cb;
		holder.name.setText(info.name);
		holder.num.setText(info.number);
		// A recycled view may still carry the previous row's check, so it is cleared and then set
		// again from state.
		checkBox.setChecked(false);
		checkBox.setTag(info);		
		

		// A new listener is attached on each bind so it refers to this row's contact.
		checkBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (checkBox.isChecked()){
					state.add(info.number);
				}else{
					state.remove(info.number);
				}
			}

		});
		
		// The match is a substring test. Every preselected number in the full list is added to
		// state, including rows not yet shown. It is then cut from choiceTelephones so it is not
		// matched again.
		if (choiceTelephones!=null &&choiceTelephones.length()>0 &&oldInfoList!=null)
		{
			for (ContactInfo c : oldInfoList) {
				if (choiceTelephones.indexOf(c.number)!=-1) {
					state.add(c.number);
					// For example, "13800000001,13900000002" becomes ",13900000002" once the first
					// number is found.
					choiceTelephones =choiceTelephones.replace(c.number, "");
				}
			}
		}
		if (state.contains(info.number)) {
			checkBox.setChecked(true);
		}

		return convertView;
	}

	public final class ViewHolder {
		public TextView num;
		public TextView name;
		public CheckBox cb;
	}

	/**
	 * Also empties the list the activity passed in, since oldInfoList is that same object.
	 */
	public void clear() {
		if (this.contactinfoList != null) {
			contactinfoList.clear();
		}
		if (oldInfoList != null) {
			oldInfoList.clear();
		}
		if (letterParser != null) {
			letterParser.clear();
		}
		if (nameList != null) {
			nameList.clear();
		}
		if (phoneList != null) {
			phoneList.clear();
		}
		if (state != null) {
			state.clear();
		}
	}
}
