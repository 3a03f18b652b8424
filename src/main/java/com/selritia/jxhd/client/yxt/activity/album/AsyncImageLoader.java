/*
 * Loads images into ImageViews off the UI thread, trying an in-memory bitmap cache keyed by URL
 * and target size first, then a decoded local file, then a download for http URLs on a five-thread
 * pool. The public overloads fill in a LoaderImageOptions, and the entry points set defaults
 * before the worker method runs. Results come back through a Handler created on the calling
 * thread. Each view is tagged with its URL, so a result for a URL the view no longer shows is
 * dropped. imageViewProgressMap holds a lock object per URL in flight so concurrent requests for
 * one image can share one download, and errorUrlSet remembers failures for the progress view until
 * a tap retries.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.LruMemoryCache;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.io.URLConnectionDownloader;
import com.selritia.jxhd.client.yxt.util.ui.ImageViewProgress;
import com.selritia.jxhd.client.yxt.util.ui.NLCircleImageView;
import com.selritia.jxhd.client.yxt.util.ui.circularavatar.NLCircleSynthesisImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bunny.myqq.R;

/**
 * 异步加载类，图片将异步加载到内存中
 */
public class AsyncImageLoader {
	
	/**
	 * Tag keys must be resource ids, so drawable ids are reused as keys. TAG_KEY holds the URL a
	 * view should currently show; it shares its id with default_photo, which is harmless because
	 * one is a tag key and the other a drawable.
	 */
	private final static int TAG_KEY = R.drawable.abc_ab_stacked_solid_light_holo; // 设置的TAG标记Key
	
	/**
	 * Key under which the view's original ScaleType is saved, so it can be restored after the
	 * error path switches to CENTER_INSIDE; it shares its id with error_photo.
	 */
	private final static int TAG_SCALE_TYPE = com.selritia.jxhd.ykt.R.drawable.error_load_photo; // 设置的TAG标记ScaleType
	
	private final static int default_photo = R.drawable.abc_ab_stacked_solid_light_holo;       // 默认的图片标记
	
	private final static int error_photo = com.selritia.jxhd.ykt.R.drawable.error_load_photo;         // 出错时的图片标记
	
	/**
	 * Fixed pool of five threads; further load tasks queue until one finishes.
	 */
	private final static ExecutorService pool = Executors.newFixedThreadPool(5); // 线程池
	
	/**
	 * Shared by every load path and by getBitmapCache; entries are keyed as the URL plus
	 * "_width_height".
	 */
	static final BitmapCache bitmapCache = new BitmapCache(); // bitmap缓存
	
	/**
	 * Read once at class initialisation and used as the decode size when options leave width or
	 * height at 0.
	 */
	public static final int screenWidth = ApplicationUtils.getScreenWidth(); // 获得屏幕宽度

	public static final int screenHeight = ApplicationUtils.getScreenHeight(); // 获得屏幕高度

	/**
	 * URLs whose progress load failed; while a URL is here, the progress loader shows the error
	 * state at once instead of retrying, until the view is tapped or clearErrorUrl or clear runs.
	 */
	static final HashSet<String> errorUrlSet = new HashSet<String>(); // 异常的URL集合

	/**
	 * Maps a URL, or a joined URL key for grouped images, to a lock object while a load is in
	 * flight; pool threads synchronise on it so a second request for the same image waits for the
	 * first and then finds the result in cache or on disk.
	 */
	static final Map<String, Object> imageViewProgressMap = Collections.synchronizedMap(new HashMap<String, Object>());
	
	public static void loadDrawableSuitableImage(ImageView image,
			final String imageUrl) {
		loadDrawableSuitableImage(image, imageUrl, false);
	}

	/**
	 * Sizes the decode from the view's current measured size rather than the screen; see load.
	 */
	public static void loadDrawableSuitableImage(ImageView image,
			final String imageUrl, boolean isRoundCorner) {
		LoaderImageOptions options = new LoaderImageOptions();
		options.isRoundCorner = isRoundCorner;
		options.isSuitableImage = true;
		load(image, imageUrl, options);
	}

	public static void loadDrawable(ImageView image, final String imageUrl) {
		loadDrawable(image, imageUrl, false);
	}

	public static void loadDrawable(ImageView image, final String imageUrl,
			boolean isRoundCorner) {
		LoaderImageOptions options = new LoaderImageOptions();
		options.isRoundCorner = isRoundCorner;
		load(image, imageUrl, options);
	}

	public static void loadDrawable(ImageView image, final String imageUrl,
			final int height) {
		LoaderImageOptions options = new LoaderImageOptions();
		options.height = height;
		load(image, imageUrl, options);
	}

	public static void loadDrawable(ImageView image, final String imageUrl,
			final int width, final int height) {
		LoaderImageOptions options = new LoaderImageOptions();
		options.width = width;
		options.height = height;
		load(image, imageUrl, options);
	}

	public static void load(ImageView image, final String imageUrl,
			final int height, boolean isRoundCorner) {
		LoaderImageOptions options = new LoaderImageOptions();
		options.height = height;
		options.isRoundCorner = isRoundCorner;
		load(image, imageUrl, options);
	}

	public static void load(ImageView image, final String imageUrl,
			final int width, final int height, boolean isRoundCorner) {
		LoaderImageOptions options = new LoaderImageOptions();
		options.width = width;
		options.height = height;
		options.isRoundCorner = isRoundCorner;
		load(image, imageUrl, options);
	}

	/**
	 * Fills unset option fields in place and dispatches; a null image does nothing. With
	 * isSuitableImage the target is 1.2 times the view's size, e.g. a 100x80 view decodes at
	 * 120x96, and a view not yet laid out gives 0x0. Otherwise a zero width or height becomes the
	 * screen size. Zero default and error drawables become the class defaults.
	 */
	public static void load(ImageView image, final String imageUrl,
			LoaderImageOptions options) {
		if (image != null) {
			if (options.isSuitableImage) {
				options.width = (int) (image.getWidth() * 1.2);
				options.height = (int) (image.getHeight() * 1.2);
			} else {
				if (options.width == 0)
					options.width = screenWidth;
				if (options.height == 0)
					options.height = screenHeight;
			}
			if (options.defaultPhoto == 0)
				options.defaultPhoto = default_photo;
			if (options.errorPhoto == 0)
				options.errorPhoto = error_photo;
			loadImageByOptions(image, imageUrl, options);
		}
	}

	/**
	 * Tries the memory cache and then the local file synchronously on the caller's thread. On a
	 * miss it shows the default drawable and queues a pool task that repeats both lookups under
	 * the URL's lock, downloads http URLs to Utils.getpath, and decodes again. The Handler is
	 * created here, so the caller's thread must have a Looper, normally the UI thread.
	 */
	private static void loadImageByOptions(final ImageView image,
			final String imageUrl, final LoaderImageOptions options) {
		Bitmap bitmap = null;
		if (image != null) {
			final int width = options.width;
			final int height = options.height;
			final OnLoadImageFinishListener mOnLoadImageFinishListener = options.mOnLoadImageFinishListener;
			final boolean isRoundCorner = options.isRoundCorner;
			try {
				// Saves the view's original scale type once, before any error result changes it,
				// so setImageBitmapRoundCorner can restore it; NLCircleImageView is left alone
				// throughout.
				if (!(image instanceof NLCircleImageView) && image.getTag(TAG_SCALE_TYPE) == null) {
					image.setTag(TAG_SCALE_TYPE, image.getScaleType());
				}
				if (TextUtils.isEmpty(imageUrl)) {
					// An empty or null URL is routed to the catch below, which shows the error
					// drawable.
					throw new Exception();
				} else {
					// Tags the view with the URL before any result arrives; the handlers compare
					// against this tag.
					image.setTag(TAG_KEY, imageUrl);
					if ((bitmap = bitmapCache.get(imageUrl, width, height)) != null) {
						setImageBitmapRoundCorner(image, bitmap, isRoundCorner);
					} else {
						if ((bitmap = Utils.getBitmapFromLocal(imageUrl, width, height)) != null) {
							bitmapCache.put(imageUrl, width, height, bitmap);
							setImageBitmapRoundCorner(image, bitmap,
									isRoundCorner);
						} else {
							if (!(image instanceof NLCircleImageView)) {
								Utils.setResourcesDrawable(image,
										options.defaultPhoto);
							}
							// Registers a lock object only if none exists, so a second caller
							// shares the first caller's lock.
							if (!imageViewProgressMap.containsKey(imageUrl))
								imageViewProgressMap.put(imageUrl, new Object());
							final Handler handler = new Handler() {
								@Override
								public void handleMessage(Message message) {
									// Drops the result if the view has since been given another
									// URL, so a slow download cannot overwrite a newer image.
									if (message.what == 1
											&& imageUrl
													.equals(String
															.valueOf(image
																	.getTag(TAG_KEY)))) {
										// A listener, when set, replaces the default fade-in and
										// round-corner display.
										if (mOnLoadImageFinishListener == null)
											setImageBitmap(image, message,
													isRoundCorner);
										else
											mOnLoadImageFinishListener
													.setImageBitmap(image,
															imageUrl,
															(Bitmap) message.obj);
									}
								}
							};
							pool.execute(new Runnable() {
								@Override
								public void run() {
									Bitmap bitmap = null;
									try {
										// If the entry is already gone, because an earlier task
										// removed it or clear ran, a fresh object is used and this
										// task waits on no other.
										Object mSyncObject = imageViewProgressMap
												.get(imageUrl);
										if (mSyncObject == null)
											mSyncObject = new Object();
										synchronized (mSyncObject) {
											// Re-checks cache and disk inside the lock; a task
											// that waited behind another download for the same URL
											// finds the result here and skips downloading.
											bitmap = bitmapCache.get(imageUrl,width, height);
											if (bitmap == null)
												bitmap = Utils.getBitmapFromLocal(imageUrl,	width, height);
											if (bitmap == null && Tools.isHttpUrl(imageUrl)) {
												URLConnectionDownloader.download(imageUrl, Utils.getpath(imageUrl));
												bitmap = Utils.getBitmapFromLocal(imageUrl, width,height);
											}
										}
										// A non-http URL with no local file, or a file that fails
										// to decode, ends here and takes the error path.
										if (bitmap == null)
											throw new Exception();
										handler.sendMessage(handler.obtainMessage(1,bitmap));
										bitmapCache.put(imageUrl, width,height, bitmap);
									} catch (final Exception e) {
										Utils.imageRecycled(bitmap);
										// The error display is posted to the handler's thread and
										// is again skipped if the view now shows another URL.
										handler.post(new Runnable() {
											@Override
											public void run() {
												if (imageUrl.equals(String.valueOf(image.getTag(TAG_KEY))))
													setErrorResult(image, null, options, e);
											}
										});
									} finally {
										// Releases the URL's lock entry on success or failure, so
										// later requests start a new load.
										imageViewProgressMap.remove(imageUrl);
									}
								}
							});
						}
					}
				}
			} catch (Exception e) {
				setErrorResult(image, bitmap, options, e);
			}
		}
	}

	/**
	 * Follows the same lookup order as loadImageByOptions, but for ImageViewProgress, with message
	 * codes 0 for a progress value, 1 to switch to the loading layout, 2 for the finished bitmap
	 * and 3 for failure. It starts from a reset view state. Clickable views get a click listener
	 * for the URL once a bitmap is shown.
	 */
	private static void load(final ImageViewProgress image,
			final String imageUrl, final LoaderImageOptions options) {
		Bitmap bitmap = null;
		if (image != null) {
			image.setPorterDuffMode(false);
			image.setLoading(false);
			final int width = options.width;
			final int height = options.height;
			final boolean clickable = options.isClickable;
			final OnLoadImageFinishListener mOnLoadImageFinishListener = options.mOnLoadImageFinishListener;
			if (options.progressTextColor != 0)
				image.textColor = options.progressTextColor;
			if (options.foregroundBitmapColor != 0)
				image.foregroundBitmapColor = options.foregroundBitmapColor;
			try {
				if (TextUtils.isEmpty(imageUrl))
					throw new UnCatchException();
				image.setTag(TAG_KEY, imageUrl);
				if ((bitmap = bitmapCache.get(imageUrl, width, height)) != null) {
					image.setImageBitmap(bitmap);
					if (clickable)
						image.setClickListener(imageUrl);
				} else if ((bitmap = Utils.getBitmapFromLocal(imageUrl, width,
						height)) != null) {
					image.setImageBitmap(bitmap);
					if (clickable)
						image.setClickListener(imageUrl);
					bitmapCache.put(imageUrl, width, height, bitmap);
				} else {
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message message) {
							try {
								if (image.getTag(TAG_KEY) != null
										&& imageUrl.equals(String.valueOf(image
												.getTag(TAG_KEY)))) {
									// message.obj is converted through its string form, so any
									// number works, e.g. the Float 0.07f sent below.
									if (message.what == 0) {
										image.setProgress(Float
												.valueOf(String
														.valueOf(message.obj)));
									} else if (message.what == 1) {
										image.loadWidth = width;
										image.setScaleType(ScaleType.CENTER_INSIDE);
										image.init();
									} else if (message.what == 2) {
										image.setPorterDuffMode(false);
										image.setLoading(false);
										if (mOnLoadImageFinishListener == null)
											setImageBitmap(image, message,
													false);
										else
											mOnLoadImageFinishListener
													.setImageBitmap(image,
															imageUrl,
															(Bitmap) message.obj);
										// Loading used CENTER_INSIDE; the finished image is shown
										// cropped to fill the view.
										image.setScaleType(ScaleType.CENTER_CROP);
										if (clickable)
											image.setClickListener(imageUrl);
									} else if (message.what == 3) {
										// Records the failure so later loads of this URL show the
										// error state straight away instead of downloading again.
										errorUrlSet.add(imageUrl);
										image.setPorterDuffMode(false);
										image.setLoading(false);
										image.setScaleType(ScaleType.CENTER_INSIDE);
										Utils.setResourcesDrawable(image,
												R.drawable.abc_spinner_ab_pressed_holo_dark);
										// Tapping retries: the URL leaves errorUrlSet and the
										// public load runs again with the original height and
										// clickable flag; width and colours from options are not
										// carried over.
										image.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												errorUrlSet.remove(imageUrl);
												load(image, imageUrl, height,clickable);
											}
										});
									}
								}
							} catch (Exception e) {
								Tools.printStackTrace("AsyncImageLoader", e);
							}
						}
					};
					// A known failed URL shows the error state without starting a task.
					if (errorUrlSet.contains(imageUrl)) {
						handler.sendEmptyMessage(3);
					} else {
						// The first request for this URL registers the lock and shows the default
						// drawable. If another load is already in flight, the view switches to the
						// loading layout at once with a small starting progress of 0.07.
						if (!imageViewProgressMap.containsKey(imageUrl)) {
							imageViewProgressMap.put(imageUrl, new Object());
							Utils.setResourcesDrawable(image,
									options.defaultPhoto);
						} else {
							handler.sendEmptyMessage(1);
							handler.sendMessage(handler.obtainMessage(0,0.07f));
						}
						pool.execute(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = null;
								try {
									Object mSyncObject = imageViewProgressMap
											.get(imageUrl);
									if (mSyncObject == null)
										mSyncObject = new Object();
									synchronized (mSyncObject) {
										bitmap = bitmapCache.get(imageUrl,width, height);
										if (bitmap == null)
											bitmap = Utils.getBitmapFromLocal(imageUrl, width, height);
										if (bitmap == null && Tools.isHttpUrl(imageUrl)) {
											// Switches to the loading layout only when a download
											// really starts; the handler is passed to the
											// downloader, and code 0 is the progress case it
											// handles.
											handler.sendEmptyMessage(1);
											URLConnectionDownloader.downloadShowProgress(handler, imageUrl);
											bitmap = Utils.getBitmapFromLocal(imageUrl, width, height);
										}
									}
									if (bitmap == null)
										throw new Exception();
									handler.sendMessage(handler.obtainMessage(2, bitmap));
									bitmapCache.put(imageUrl, width, height, bitmap);
								} catch (Exception e) {
									// Any failure, including a missing file for a non-http URL, is
									// reported to the view as code 3.
									Tools.printStackTrace("AsyncImageLoader", e);
									handler.sendEmptyMessage(3);
									Utils.imageRecycled(bitmap);
								} finally {
									imageViewProgressMap.remove(imageUrl);
								}
							}
						});
					}
				}
			} catch (Exception e) {
				setErrorResult(image, bitmap, options, e);
			}
		}
	}

	/**
	 * Loads several URLs into one composite view. The URLs are joined into one key, e.g. "a.png"
	 * and "b.png" give "a.pngb.png", which serves as the view tag and the lock key. A foreground
	 * pass collects cached or local bitmaps. If every URL hits, they are shown at once; otherwise
	 * a pool task collects them again, downloading http URLs, and posts the list.
	 */
	public static void loadImageByOptions(
			final NLCircleSynthesisImageView image,
			final ArrayList<String> imageUrls, final LoaderImageOptions options) {
		if (image == null) return;
		final int width = options.width;
		final int height = options.height;
		final StringBuffer imageUrlKey = new StringBuffer();
		final ArrayList<Bitmap> bmps = new ArrayList<Bitmap>();
		try {
			if (imageUrls == null || imageUrls.size() < 1)
				throw new Exception();
			for (String url : imageUrls) imageUrlKey.append(url);
			image.setTag(R.drawable.abc_ab_stacked_solid_light_holo, imageUrlKey.toString());
			if (!imageViewProgressMap.containsKey(imageUrlKey.toString()))
				imageViewProgressMap.put(imageUrlKey.toString(), new Object());
			// At the first URL missing from both cache and disk, the list is emptied and the
			// default image is shown alone, so the background task rebuilds bmps from the first
			// URL on.
			for (String url : imageUrls) {
				try {
					Bitmap bitmap = bitmapCache.get(url, width, height);
					if (bitmap != null) {
						bmps.add(bitmap);
						continue;
					}
					bitmap = Utils.getBitmapFromLocal(url, width, height);
					if (bitmap != null) {
						bitmapCache.put(url, width, height, bitmap);
						bmps.add(bitmap);
						continue;
					}
					if (bitmap != null)
						continue;
					bmps.clear();
					ArrayList<Bitmap> mTempBitmaps = new ArrayList<Bitmap>();
					mTempBitmaps.add(BitmapFactory.decodeResource(ApplicationUtils.getAppInstance().getResources(), R.drawable.abc_ab_stacked_solid_light_holo));
					image.setImageBitmaps(mTempBitmaps);
					break;
				} catch (Exception e) {
					Tools.printStackTrace("AsyncImageLoader", e);
				}
			}
			// Shows the collected list only if the view's tag still equals this joined key.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (message.what == 1 && imageUrlKey.toString().equals(String.valueOf(image.getTag(R.drawable.abc_ab_stacked_solid_light_holo)))) {
						if (image.getVisibility() == ImageView.VISIBLE) {
							Tools.doAnimationFade(image);
						}
						image.setImageBitmaps(bmps);
					}
				}
			};
			// Only when no URL was missing are the bitmaps shown without a background task.
			if (bmps.size() == imageUrls.size()) {
				image.setImageBitmaps(bmps);
			}else
			pool.execute(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap;
					try {
						Object mSyncObject = imageViewProgressMap.get(imageUrlKey.toString());
						if (mSyncObject == null)
							mSyncObject = new Object();
						synchronized (mSyncObject) {
							ArrayList<String> mTemps = new ArrayList<String>();
							for (String url : imageUrls) {
								bitmap = null;
								try {
									bitmap = bitmapCache.get(url, width, height);
									if (bitmap != null) {
										bmps.add(bitmap);
										continue;
									}
									bitmap = Utils.getBitmapFromLocal(url, width, height);
									if (bitmap != null) {
										bmps.add(bitmap);
										continue;
									} 
									if (Tools.isHttpUrl(url)) {
										URLConnectionDownloader.download(url, Utils.getpath(url));
										bitmap = Utils.getBitmapFromLocal(url, width, height);
										if (bitmap != null) {
											bmps.add(bitmap);
											continue;
										}
									} 
									// URLs that neither decode nor download are collected for one
									// more download after the loop; their bitmaps are not added,
									// so the view may get fewer bitmaps than URLs.
									mTemps.add(url);
								} catch (Exception e) {
									Tools.printStackTrace("AsyncImageLoaderExcepiton", e);
								}
							}
							for (String url : mTemps) {
								try {
									URLConnectionDownloader.download(url, Utils.getpath(url));
								} catch (Exception e) {
									Tools.printStackTrace("AsyncImageLoaderDownload", e);
								}
							}
							mTemps.clear();
						}
						// Sent after the lock is released, so the view shows whatever was
						// collected even if some URLs failed.
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						Tools.printStackTrace("AsyncImageLoaderExcepiton", e);
					} finally {
						imageViewProgressMap.remove(imageUrlKey.toString());
					}
				}
			});
		} catch (Exception e) {
			// Reached for a null or empty URL list or a failure before the task starts; the view
			// gets the error drawable as its only bitmap.
			Tools.printStackTrace("AsyncImageLoader",e);
			bmps.clear();
			bmps.add(BitmapFactory.decodeResource(ApplicationUtils.getAppInstance().getResources(),error_photo));
			image.setImageBitmaps(bmps);
		}
	}

	/**
	 * Fills the same defaults as load, except that isSuitableImage uses the view's size unscaled
	 * rather than 1.2 times it.
	 */
	public static void loadImageViewProgress(final ImageViewProgress image,
			final String imageUrl, final LoaderImageOptions options) {
		if (image != null) {
			if (options.isSuitableImage) {
				options.width = image.getWidth();
				options.height = image.getHeight();
			} else {
				if (options.width == 0)
					options.width = screenWidth;
				if (options.height == 0)
					options.height = screenHeight;
			}
			if (options.defaultPhoto == 0)
				options.defaultPhoto = default_photo;
			if (options.errorPhoto == 0)
				options.errorPhoto = error_photo;
			load(image, imageUrl, options);
		}
	}

	public static void load(final ImageViewProgress image, final String imageUrl,final int height, final boolean clickable) {
		LoaderImageOptions options = new LoaderImageOptions();
		options.height = height;
		options.isClickable = clickable;
		loadImageViewProgress(image, imageUrl, options);
	}

	/**
	 * Resets all shared state; a pool task still running then finds no lock entry and falls back
	 * to a private lock object.
	 */
	public static void clear() {
		errorUrlSet.clear();
		bitmapCache.clear();
		imageViewProgressMap.clear();
	}
	
	public static void clearErrorUrl() {
		errorUrlSet.clear();
	}

	/**
	 * Delegates to the cache's removeAllByKey, which decides which entries match key.
	 */
	public static void clear(String key) {
		bitmapCache.clear(key);
	}

	public static class LoaderImageOptions {
		public boolean isSuitableImage;
		/**
		 * @param width 读取图片的宽度
		 */
		public int width;
		/**
		 * @param height 读取图片的高度
		 */
		public int height;
		/**
		 * @param defaultPhoto 图片的默认图片
		 */
		public int defaultPhoto;
		/**
		 * @param errorPhoto 图片加载出错的图片
		 */
		public int errorPhoto;
		/**
		 * @param isRoundCorner 是否需要切透明的圆角
		 */
		public boolean isRoundCorner;
		/**
		 * @param isClickable 图片是否可以添加点击事件
		 */
		public boolean isClickable;
		/**
		 * @param progressTextColor 进度条文字颜色
		 */
		public int progressTextColor;
		/**
		 * @param foregroundBitmapColor 进度条前景颜色
		 */
		public int foregroundBitmapColor;

		/**
		 * When set, receives the finished bitmap instead of the default display code in both
		 * single-view loaders; the grouped loader does not use it.
		 */
		public OnLoadImageFinishListener mOnLoadImageFinishListener;

	}

	public static interface OnLoadImageFinishListener {
		public void setImageBitmap(ImageView iv, String url, Bitmap bitmap);
	}

	/**
	 * Fades the view in only when it is visible, then displays the bitmap carried in message.obj.
	 */
	static void setImageBitmap(ImageView iv, Message message, boolean isRoundCorner) {
		if (iv.getVisibility() == ImageView.VISIBLE) {
			Tools.doAnimationFade(iv);
		}
		setImageBitmapRoundCorner(iv, (Bitmap) message.obj, isRoundCorner);
	}

	/**
	 * Restores the saved original scale type first, since an earlier error may have set
	 * CENTER_INSIDE. With isRoundCorner the bitmap goes through Utils.toRoundCorner with a radius
	 * argument of 16. A null view or bitmap does nothing.
	 */
	private static void setImageBitmapRoundCorner(ImageView iv, Bitmap bitmap,
			boolean isRoundCorner) {
		if (iv != null && bitmap != null) {
			if (!(iv instanceof NLCircleImageView)) {
				if (iv.getTag(TAG_SCALE_TYPE) != null) {
					iv.setScaleType((ScaleType) iv.getTag(TAG_SCALE_TYPE));
				}
			}
			if (isRoundCorner)
				iv.setImageBitmap(Utils.toRoundCorner(bitmap, 16));
			else
				iv.setImageBitmap(bitmap);
		}
	}

	/**
	 * Logs, recycles the given bitmap if any, then shows the options' error drawable centred; the
	 * view update goes through Utils.runOnUiThread because this is reached from the caller's catch
	 * as well as from handlers.
	 */
	private static void setErrorResult(final ImageView image, Bitmap bitmap,final LoaderImageOptions options, Exception e) {
		Tools.printStackTrace("AsyncImageLoader", e);
		Utils.imageRecycled(bitmap);
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image != null && !(image instanceof NLCircleImageView)) {
					image.setScaleType(ScaleType.CENTER_INSIDE);
					Utils.setResourcesDrawable(image, options.errorPhoto);
				}
			}
		});
	}

	public static BitmapCache getBitmapCache() {
        return bitmapCache;
    }
	
	/**
	 * 图片缓存管理类
	 */
	public static class BitmapCache {
		/**
		 * Passed as a fraction to LruMemoryCache, which decides what it is a fraction of.
		 */
		private final float PERCENT = 0.25f; // 缓存大小的比例
		private LruMemoryCache<String, Bitmap> mMemoryCache;

		public BitmapCache() {
			mMemoryCache = new LruMemoryCache<String, Bitmap>(PERCENT) {
				@Override
				public int getSize(String k, Bitmap value) {
					try {
						return value.getRowBytes() * value.getHeight();
					} catch (Exception e) {
						Tools.printStackTrace("AsyncImageLoader", e);
						return 0;
					}
				}

				@Override
				protected void entryRemoved(boolean evicted, String key,Bitmap oldValue, Bitmap newValue) {
					// A bitmap leaving the cache may still be shown by a view, so it is not
					// recycled here; the garbage collector frees it once no view holds it.
				}
			};
		}

		/**
		 * An existing entry is never replaced, so the first bitmap stored for a key stays until it
		 * is evicted.
		 */
		public void put(String key, Bitmap bitmap) {
			try {
				if (mMemoryCache.get(key) == null)
					mMemoryCache.put(key, bitmap);
			} catch (Exception e) {
				Tools.printStackTrace("BitmapCache", e);
			}
		}

		/**
		 * For example, "photo.jpg" at 720x1280 is stored as "photo.jpg_720_1280", so only a get
		 * with the same width and height finds it.
		 */
		public void put(String key, int width, int height, Bitmap bitmap) {
			if (key != null && bitmap != null)
				put(new StringBuilder(String.valueOf(key)).append("_").append(width).append("_").append(height).toString(), bitmap);
		}

		/**
		 * A null lookup result also calls remove for the key.
		 */
		public Bitmap get(String key) {
			try {
				if (mMemoryCache != null) {
					Bitmap bitmap = mMemoryCache.get(key);
					if (bitmap != null)
						return bitmap;
					else
						mMemoryCache.remove(key);
				}
			} catch (Exception e) {
				Tools.printStackTrace("BitmapCache", e);
			}
			return null;
		}

		/**
		 * Equivalent to get(key, 0, height), matching entries stored with width 0.
		 */
		public Bitmap get(final String key, final int height) {
			return get(new StringBuilder(String.valueOf(key)).append("_").append(0).append("_").append(height).toString());
		}

		public Bitmap get(final String key, final int width, final int height) {
			return get(new StringBuilder(String.valueOf(key)).append("_").append(width).append("_").append(height).toString());
		}

		public void clear() {
			try {
				mMemoryCache.evictAll();
			} catch (Exception e) {
				Tools.printStackTrace("BitmapCache clear", e);
			}
		}

		public void clear(String key) {
			mMemoryCache.removeAllByKey(key);
		}
	}

}
