/*
 * Draws loading progress over an image. init() turns the loading state on at zero, setProgress()
 * moves it, and setLoading(false) removes the overlay. While loading, onDraw covers the unloaded
 * top part with the foreground color, then draws a faint full ring, a bright arc for the progress
 * and the percentage in the center. The color fields are resolved on every draw, so changes take
 * effect on the next redraw. setClickListener opens TouchImageActivity with the given image URL.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selritia.jxhd.client.yxt.activity.album.TouchImageActivity;

/**
 * 显示下载进度的ImageView（AsyncImageLoader使用）：
 * 加载中（init() 之后）在图片上盖一层前景色，并画进度圆环和百分比；setLoading(false) 后只显示图片。
 * textColor / foregroundBitmapColor 可以是颜色值，也可以是颜色资源id。
 */
public class ImageViewProgress extends ImageView
{
	private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
	private static final int DEFAULT_FOREGROUND_COLOR = 0x88000000;

	/** 进度文字颜色（颜色值或颜色资源id） */
	public int textColor = DEFAULT_TEXT_COLOR;

	/** 进度前景色（颜色值或颜色资源id） */
	public int foregroundBitmapColor = DEFAULT_FOREGROUND_COLOR;

	/** 正在加载的图片宽度（像素），用于限制进度圆环的大小；0 表示不限制 */
	public int loadWidth = 0;

	/** 0..1 */
	private float progress = 0;

	private boolean isLoading = false;

	private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringRect = new RectF();

	public ImageViewProgress(Context context)
	{
		super(context);
		initPaint();
	}

	public ImageViewProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}

	public ImageViewProgress(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint()
	{
		ringPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * 进入加载状态，进度从0开始
	 */
	public void init()
	{
		progress = 0;
		isLoading = true;
		invalidate();
	}

	/**
	 * 下载进度
	 * 
	 * @param progress
	 *            0..1
	 */
	public void setProgress(float progress)
	{
		// Out-of-range values are clamped, so 1.3 draws as 100% and -0.2 as 0%; every call
		// triggers a redraw.
		if (progress < 0)
		{
			progress = 0;
		}
		else if (progress > 1)
		{
			progress = 1;
		}
		this.progress = progress;
		invalidate();
	}

	public float getProgress()
	{
		return progress;
	}

	/**
	 * 是否显示加载进度
	 */
	public void setLoading(boolean isLoading)
	{
		this.isLoading = isLoading;
		invalidate();
	}

	public boolean isLoading()
	{
		return isLoading;
	}

	/**
	 * true：整张图片用前景色着色（PorterDuff SRC_ATOP）；false：原样显示
	 */
	public void setPorterDuffMode(boolean isPorterDuffMode)
	{
		if (isPorterDuffMode)
		{
			setColorFilter(resolveColor(foregroundBitmapColor), PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			clearColorFilter();
		}
	}

	/**
	 * 点击图片时打开大图查看
	 */
	public void setClickListener(final String imageUrl)
	{
		if (TextUtils.isEmpty(imageUrl))
		{
			setOnClickListener(null);
			return;
		}
		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Context context = v.getContext();
				Intent intent = new Intent(context, TouchImageActivity.class);
				intent.putExtra("imageUrl", imageUrl);
				// Starting an activity from a context that is not an Activity needs
				// FLAG_ACTIVITY_NEW_TASK; an Activity context starts it in the current task.
				if (!(context instanceof Activity))
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		});
	}

	/**
	 * 颜色资源id转为颜色值
	 */
	private int resolveColor(int value)
	{
		// A value whose top byte is 0x7f is tried as a color resource id; if the lookup throws,
		// the same number is used as a color, and any other value is used directly.
		if ((value >>> 24) == 0x7f)
		{
			try
			{
				return getResources().getColor(value);
			}
			catch (Exception e)
			{
				// 不是资源id，按颜色值使用
			}
		}
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (!isLoading)
		{
			return;
		}
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0)
		{
			return;
		}

		// 未加载部分（上面 1-progress）盖前景色
		foregroundPaint.setColor(resolveColor(foregroundBitmapColor));
		// The cover shrinks from the bottom up as progress grows: at a height of 300 and progress
		// 0.4 it covers rows 0 to 180.
		canvas.drawRect(0, 0, width, height * (1 - progress), foregroundPaint);

		// 进度圆环
		float size = Math.min(width, height);
		if (loadWidth > 0)
		{
			size = Math.min(size, loadWidth);
		}
		// The radius starts at one eighth of the smaller side (capped by loadWidth when set), is
		// raised to at least 16 dp and then kept 2 dp inside half the smaller side. For 400x300 px
		// at density 2 this gives 300/8 = 37.5, above the 32 px floor and below 146, so 37.5. A
		// non-positive result skips the ring and the text.
		float radius = size / 8f;
		float density = getResources().getDisplayMetrics().density;
		radius = Math.max(radius, 16 * density);
		radius = Math.min(radius, Math.min(width, height) / 2f - 2 * density);
		if (radius <= 0)
		{
			return;
		}
		float cx = width / 2f;
		float cy = height / 2f;
		int color = resolveColor(textColor);
		// One paint draws the ring at alpha 80 and then the arc at full alpha, starting at the top
		// (-90 degrees) and sweeping 360 * progress, so 0.4 sweeps 144 degrees.
		ringPaint.setStrokeWidth(Math.max(2, radius / 8));
		ringPaint.setColor(color);
		ringPaint.setAlpha(80);
		canvas.drawCircle(cx, cy, radius, ringPaint);
		ringPaint.setAlpha(255);
		ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(ringRect, -90, 360 * progress, false, ringPaint);

		// 百分比
		textPaint.setColor(color);
		textPaint.setTextSize(radius * 0.6f);
		// Shifting the baseline by half of descent plus ascent centers the text vertically on cy;
		// the text size is 0.6 of the radius.
		float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText((int) (progress * 100) + "%", cx, textY, textPaint);
	}
}
