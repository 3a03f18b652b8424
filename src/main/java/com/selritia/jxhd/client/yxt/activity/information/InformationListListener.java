/*
 * Supplies paged data and row binding for an information list through ListViewListener.
 * getPageData reads the saved list when the type id is -1, and otherwise reads the list for that
 * type id. For each row, setItemView caches its views in a ViewHolder on the row's tag and takes
 * the Infor at that position from lvHelp's loaded page. resetViewHolder then picks one of four row
 * styles by displayPosition, and the title, date, image and summary are filled into the chosen
 * views. A click on the row opens InformationDetailActivity. The creator must assign lvHelp before
 * rows are bound, because binding and the click handler both read it.
 */
package com.selritia.jxhd.client.yxt.activity.information;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.information.Infor;
import com.selritia.jxhd.client.yxt.datamodel.information.InforType;
import com.selritia.jxhd.client.yxt.service.InformationService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ImageViewProgress;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

public class InformationListListener implements ListViewListener{
	/**
	 * 信息列表类型
	 */
	private InforType mInforType;
    
    private InformationService service = new InformationService();
    
    private Activity activity;
    
    /**
     * Assigned from outside after construction; it is the source of the row items and of the
     * serialized list handed to the detail screen.
     */
    public ListViewHelper lvHelp;
    
    public InformationListListener(Activity activity,InforType mInforType) {
        this.activity = activity;
        this.mInforType = mInforType;
    }
    
	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		// A type id of -1 marks the saved list, which takes no type id; any other id is passed to
		// the service as the category to load.
		return (this.mInforType.id==-1) ? service.getSavedList(pageSize, pageNum):
			service.getList(pageSize, pageNum,this.mInforType.id);
	}

	@Override
	public void setItemView(final View convertView,final int position) {
		// A recycled row already carries its holder in the tag, so the findViewById lookups only
		// run the first time a row view is bound.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.ll_addtime = (LinearLayout) convertView
					.findViewById(R.id.ll_addTime);
			holder.tv_addtime = (TextView) convertView
					.findViewById(R.id.tv_addTime);
			holder.ll_one = (LinearLayout) convertView
					.findViewById(R.id.ll_one);
			holder.tv_one = (TextView) convertView
					.findViewById(R.id.tv_one_title);
			holder.tv_summary = (TextView) convertView
					.findViewById(R.id.tv_one_summary);
			holder.ivp_one = (ImageViewProgress) convertView
					.findViewById(R.id.iv_one_image);
			holder.ll_top = (LinearLayout) convertView
					.findViewById(R.id.ll_top);
			holder.tv_top = (TextView) convertView
					.findViewById(R.id.tv_top_title);
			holder.ivp_top = (ImageViewProgress) convertView
					.findViewById(R.id.iv_top_image);
			holder.ll_mid = (LinearLayout) convertView
					.findViewById(R.id.ll_mid);
			holder.tv_mid = (TextView) convertView
					.findViewById(R.id.tv_mid_title);
			holder.iv_mid = (ImageView) convertView
					.findViewById(R.id.iv_mid_image);
			holder.ll_btm = (LinearLayout) convertView
					.findViewById(R.id.ll_btm);
			holder.tv_btm = (TextView) convertView
					.findViewById(R.id.tv_btm_title);
			holder.iv_btm = (ImageView) convertView
					.findViewById(R.id.iv_btm_image);
			convertView.setTag(holder);

		}
		// The position indexes the list of the page data that lvHelp currently holds, so it must
		// stay in step with what the helper has loaded.
		Infor p = (Infor) lvHelp.getPageData().getList().get(position);
		// This must run before the lines below, because it assigns the tv_used, iv_used and
		// ll_used aliases and sets the visibility they check.
		resetViewHolder(holder, p);
		
		holder.tv_used.setText(p.title);
		// 时间栏可见时才设置日期
		if (holder.ll_addtime.getVisibility() == View.VISIBLE) {
			holder.tv_addtime.setText(Tools.formatDateToMD(p.date));
		}
		// iv_used was hidden by resetViewHolder when imageUrl is empty, so no load is started for
		// rows without an image.
		if (holder.iv_used.getVisibility() == View.VISIBLE) {
			// Styles 1 and 2 map iv_used to an ImageViewProgress, which is loaded with one third
			// of AsyncImageLoader.screenHeight as its size argument. Styles 3 and 4 use a plain
			// ImageView.
			if (holder.iv_used instanceof ImageViewProgress) {
				AsyncImageLoader.load(holder.iv_used, p.imageUrl,
						AsyncImageLoader.screenHeight / 3, false);
			} else {
				AsyncImageLoader.loadDrawableSuitableImage(holder.iv_used,
						p.imageUrl, false);
			}
		}
		if (p.displayPosition == 1)// 仅第一种样式显示摘要
			holder.tv_summary.setText(p.summary);

		// The listener is replaced on every bind so that it captures the current position. The
		// bundle carries the position, the type and the serialized page list, and request code 1
		// is the code InformationSavedActivity checks to refresh.
		holder.ll_used.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				bundle.putSerializable("inforType", mInforType);
				bundle.putSerializable("list", lvHelp.getPageDataSerializable());
				Utils.showProgressDialog(activity,"请稍候", "数据加载中...");
				Utils.startActivityForResult(activity,
						InformationDetailActivity.class, bundle, 1);

			}
		});

	}

	/**
	 * Left empty because clicks are handled by the listener set on ll_used in setItemView.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
    }

	/**
	 * The ll_, tv_ and iv_ fields for the styles are fixed once. The three _used fields are
	 * aliases that resetViewHolder points at one style's views on every bind.
	 */
	private final class ViewHolder {
        public LinearLayout ll_addtime,ll_one,ll_top,ll_mid,ll_btm;
        public TextView tv_addtime,tv_one,tv_summary,tv_top,tv_mid,tv_btm;
        public ImageViewProgress ivp_one,ivp_top;
        public ImageView iv_mid,iv_btm;
        
        public LinearLayout ll_used;
        public TextView tv_used ;
        public ImageView iv_used;
    }
	
	
	/**
	 * Hides every style container and the date bar, then points the _used aliases at the style for
	 * displayPosition and shows only that container. For example, displayPosition 3 selects
	 * ll_mid, tv_mid and the plain iv_mid, and the date bar stays hidden. Styles 1 and 2 turn the
	 * date bar on.
	 */
	public void resetViewHolder(ViewHolder holder,Infor p) {
		holder.ll_addtime.setVisibility(View.GONE);
		holder.ll_one.setVisibility(View.GONE);
		holder.ll_top.setVisibility(View.GONE);
		holder.ll_mid.setVisibility(View.GONE);
		holder.ll_btm.setVisibility(View.GONE);
		
		if(p.displayPosition == 1){
			holder.ll_used = holder.ll_one;
			holder.tv_used = holder.tv_one;
			holder.iv_used = holder.ivp_one;
			holder.ll_addtime.setVisibility(View.VISIBLE);
		}else if(p.displayPosition == 2){
			holder.ll_used = holder.ll_top;
			holder.tv_used = holder.tv_top;
			holder.iv_used = holder.ivp_top;
			holder.ll_addtime.setVisibility(View.VISIBLE);
		}else if(p.displayPosition == 3){
			holder.ll_used = holder.ll_mid;
			holder.tv_used = holder.tv_mid;
			holder.iv_used = holder.iv_mid;
		}else if(p.displayPosition == 4){
			holder.ll_used = holder.ll_btm;
			holder.tv_used = holder.tv_btm;
			holder.iv_used = holder.iv_btm;
		}
		// Rows are recycled, so for style 2 both branches set the background, text colour, padding
		// and gravity. With an image, the title gets the panel background, white text, 5dp left
		// and bottom padding and bottom gravity. Without one, it gets plain black text centred
		// vertically.
		if (TextUtils.isEmpty(p.imageUrl)) {
			holder.iv_used.setVisibility(View.GONE);
			if(p.displayPosition == 2){
				holder.tv_used.setBackgroundDrawable(null);
				holder.tv_used.setTextColor(Color.BLACK);
				holder.tv_used.setPadding(0, 0, 0, 0);
				holder.tv_used.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
		} else {
			holder.iv_used.setVisibility(View.VISIBLE);
			if(p.displayPosition == 2){
				holder.tv_used.setBackgroundResource(R.drawable.panel_advertise_msg_bg);
				holder.tv_used.setTextColor(Color.WHITE);
				holder.tv_used.setPadding(Tools.dip2px(5), 0, 0, Tools.dip2px(5));
				holder.tv_used.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
		}
		
		holder.ll_used.setVisibility(View.VISIBLE);
		
		// This runs last, so it overrides the date bar that styles 1 and 2 turned on.
		if (mInforType.id==-1) {//当查看收藏夹时不显示日期
			holder.ll_addtime.setVisibility(View.GONE);
		}
	}
}
