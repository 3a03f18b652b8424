/*
 * Shows information items one per page in a swipeable pager and lets the user save or unsave the
 * item on screen. The intent extras carry the type and a PageDataSerializable. This activity
 * registers itself on that page data and supplies further pages through loadMordData. Each page is
 * a DetailFragment that fetches the item on a worker thread and shows its content in a web view. A
 * save tap flips mInfor.isSaved at once, plays animations and then submits in the background. The
 * saved flag is kept per id in SPUtil and read back each time refreshView runs.
 */
package com.selritia.jxhd.client.yxt.activity.information;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.information.Infor;
import com.selritia.jxhd.client.yxt.datamodel.information.InforType;
import com.selritia.jxhd.client.yxt.service.InformationService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLDetailFragment;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.NLWebViewDetail;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;
import com.selritia.jxhd.ykt.R;

/**
 * 资讯详细内容
 */
public class InformationDetailActivity extends BaseFragmentActivity implements 
					PageDataSerializable.LoadMordDataListener, NLTopbar.OnSubmitListener {
	
	InformationService service = new InformationService();
	
	private ViewPager viewPager;
	private ImageView ivSave;
	private ImageView ivBtnSave;
	
	/**
	 * Comes from the intent extras; setActivity links it to this activity as the more-data
	 * listener.
	 */
	PageDataSerializable mPageData;
	/**
	 * Item on the current page, set by refreshView; the save button acts on it.
	 */
	private Infor mInfor;
	/**
	 * A type id of -1 selects the saved list in loadMordData.
	 */
	private InforType mInforType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		initView();
  		initViewPageAdapter();
	}
	
	private void initView() {
		setContentView(R.layout.information_fragment);
		mNLTopbar.setSubmitListener(R.drawable.topbar_saved_normal, this);
		ivSave = (ImageView) findViewById(R.id.iv_save);
		ivBtnSave = (ImageView) findViewById(R.id.iv_topbar_write);
		findViewById(R.id.iv_topbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBackInformationActivity();
			}
		});
	}
	
	private void initViewPageAdapter() {
		Bundle bundle = getIntent().getExtras();
		//传递过来的类型
		mInforType = (InforType) bundle.getSerializable("inforType");
		mPageData = (PageDataSerializable) bundle.getSerializable("list");
		mPageData.setActivity(this);
		viewPager = (ViewPager) findViewById(R.id.pager);
		mViewPagerAdapter = new ViewPagerAdapter(this, viewPager, mPageData.recordCount);
	}
	
	private void goBackInformationActivity() {
		// When opened from a message, reopens InformationActivity with CLEAR_TOP and SINGLE_TOP so
		// leaving lands on the list rather than on the previous screen.
		if (getIntent().getBooleanExtra("isFromMessage", false)) {
			Intent intent = new Intent();
			intent.setClass(InformationDetailActivity.this, InformationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * 收藏
	 */
	private void showSaveAnimation() {
		Animation anim;
		// TbSubmit calls this before flipping isSaved, so the flag still holds the old state: an
		// item that was saved plays the cancel animation.
		if (mInfor.isSaved) {
			ivSave.setImageResource(R.drawable.save_cancel_aim);
			anim = AnimationUtils.loadAnimation(this, R.anim.praise_cancel);
		} else {
			ivSave.setImageResource(R.drawable.save_aim);
			anim = AnimationUtils.loadAnimation(this, R.anim.praise_save);
		}
		// Captured so that a swipe during the animation cannot send the save to another page's
		// item. By the time the animation ends, isSaved holds the new state to submit.
		final Infor tappedInfor = mInfor;
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				ivSave.setVisibility(View.INVISIBLE);
				submitSave(tappedInfor);
				showRotateAnimation();
			}
		});
		ivSave.setVisibility(View.VISIBLE);
		ivSave.startAnimation(anim);
	}
	
	private void showRotateAnimation() {
		Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.topbar_number_scale_in);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Swaps the top-bar icon between the scale-in and scale-out animations; mInfor
				// here is whatever page is current at that moment.
				if (mInfor.isSaved)
					ivBtnSave.setImageResource(R.drawable.topbar_saved_normal);
				else
					ivBtnSave.setImageResource(R.drawable.topbar_save_normal);
				ivBtnSave.startAnimation(AnimationUtils.loadAnimation(
						InformationDetailActivity.this, R.anim.topbar_number_scale_out));
			}
		});
		ivBtnSave.startAnimation(mAnimation);
	}
	
	private void submitSave(final Infor tempInfor) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locking on the item keeps concurrent submits for the same item in order. Failure
				// flips the flag back to match the server. Success stores the flag under
				// "Infor_<id>" and sets RESULT_OK.
				synchronized (tempInfor) {
					boolean result = service.saveInformation(tempInfor.id, tempInfor.isSaved);
					if (result) {
						SPUtil.setValue("Infor_" + String.valueOf(tempInfor.id), tempInfor.isSaved);
						setResult(Activity.RESULT_OK);
					} else {
						ApplicationUtils.toastMakeText("操作失败");
						tempInfor.isSaved = !tempInfor.isSaved;
					}
				}
			}
		}).start();
	}
	
	@Override
	public PageData loadMordData(int pageSize, int pageNum) {
		// Id -1 pages through the saved list; any other id pages through that type's list.
		return mInforType.id == -1 ? service.getSavedList(pageSize, pageNum) : service.getList(pageSize, pageNum, mInforType.id);
	}
	
	private class ViewPagerAdapter extends ViewPageFragmentStatePageAdapter {
		public ViewPagerAdapter(BaseFragmentActivity mBaseFragmentActivity,
				ViewPager mViewPager, int mSize) {
			super(mBaseFragmentActivity, mViewPager, mPageData);
		}
		@Override
		public void refreshView() {
			//更新对象
			mInfor = (Infor) mPageData.get(viewPager.getCurrentItem());
			//初始化是否收藏
			mInfor.isSaved = SPUtil.getValue("Infor_" + String.valueOf(mInfor.id), mInfor.isSaved);
			if (mInfor.isSaved)
				ivBtnSave.setImageResource(R.drawable.topbar_saved_normal);
			else
				ivBtnSave.setImageResource(R.drawable.topbar_save_normal);
		}
		@Override
		public Fragment getFragment() {
			// A new fragment for each page, holding this activity for its service.
			return new DetailFragment(InformationDetailActivity.this);
		}
	}
	
	public static class DetailFragment extends NLDetailFragment {
		NLWebViewDetail mNLWebViewDetail;
		Infor item = null;
		InformationDetailActivity context;
		
		/**
		 * No-argument constructor for recreation; context then stays null and initData falls back
		 * to getActivity().
		 */
		public DetailFragment() {
		}

		public DetailFragment(InformationDetailActivity context) {
			this.context = context;
		}
		
		@Override
		protected int getFragmentLayoutResource() {
			return R.layout.layout_nl_webview;
		}
		
		@Override
		protected void initView() {
			mNLWebViewDetail = (NLWebViewDetail) findViewByIdFromFragment(R.id.nl_webview_detail);
			WebView mWebView = mNLWebViewDetail.getWebView();
			ProgressBar mloadingProgress = (ProgressBar) findViewByIdFromFragment(R.id.loading_progress);
			Tools.addProgressChangedListener(mWebView, mloadingProgress);
		}
		
		@Override
		protected void initData() {
			if (context == null) {
				context = (InformationDetailActivity) getActivity();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = updateHandler.obtainMessage();
					try {
						// Fetches by the id inherited from NLDetailFragment. what = 1 marks
						// success, and what = 0 carries the exception to the handler.
						item = context.service.getInfo(id);
						msg.what = 1;
					} catch (Exception e) {
						msg.what = 0;
						msg.obj = e;
					}
					updateHandler.sendMessage(msg);
				}
			}).start();
		}
		
		/**
		 * Runs on the thread that built the fragment. A null item shows an error dialog, and the
		 * progress dialog is dismissed whatever the result.
		 */
		Handler updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					if (item == null) {
						Utils.showErrorDialog(context, "数据不存在");
					} else {
						mNLWebViewDetail.loadDataWithBaseURL(item.content);
					}
				} else {
					Tools.printStackTrace(context, (Exception)msg.obj);
				}
				Utils.dismissProgressDialog();
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) navigates; the event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBackInformationActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void TbSubmit() {
		// Disabled until a runnable passed to Utils.runOnUiThread with 1500 re-enables it, so
		// rapid taps do not stack saves.
		ivBtnSave.setEnabled(false);
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ivBtnSave.setEnabled(true);
			}
		}, 1500);
		showSaveAnimation();
		mInfor.isSaved = !mInfor.isSaved;
	}
}
