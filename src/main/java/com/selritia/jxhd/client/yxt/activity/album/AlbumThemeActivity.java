/*
 * Shows an album's photos in a pull-to-refresh list with a sort header that slides away on scroll,
 * and for an activity album that has not ended it lets the user add photos or videos. onCreate
 * reads type and album from the extras, sets the title, then builds a ListViewHelper around an
 * AlbumSquareListViewListener and wires its fields before bindData. The topbar submit action
 * creates ObtainPicturesCall on first use. Its result callback opens a video-add or photo-add
 * screen with request 1004, and onActivityResult refreshes the list after 1004 or after the detail
 * screen's 1001. Picker state is saved and restored through BaseActivity.SaveInstance.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.album.Album;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.PullToRefreshListView;
import com.selritia.jxhd.client.yxt.util.ui.quickreturn.enums.QuickReturnType;
import com.selritia.jxhd.client.yxt.util.ui.quickreturn.listeners.QuickReturnListViewOnScrollListener;

import org.bunny.myqq.R;

/**
 * 活动相册
 * 
 */
public class AlbumThemeActivity extends BaseActivity implements
		BaseActivity.SaveInstance, View.OnClickListener {
	private ObtainPicturesCall mPicturesCall;
	private ListViewHelper lvh;
	private AlbumSquareListViewListener mAlbumSquareListViewListener;
	private PullToRefreshListView mListView;
	private int type = 0;
	private Album album;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		setContentView(R.layout.image_detail_fragment);

		// The extras and an "album" entry must be present, because initView calls album.getName()
		// straight away.
		Bundle bundle = getIntent().getExtras();
		type = bundle.getInt("type", 0);
		album = (Album) bundle.getSerializable("album");
		initView();
		initListView();
	}

	private void initView() {
		mNLTopbar.setTitle(album.getName());
		// The submit action is wired only for type 5 albums whose activity has not ended;
		// otherwise the picker is created only by restoreInstanceState.
		if (type == 5 && !album.isActivityBeOver()) {
			mNLTopbar.setSubmitListener(new NLTopbar.OnSubmitListener() {
				@Override
				public void TbSubmit() {
					// Created on the first tap, unless restoreInstanceState already built it.
					if (mPicturesCall == null) {
						initObtainPicturesCall();
					}
					mPicturesCall.showAlertDialog();
				}
			});
		}
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		mListView = (PullToRefreshListView) findViewById(com.selritia.jxhd.ykt.R.id.listview);
		// This height serves twice: as top padding so the first row is not hidden under the
		// header, and negated as the distance the scroll listener slides the header out.
		int headerHeight = getResources().getDimensionPixelSize(
				com.selritia.jxhd.ykt.R.dimen.album_sort_bar);
		View mHeaderView = findViewById(com.selritia.jxhd.ykt.R.id.topbar_sort);

		QuickReturnListViewOnScrollListener mQuickReturnListViewOnScrollListener = new QuickReturnListViewOnScrollListener(
				QuickReturnType.HEADER, mHeaderView, -headerHeight, null, 0);
		mListView.setPaddingTopForPlaceHolder(headerHeight);

		mAlbumSquareListViewListener = new AlbumSquareListViewListener(this,
				type);
		lvh = new ListViewHelper(this, R.layout.activity_login, mListView,
				mAlbumSquareListViewListener);
		// These fields must be set before bindData, since getPageData reads albumId and orderBy
		// and setOrderBy calls lvHelp.
		mAlbumSquareListViewListener.lvHelp = lvh;
		mAlbumSquareListViewListener.progressBar = (LinearLayout) findViewById(com.selritia.jxhd.ykt.R.id.progressbar);
		mAlbumSquareListViewListener.orderBy = AlbumSquareListViewListener.ORDER_BY_NEW;
		mAlbumSquareListViewListener.albumId = album.getId();

		lvh.setOnScrollListener(mQuickReturnListViewOnScrollListener);
		lvh.bindData();
	}

	/**
	 * Called from the submit action and from restoreInstanceState, so the picker exists before its
	 * saved state is applied.
	 */
	public void initObtainPicturesCall() {
		mPicturesCall = new ObtainPicturesCall(this, 9);
		mPicturesCall.setType(102);
		mPicturesCall
				.setOnOperateReturnListener(new ObtainPicturesCall.OnOperateReturnListener() {
					@Override
					public void doResult(int requestCode) {
						// A video code (7 or 8) with a captured file goes to
						// AlbumVideoAddActivity. Any other code, or a video code without a file,
						// falls through to AlbumAddPhotoActivity with the selected images. Both
						// use request 1004 so onActivityResult refreshes the list afterwards.
						if (requestCode == 8
								|| requestCode == 7) {// 视频录制、选择
							if (mPicturesCall.mFilePictures != null) {
								Bundle mBundle = new Bundle();
								mBundle.putInt("REQUEST_CODE", requestCode);
								mBundle.putInt("type", 5);
								mBundle.putLong("activityId", album.getId());
								mBundle.putString("shareName", album.getName());
								mBundle.putString(
										AlbumVideoRecordActivity.FileNameArg,
										mPicturesCall.mFilePictures
												.getAbsolutePath());
								Utils.startActivityForResult(
										AlbumThemeActivity.this,
										AlbumVideoAddActivity.class, mBundle,
										1004);
								return;
							}
						}
						Bundle bundle = new Bundle();
						bundle.putInt("type", 5);
						bundle.putLong("activityId", album.getId());
						bundle.putString("shareName", album.getName());
						bundle.putSerializable("imageSelected",
								mPicturesCall.imageSelected);

						Utils.startActivityForResult(AlbumThemeActivity.this,
								AlbumAddPhotoActivity.class, bundle,
								1004);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Once mPicturesCall exists, every result goes to it, and the 1001 and 1004 branches
			// run as well.
			if (mPicturesCall != null) {
				mPicturesCall.handleActivityForResult(requestCode, resultCode,
						data);
			}
			// 1001 is the request code the list listener's onItemClick uses for the detail screen.
			if (requestCode == 1001
					&& resultCode == RESULT_OK) {
				// If the detail screen reports refreshGridView, pull-to-refresh is shown and this
				// activity is registered with AlbumPhotoRefreshUtils; otherwise the list is only
				// refreshed.
				if (data != null
						&& data.getBooleanExtra("refreshGridView", false)) {
					lvh.showPullToRefresh(false);
					AlbumPhotoRefreshUtils.setRefreshIntent(this);
				} else {
					lvh.refreshList(false);
				}
			} else if (requestCode == 1004
					&& resultCode == RESULT_OK) {
				// lvh is checked here but not in the 1001 branch, where a null helper would throw
				// and end up in the catch below.
				if (lvh != null) {
					lvh.showPullToRefresh(false);
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the three sort buttons matter. If the listener does not exist yet, the list is
		// built with newest order and the clicked order is not applied.
		if (v.getId() == com.selritia.jxhd.ykt.R.id.rb_album_new
				|| v.getId() == com.selritia.jxhd.ykt.R.id.rb_album_comment
				|| v.getId() == com.selritia.jxhd.ykt.R.id.rb_album_praise) {
			if (mAlbumSquareListViewListener == null) {
				initListView();
			} else {
				mAlbumSquareListViewListener.setOrderBy(v.getId());
			}
		}
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		// Nothing is saved if the picker was never created.
		if (mPicturesCall != null) {
			mPicturesCall.saveInstance(outState);
		}
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		// Restoring always creates the picker, even if the user never tapped submit before the
		// activity was recreated.
		if (mPicturesCall == null) {
			initObtainPicturesCall();
		}
		mPicturesCall.restoreInstance(savedInstanceState);
	}

}
