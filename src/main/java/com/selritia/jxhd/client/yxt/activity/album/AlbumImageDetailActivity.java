/*
 * Shows the photos of one album page in a swipeable pager and lets the user download, praise,
 * comment on, share, move, edit or delete the photo on screen. The caller passes a serialized
 * PageDataSerializable and a grid or square-list listener in the intent. The activity injects its
 * AlbumService into that listener and answers loadMordData through it. The adapter's refreshView
 * keeps the shared photo field pointing at the current item, and every action reads that field.
 * Network calls run on plain threads and report back through Utils.runOnUiThread or a Handler, and
 * changes are pushed to AlbumPhotoRefreshUtils so the album list can update.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.datamodel.CommentDialog;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLShareDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ImageViewProgress;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLDetailFragment;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;

import java.io.Serializable;
import java.util.HashMap;

import org.bunny.myqq.R;

public class AlbumImageDetailActivity extends BaseFragmentActivity implements View.OnClickListener,
		PageDataSerializable.LoadMordDataListener {

	private static final int EDIT_PHOTO = 6;

	/**
	 * Request code for the edit screen. onActivityResult pairs it with result code 11 and a
	 * non-null intent before copying the edited fields back.
	 */
	private static final int REQUEST_EDIT_PHOTO = 1;

	public TextView album_people_name;

	public TextView album_time;

	private ImageView album_more_but;

	private ImageView album_comment_but;

	private ImageView album_praise_but;

	private ImageView album_download_but;

	private ImageView album_head_image;

	/** 相片浏览 . */
	PageDataSerializable mPageData;

	private ImageView album_praise_doing;

	/**
	 * Photo of the current pager item. ViewPagerAdapter.refreshView sets it, and sets it to null
	 * when loading more fails; onClick refuses every action while it is null.
	 */
	private Photo photo;

	private static final int NO_CONTENT = 1;

	private static final int PRAISE = 2;

	private static final int SEE_ALL = 3;

	/**
	 * Message code handled only by updateHandlerOut, sent by submitPraisePhoto after the server
	 * accepts a praise change.
	 */
	private static final int REFRESH_PRAISE = 100;

	private static final int COMMENT = 8;

	/**
	 * Holds whatever the caller put under "albumGridViewListener". Only AlbumGridViewListener and
	 * AlbumSquareListViewListener are recognised; any other value makes loadMordData return an
	 * empty page.
	 */
	private Serializable listener;

	private AlbumService service = new AlbumService();

	private ImageView ivPraise;

	private View album_comment_share;

	private UserInfo userinfo;

	public int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: initView sets the content view that initWidget searches, and the
		// adapter built last writes into those widgets from refreshView, so they are looked up
		// first.
		initView();
		initWidget();
		initViewPageAdapter();
	}

	private void initView() {
		setContentView(R.layout.abc_activity_chooser_view_include);
		mNLTopbar.setSubmitListener(com.selritia.jxhd.ykt.R.drawable.topbar_share_normal, null);
		// refreshView compares each photo's uploader id with this user's id to choose between
		// owner and visitor controls.
		userinfo = UserInfoService.UserInfo_2;
		// The intent must carry extras; without them getExtras() returns null and onCreate throws
		// here.
		type = getIntent().getExtras().getInt("type");
	}

	private void initWidget() {
		album_head_image = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.album_head_image);
		ivPraise = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.iv_praise);
		album_time = (TextView) findViewById(com.selritia.jxhd.ykt.R.id.album_time);
		album_people_name = (TextView) findViewById(com.selritia.jxhd.ykt.R.id.album_people_name);
		album_comment_but = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.album_comment_but);
		album_praise_but = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.album_praise_but);
		album_download_but = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.album_download_but);
		album_more_but = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.album_more_but);
		album_praise_doing = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.album_praise_doing);
		// Clicks on this view go through onClick to sharePhoto.
		album_comment_share = findViewById(com.selritia.jxhd.ykt.R.id.iv_topbar_write);

		// Every button reports to this activity's onClick, which dispatches on the view id.
		album_more_but.setOnClickListener(this);
		album_comment_but.setOnClickListener(this);
		album_comment_share.setOnClickListener(this);
		album_praise_but.setOnClickListener(this);
		album_download_but.setOnClickListener(this);
	}

	private void initViewPageAdapter() {
		// refreshDelete also re-runs this method after writing a new "list" and "position" into
		// the intent, so a rebuild reads the updated page data.
		final Bundle mBundle = getIntent().getExtras();
		mPageData = (PageDataSerializable) mBundle.getSerializable("list");
		// The page size is forced to 24 on every build, whatever value the caller serialized.
		mPageData.pageSize = 24;
		listener = mBundle.getSerializable("albumGridViewListener");

		// This activity's AlbumService is injected into whichever known listener type arrived, so
		// getPageData, reached through loadMordData, uses it.
		if (listener instanceof AlbumGridViewListener) {
			((AlbumGridViewListener) listener).service = service;
		} else if (listener instanceof AlbumSquareListViewListener) {
			((AlbumSquareListViewListener) listener).service = service;
		}
		// Registers this activity, which implements LoadMordDataListener, with the page data.
		mPageData.setActivity(this);
		viewPager = (ViewPager) findViewById(com.selritia.jxhd.ykt.R.id.pager);
		// The adapter is given the shared mPageData, so the pages it shows and the photo field
		// read in refreshView come from the same list.
		mViewPagerAdapter = new ViewPagerAdapter(this, viewPager, mPageData.recordCount);
	}

	/**
	 * Rebuilds the pager after the current photo has left this album, by delete or by move. It
	 * posts to the UI thread because its callers are worker threads.
	 */
	private void refreshDelete() {
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int position = mViewPagerAdapter.getPositionForDelete();
				// A result of -1 closes the screen. Any other value is stored as the new
				// "position" together with the updated list, and initViewPageAdapter reads both
				// back from the intent to make a fresh adapter.
				if (position == -1) {
					finish();
				} else {
					Intent mIntent = getIntent();
					mIntent.putExtra("list", mPageData);
					mIntent.putExtra("position", position);
					initViewPageAdapter();
				}
			}
		});
	}

	private ViewPager viewPager;

	private PopupWindow pwGroup;

	/**
	 * 弹出小菜单
	 */
	private void showPopupWindow(View parent) {
		// The popup is built once and reused; later calls only toggle it.
		if (pwGroup == null) {
			View mView = getLayoutInflater().inflate(R.layout.abc_action_bar_title_item, null);
			mView.setOnClickListener(this);
			/**
			 * 修改描述
			 */
			mView.findViewById(com.selritia.jxhd.ykt.R.id.album_edit_btn).setOnClickListener(this);
			/**
			 * 移动相册
			 */
			mView.findViewById(com.selritia.jxhd.ykt.R.id.album_move_btn).setOnClickListener(this);
			/**
			 * 删除照片
			 */
			mView.findViewById(com.selritia.jxhd.ykt.R.id.album_delete_btn).setOnClickListener(this);
			/**
			 * 下载到手机
			 */
			mView.findViewById(com.selritia.jxhd.ykt.R.id.album_download_btn).setOnClickListener(this);
			// -2 is ViewGroup.LayoutParams.WRAP_CONTENT for width and height, and the last
			// argument makes the window focusable.
			pwGroup = new PopupWindow(mView, -2, -2, true);
			pwGroup.setBackgroundDrawable(new BitmapDrawable());
			pwGroup.setFocusable(true);
			pwGroup.setOutsideTouchable(true);
			// Each down touch schedules a dismiss 150 ms later and returns false, so the touch is
			// not consumed and the menu item can still receive its click.
			pwGroup.setTouchInterceptor(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Utils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pwGroup.dismiss();
							}
						}, 150);
					}
					return false;
				}
			});
		}
		// A hidden popup is shown and a visible one is dismissed. The y offset scales with the
		// anchor height: for a 40 px button it is (int)(40 * -5.1) = -204, which lifts the popup
		// above the button; x is shifted by 6 dp.
		if (pwGroup == null || !pwGroup.isShowing()) {
			// 查询按钮点击的位置
			pwGroup.showAsDropDown(parent, Tools.dip2px(6), (int) (parent.getHeight() * -5.1f));
		} else {
			pwGroup.dismiss();
		}
	}

	private NLShareDialog mNLShareDialog;

	private void movePhoto(View view) {
		// The move dialog is created once, with the album id of the photo shown at that moment.
		// setInitId before every show updates which album is preselected.
		if (mNLShareDialog == null) {
			mNLShareDialog = new NLShareDialog(this, null, photo.getAlbumId(), 3);
			mNLShareDialog.setOnResultListener(new NLShareDialog.OnResultListener() {
				@Override
				public void doResult() {
					new Thread(new Runnable() {
						public void run() {
							try {
								// 根据选择项 移动到指定相册
								final Photo mPhoto = photo;
								Utils.showProgressDialog(AlbumImageDetailActivity.this);
								HashMap<String, Object> map = new HashMap<String, Object>();
								// Long.valueOf throws on a non-numeric id. The catch below logs
								// it, and the finally still closes the progress dialog.
								long newAlbumId = Long.valueOf(mNLShareDialog.getShareIdByType(5));
								// Choosing the album the photo is already in does nothing. The
								// return still passes through finally, so the progress dialog is
								// dismissed.
								if (mPhoto.getAlbumId() == newAlbumId) {
									return;
								}
								map.put("PhotoId", mPhoto.getId());
								map.put("AlbumId", newAlbumId);
								Photo item = service.update(map);
								if (item != null) {
									// After a successful move the photo no longer belongs to this
									// album, so refreshDelete rebuilds the pager the same way as
									// after a delete.
									mPhoto.setAlbumId(newAlbumId);
									Utils.showSubmitSuccessToast();
									AlbumPhotoRefreshUtils.setRefreshIntent(AlbumImageDetailActivity.this);
									refreshDelete();
								} else {
									ApplicationUtils.toastMakeTextLong("操作失败！");
								}
							} catch (Exception e) {
								Tools.printStackTrace(AlbumImageDetailActivity.this, e);
							} finally {
								Utils.dismissProgressDialog();
							}
						}
					}).start();
				}
			});
		}
		if (mNLShareDialog != null) {
			mNLShareDialog.setInitId(String.valueOf(photo.getAlbumId()));
			mNLShareDialog.show();
		}
	}

	private void sharePhoto(View view) {
		// Each tap makes a fresh share dialog keyed by photo id, unlike the reused move dialog.
		final NLShareDialog mNLShareDialogForShare = new NLShareDialog(this, null, photo.getId(), 2);
		mNLShareDialogForShare.setOnResultListener(new NLShareDialog.OnResultListener() {
			@Override
			public void doResult() {
				new Thread(new Runnable() {
					public void run() {
						try {
							Utils.showSubmitProgressDialog(AlbumImageDetailActivity.this);
							// The request fields come from the dialog's chosen values plus
							// PhotoId. Only the permission of the returned photo is copied back
							// onto the local photo.
							HashMap<String, Object> map = NLShareDialog.getValue(mNLShareDialogForShare);
							map.put("PhotoId", photo.getId());
							Photo resutl = service.update(map);
							if (resutl != null) {
								photo.setPermission(resutl.getPermission());
								Utils.showSubmitSuccessToast();
								AlbumPhotoRefreshUtils.setRefreshIntent(AlbumImageDetailActivity.this);
							} else {
								ApplicationUtils.toastMakeTextLong("操作失败！");
							}
						} catch (Exception e) {
							Tools.printStackTrace(AlbumImageDetailActivity.this, e);
						} finally {
							Utils.dismissProgressDialog();
						}
					}
				}).start();
			}
		});
		mNLShareDialogForShare.setShareSquareState(photo.getPermission() == 64);
		mNLShareDialogForShare.show();
	}

	private void deletePhoto(View view) {
		// The photo is captured before the confirmation dialog, so the delete targets the photo
		// that was on screen when delete was tapped.
		final Photo mPhoto = photo;
		Tools.deleteConfiremDialog(AlbumImageDetailActivity.this, new Runnable() {

			@Override
			public void run() {
				// The progress dialog opens inside the confirm callback, before the worker thread
				// starts; the worker's finally closes it on every path.
				Utils.showSubmitProgressDialog(AlbumImageDetailActivity.this);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							if (service.delete(mPhoto.getId())) {
								Utils.showSubmitSuccessToast();
								AlbumPhotoRefreshUtils.setRefreshIntent(AlbumImageDetailActivity.this);
								refreshDelete();
							} else {
								ApplicationUtils.toastMakeTextLong(com.selritia.jxhd.ykt.R.string.yxt_bad);
							}
						} catch (Exception e) {
							Tools.printStackTrace(AlbumImageDetailActivity.this, e);
						} finally {
							Utils.dismissProgressDialog();
						}
					}
				}).start();
			}
		}, null);
	}

	private void editPhoto(View view) {
		// The comment page is detached while the photo goes into the bundle and the edit screen is
		// started, then reattached. The edit screen thus gets the photo without its cached
		// comments, while this screen keeps them.
		final PageData comment = photo.commentPageData;
		photo.commentPageData = null;
		Bundle bundle = new Bundle();
		bundle.putSerializable("photo", photo);
		Utils.startActivityForResult(this, EditActivity.class, bundle, REQUEST_EDIT_PHOTO);

		photo.commentPageData = comment;
	}

	private void praisePhoto() {
		// Under the Tools.isFastDoubleClick(1500) guard, the praise button is swapped for its
		// in-progress view. It stays swapped until submitPraisePhoto's finally swaps it back.
		if (!Tools.isFastDoubleClick(1500)) {
			album_praise_but.setVisibility(View.GONE);
			album_praise_doing.setVisibility(View.VISIBLE);
			showPraiseAnimation();
		}
	}

	private void commentPhoto(View view) {
		Bundle bundle = new Bundle();
		bundle.putLong("photoid", photo.getId());
		if (photo.commentPageData != null) {
			// The cached comment list is passed along when present; with no cache, only the photo
			// id goes to the comment screen.
			bundle.putSerializable("commentList", photo.commentPageData.getList());
		}
		Utils.startActivityForResult(this, CommentActivity.class, bundle, COMMENT);
	}

	private void showPraiseAnimation() {// 首先展示收藏动画
		Animation anim = null;
		// The animation previews the change about to be made: an already praised photo plays the
		// cancel animation, an unpraised one the save animation. The server call starts only in
		// onAnimationEnd.
		if (photo.isIstestimonial()) {
			ivPraise.setImageResource(R.drawable.abc_ic_commit_search_api_holo_dark);
			anim = AnimationUtils.loadAnimation(this, com.selritia.jxhd.ykt.R.anim.praise_cancel);
		} else {
			ivPraise.setImageResource(R.drawable.abc_ic_go_search_api_holo_light);
			anim = AnimationUtils.loadAnimation(this, com.selritia.jxhd.ykt.R.anim.praise_save);
		}
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				ivPraise.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivPraise.setVisibility(View.INVISIBLE);
				// 点赞
				submitPraisePhoto();
			}
		});
		ivPraise.startAnimation(anim);
	}

	/**
	 * The Handler is bound to the thread that constructs the activity, so REFRESH_PRAISE sent from
	 * the praise worker is handled on the UI thread, where views may be changed.
	 */
	private Handler updateHandlerOut = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_PRAISE:
				// The praised flag is flipped first and the count follows it. A photo with 5
				// praises that was not praised becomes praised with 6; a second change makes it
				// unpraised with 5. The current page's praise label is then redrawn.
				photo.setIstestimonial(!photo.isIstestimonial());
				if (photo.isIstestimonial()) {
					photo.setTestimonial(photo.getTestimonial() + 1);
					album_praise_but.setImageResource(R.drawable.abc_cab_background_bottom_holo_light);
				} else {
					photo.setTestimonial(photo.getTestimonial() - 1);
					album_praise_but.setImageResource(R.drawable.abc_cab_background_bottom_holo_dark);
				}
				((DetailFragment) mViewPagerAdapter.getCurrentFragment()).showPraise();
				break;
			default:
				break;
			}
		}
	};

	private void submitPraisePhoto() {
		Utils.showProgressDialog(AlbumImageDetailActivity.this);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The request asks for the opposite of the current praised state. The local
					// flag flips only later, in updateHandlerOut, after "res" reports success.
					HashMap<String, Object> result = service.getPraise(photo.getId(), !photo.isIstestimonial());
					if (result != null && (Boolean) result.get("res")) {
						updateHandlerOut.sendEmptyMessage(REFRESH_PRAISE);
						synchronizeRefresh();
					}
				} catch (Exception e) {
					Tools.printStackTrace(AlbumImageDetailActivity.this, e);
				} finally {
					// The finally restores the praise button and hides the in-progress view on the
					// UI thread, whether the request succeeded, failed or threw.
					Utils.dismissProgressDialog();
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							album_praise_but.setVisibility(View.VISIBLE);
							album_praise_doing.setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Posts to the UI thread, so DetailFragment.doError can call it from its loader thread; both
	 * bars are shown or hidden together.
	 */
	public void switchBar(final boolean isShow) {
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isShow) {
					findViewById(com.selritia.jxhd.ykt.R.id.ll_top_bar).setVisibility(View.VISIBLE);
					findViewById(com.selritia.jxhd.ykt.R.id.ll_bottom_bar).setVisibility(View.VISIBLE);
				} else {
					findViewById(com.selritia.jxhd.ykt.R.id.ll_top_bar).setVisibility(View.GONE);
					findViewById(com.selritia.jxhd.ykt.R.id.ll_bottom_bar).setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Actions need a current photo and a current fragment that is not in error. Otherwise a
		// toast explains why: a photo flagged isRemoved gets the not-found message, and anything
		// else, including a null photo after a failed page load, gets the network message.
		if (photo != null && !mViewPagerAdapter.isCurrentFragmentError()) {
			try {
				// The download button and the popup's download item share this branch. Videos are
				// opened in the browser with getUrl_O, while images are saved with
				// Utils.saveImageFile.
				if (v.getId() == com.selritia.jxhd.ykt.R.id.album_download_but
						|| v.getId() == com.selritia.jxhd.ykt.R.id.album_download_btn) {
					/** 下载到手机 **/
					if (photo.isVideo()) {
						Tools.downloadByBrowser(this, photo.getUrl_O());
					} else {
						Utils.saveImageFile(this, photo.getUrl_O());
					}
				} else if (v.getId() == com.selritia.jxhd.ykt.R.id.album_comment_but
						|| v.getId() == com.selritia.jxhd.ykt.R.id.tv_comment) {
					/** 发评论 **/
					commentPhoto(v);
				} else if (v.getId() == com.selritia.jxhd.ykt.R.id.album_more_but) {
					/** 显示快捷菜单项 **/
					showPopupWindow(album_more_but);
				} else if (v.getId() == com.selritia.jxhd.ykt.R.id.album_praise_but) {
					/** 赞 **/
					praisePhoto();
				} else if (v.getId() == com.selritia.jxhd.ykt.R.id.album_edit_btn) {
					/** 修改描述 **/
					editPhoto(v);
				} else if (v.getId() == com.selritia.jxhd.ykt.R.id.album_move_btn) {
					/** 移动相册 **/
					movePhoto(v);
				} else if (v.getId() == com.selritia.jxhd.ykt.R.id.iv_topbar_write) {
					/** 分享 **/
					sharePhoto(v);
				} else if (v.getId() == com.selritia.jxhd.ykt.R.id.album_delete_btn) {
					/** 删除照片 **/
					deletePhoto(v);
				}
			} catch (Resources.NotFoundException e) {
				// Only Resources.NotFoundException is caught here; other exceptions thrown on this
				// thread by the branches propagate.
				Tools.printStackTrace(AlbumImageDetailActivity.this, e);
			}
		} else {
			if (photo != null && photo.isRemoved) {
				ApplicationUtils.toastMakeTextLong("找不到图片");
			} else {
				ApplicationUtils.toastMakeTextLong("网络不给力");
			}
		}
	}

	/**
	 * Pager adapter that makes one DetailFragment per page. Its refreshView updates the activity's
	 * header, praise icon and photo field from the current item.
	 */
	private class ViewPagerAdapter extends ViewPageFragmentStatePageAdapter {

		public ViewPagerAdapter(BaseFragmentActivity mBaseFragmentActivity, ViewPager mViewPager, int mSize) {
			super(mBaseFragmentActivity, mViewPager, mPageData);
		}

		@Override
		public Fragment getFragment() {
			return new DetailFragment(AlbumImageDetailActivity.this);
		}

		@Override
		public void refreshView() {
			// When loading more pages has failed, the header shows a default avatar and the
			// network message, and photo becomes null, which makes onClick reject every action.
			if (mPageData.isLoadMoreError) {
				album_head_image.setImageResource(com.selritia.jxhd.ykt.R.drawable.defualt_hpoto);
				album_people_name.setText("网络不给力");
				album_time.setText("");
				photo = null;
			} else {
				int position = viewPager.getCurrentItem();
				photo = (Photo) mPageData.get(position);
				if (photo != null) {
					// For photos uploaded by the user in userinfo, the header shows that user's
					// avatar and name plus the more menu and share view, without download. For
					// other uploaders it shows their own name and avatar, with download only.
					if (photo.getUploadId() == userinfo.getUserId()) {
						AsyncImageLoader.loadDrawableSuitableImage(album_head_image, userinfo.getPhotoUrl());
						album_people_name.setText(userinfo.getUsername());
						album_download_but.setVisibility(View.GONE);
						album_more_but.setVisibility(View.VISIBLE);
						album_comment_share.setVisibility(View.VISIBLE);
					} else {
						album_download_but.setVisibility(View.VISIBLE);
						album_more_but.setVisibility(View.GONE);
						album_comment_share.setVisibility(View.GONE);
						album_people_name.setText(photo.getUploadName());
						AsyncImageLoader.loadDrawableSuitableImage(album_head_image, photo.getUploadUrl());
					}
					// The praise icon reflects the stored flag, using the same two drawables that
					// updateHandlerOut swaps after a praise.
					album_time.setText(Tools.formatTimeStampString(photo.getUploadTime()));
					album_praise_but
							.setImageResource(photo.isIstestimonial() ? R.drawable.abc_cab_background_bottom_holo_light
									: R.drawable.abc_cab_background_bottom_holo_dark);
				}
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, final Object object) {
			// Releases the page's image before the superclass removes the fragment. cancelWork
			// checks for null, so a page whose image view is already gone passes through.
			DetailFragment fragment = (DetailFragment) object;
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * Row holder kept in each comment row's tag, so setItemView looks up the name TextView only
	 * once per row view.
	 */
	private static class HodlerView {
		TextView album_praise_name;
	}

	/**
	 * One pager page: it loads its photo by position from the activity's mPageData, shows the
	 * image or video with name, description and praise and comment counts, and lists cached or
	 * fetched comments through ListViewHelper.
	 */
	public static class DetailFragment extends NLDetailFragment {

		AlbumImageDetailActivity context;

		ListViewHelper listViewHelper;

		private ImageViewProgress album_show_image;

		TextView album_album_name;

		TextView album_album_text;

		private TextView album_show_text;

		private TextView album_praise_num;

		TextView album_comment_num;

		Photo photo;

		private View ivPlayer;

		// 消息处理对象
		private Handler updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Bound to the thread that creates the fragment. The number after 显示最新 is the
				// SEE_ALL constant itself, so for arg1 = 7 the text reads 该照片有7条评论，显示最新3条。点击查看全部！,
				// and changing the constant changes that text.
				switch (msg.what) {
				case SEE_ALL:
					album_comment_num.setText("该照片有" + msg.arg1 + "条评论，显示最新" + SEE_ALL + "条。点击查看全部！");
					album_comment_num.setVisibility(View.VISIBLE);
					break;
				case NO_CONTENT:
					album_comment_num.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		};

		/**
		 * Empty constructor for re-creation; context stays null until initData fills it from
		 * getActivity().
		 */
		public DetailFragment() {
		}

		public DetailFragment(AlbumImageDetailActivity activity) {
			this.context = activity;
		}

		@Override
		protected int getFragmentLayoutResource() {
			return R.layout.abc_activity_chooser_view_list_item;
		}

		@Override
		protected void initView() {
			album_album_name = (TextView) findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.album_album_name);
			album_album_text = (TextView) findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.album_album_text);
			album_show_text = (TextView) findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.album_show_text);
			album_praise_num = (TextView) findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.tv_praise);
			album_comment_num = (TextView) findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.tv_comment);
			album_show_image = (ImageViewProgress) findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.album_show_image);
			ivPlayer = findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.iv_player);
		}

		@Override
		protected void initData() {
			if (context == null) {
				context = (AlbumImageDetailActivity) getActivity();
			}
			final int position = getPosition();
			// Positions inside the loaded list are read and shown synchronously. A position beyond
			// it is read on a worker thread, and showData is posted back to the UI thread; a
			// failure there calls doError from the worker.
			if (position < context.mPageData.list.size()) {
				try {
					photo = (Photo) context.mPageData.get(position);
					showData();
				} catch (Exception e) {
					doError();
					Tools.printStackTrace(context, e);
				}
			} else {
				// 当前位置尚未加载，在后台线程中获取
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							photo = (Photo) context.mPageData.get(position);
							Utils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showData();
								}
							});
						} catch (Exception e) {
							doError();
							Tools.printStackTrace(context, e);
						}
					}
				}).start();
			}
		}

		protected void showData() {
			try {
				if (photo != null) {
					// Comments and praise are shown before the other fields. Any exception in this
					// block sends the page to doError's reload view.
					showComment();
					showPraise();
					// The comment label also opens the comment screen, because the activity's
					// onClick handles tv_comment like the comment button.
					album_comment_num.setOnClickListener(context);
					// Videos show a play overlay that starts the player with getUrl_O and load the
					// getUrl_L image; plain photos load getUrl_O. Both use half the screen height,
					// and the last argument differs between the two.
					if (photo.isVideo()) {
						ivPlayer.setVisibility(View.VISIBLE);
						ivPlayer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ItemClickListener.startNLPlayer(context, photo.getUrl_O(), photo.getPhotoName());
							}
						});
						AsyncImageLoader.load(album_show_image, photo.getUrl_L(), AsyncImageLoader.screenHeight / 2,
								false);
					} else {
						ivPlayer.setVisibility(View.GONE);
						AsyncImageLoader.load(album_show_image, photo.getUrl_O(), AsyncImageLoader.screenHeight / 2,
								true);
					}
					album_album_name.setText(photo.getPhotoName());
					album_album_text.setText(photo.getDescribe());
					album_praise_num.setText("赞(" + photo.getTestimonial() + ")");
					album_comment_num.setText("评论(" + photo.getReplyCount() + ")");
					album_album_text.setVisibility(View.VISIBLE);
					// The share line appears only when both share name and time are set, written
					// as the name, then the time, then 分享了此照片.
					if (photo.getSharename() != null && photo.getSharetime() != null) {
						album_show_text.setText(new StringBuilder(photo.getSharename()).append(photo.getSharetime())
								.append("分享了此照片").toString());
						album_show_text.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				doError();
				Tools.printStackTrace(context, e);
			}
		}

		public void showComment() {
			// With no replies the list is skipped and NO_CONTENT hides the comment label.
			// Otherwise a ListViewHelper without load-more or empty-state views is bound, and its
			// rows come from Listener.getPageData and setItemView.
			if (photo.getReplyCount() < 1) {
				updateHandler.sendEmptyMessage(NO_CONTENT);
			} else {
				Listener listener = new Listener();
				listViewHelper = new ListViewHelper(context, R.layout.abc_action_bar_tab,
						(ListView) findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.lv_blog_leaveword), listener);
				listViewHelper.setDivider(false);
				listViewHelper.setIsloadmore(false);
				listViewHelper.isShowNoData = false;
				listViewHelper.isShowNoDataBackgroup = false;
				listViewHelper.isBasedOnChildren = true;
				listViewHelper.bindData(false);
			}
		}

		public void showPraise() {
			album_praise_num.setText("赞(" + photo.getTestimonial() + ")");
		}

		private class Listener implements ListViewListener {

			PageData pageData = null;

			/**
			 * The name colour is read once per listener from the load_more_data colour resource.
			 */
			final int nameTextColor;

			public Listener() {
				super();
				nameTextColor = ApplicationUtils.getAppInstance().getResources()
						.getColor(com.selritia.jxhd.ykt.R.color.load_more_data);
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void setItemView(View view, int position) {
				// Positions past the end of the loaded comment list are left untouched.
				if (position <= pageData.getList().size() - 1) {
					HodlerView hodlerView = (HodlerView) view.getTag();
					if (hodlerView == null) {
						hodlerView = new HodlerView();
						hodlerView.album_praise_name = (TextView) view
								.findViewById(com.selritia.jxhd.ykt.R.id.album_praise_name);
						view.setTag(hodlerView);
					} else {
						hodlerView = (HodlerView) view.getTag();
					}
					CommentDialog mCommentDialog = (CommentDialog) pageData.getList().get(position);
					hodlerView.album_praise_name
							.setText(parseActiveAction(mCommentDialog.sendUserName, mCommentDialog.content));
				}
			}

			@Override
			public PageData getPageData(int pageSize, int pageNum) {
				try {
					// The photo's commentPageData works as a cache: it is reused if present,
					// otherwise fetched by photo id and stored. onActivityResult clears it after a
					// new comment, so the next showComment fetches again.
					if (photo.commentPageData != null) {
						pageData = photo.commentPageData;
					} else {
						pageData = context.service.getCommentList(photo.getId());
						if (pageData != null) {
							photo.commentPageData = pageData;
						}
					}
					// A non-empty list posts SEE_ALL with its size as arg1; an empty or null
					// result posts NO_CONTENT. On an exception, whatever pageData last held is
					// returned.
					if (pageData != null && pageData.getList().size() != 0) {
						updateHandler
								.sendMessage(updateHandler.obtainMessage(SEE_ALL, pageData.getList().size(), 0));
					} else {
						updateHandler.sendEmptyMessage(NO_CONTENT);
					}
				} catch (Exception e) {
					Tools.printStackTrace(context, e);
				}
				return pageData;
			}

			public SpannableString parseActiveAction(String name, String comment) {
				// Builds "name：comment" and colours only the name. For name "ab" and comment "ok"
				// the text is ab：ok, with the colour on indices 0 to 2, end exclusive.
				SpannableString sp = new SpannableString(name + "：" + comment);
				sp.setSpan(new ForegroundColorSpan(nameTextColor), 0, name.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				return sp;
			}
		}

		/**
		 * Clears the shown drawable and drops the view reference when the adapter destroys this
		 * page.
		 */
		public void cancelWork() {
			if (album_show_image != null) {
				album_show_image.setImageDrawable(null);
				album_show_image = null;
			}
		}

		/**
		 * Hides both bars and replaces the page with a reload view whose click re-runs initData.
		 */
		public void doError() {
			context.switchBar(false);
			doErrorReload(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initData();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// 11 is the only result code accepted from the edit screen. The returned name and
			// description are copied onto the shared photo and written straight into the current
			// fragment's views; a changed permission also marks the album list for refresh.
			if (requestCode == REQUEST_EDIT_PHOTO && resultCode == 11 && data != null) {
				// 修改信息返回后,重新设置描述
				Photo mPhoto = (Photo) data.getSerializableExtra("photo");
				photo.setPhotoName(mPhoto.getPhotoName());
				photo.setDescribe(mPhoto.getDescribe());
				DetailFragment fragment = (DetailFragment) mViewPagerAdapter.getCurrentFragment();
				TextView tv = (TextView) fragment.findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.album_album_name);
				tv.setText(mPhoto.getPhotoName());
				tv = (TextView) fragment.findViewByIdFromFragment(com.selritia.jxhd.ykt.R.id.album_album_text);
				tv.setText(mPhoto.getDescribe());
				if (photo.getPermission() != mPhoto.getPermission()) {
					// 权限改变，刷新数据
					photo.setPermission(mPhoto.getPermission());
					AlbumPhotoRefreshUtils.setRefreshIntent(this);
				}
				synchronizeRefresh();
			} else if (requestCode == COMMENT && resultCode == RESULT_OK) {
				// 提交评论更新数据
				photo.setReplyCount(photo.getReplyCount() + 1);
				// The reply count goes up by one locally. Clearing the cache and re-running
				// showComment makes getPageData fetch the comment list again.
				photo.commentPageData = null;
				((DetailFragment) mViewPagerAdapter.getCurrentFragment()).showComment();
				synchronizeRefresh();
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	private void synchronizeRefresh() {
		// Sends the current pager index and photo to AlbumPhotoRefreshUtils after praise, edit and
		// comment changes.
		AlbumPhotoRefreshUtils.refreshPhoto(this, viewPager.getCurrentItem(), photo);
	}

	@Override
	public PageData loadMordData(int pageSize, int pageNum) {
		if (listener instanceof AlbumGridViewListener) {
			return ((AlbumGridViewListener) listener).getPageData(pageSize, pageNum);
		}
		if (listener instanceof AlbumSquareListViewListener) {
			return ((AlbumSquareListViewListener) listener).getPageData(pageSize, pageNum);
		}
		return new PageData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears AlbumPhotoRefreshUtils state when the screen is destroyed.
		AlbumPhotoRefreshUtils.clear();
	}
}
