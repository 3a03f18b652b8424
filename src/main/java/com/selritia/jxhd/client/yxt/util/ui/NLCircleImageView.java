/*
 * Draws the view's drawable as a center-cropped circle inside the padded area, with an optional
 * ring border on top. onDraw turns the drawable into a bitmap, taking a BitmapDrawable's bitmap
 * directly and rendering any other drawable once into a cached bitmap. The static drawCircleBitmap
 * then fills a circle through a scaled, centered BitmapShader. The border is drawn only when its
 * color is not fully transparent and its width is positive, so with the default transparent color
 * the image fills the whole circle.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按中心裁剪画在圆内，外加一圈边框（setBorderColor）。
 */
public class NLCircleImageView extends ImageView
{
	private static final int DEFAULT_BORDER_COLOR = Color.TRANSPARENT;
	private static final float DEFAULT_BORDER_WIDTH_DP = 2f;

	private int borderColor = DEFAULT_BORDER_COLOR;
	private float borderWidth;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	/** 非BitmapDrawable转换后的缓存 */
	private Drawable convertedDrawable;
	private Bitmap convertedBitmap;

	public NLCircleImageView(Context context)
	{
		super(context);
		init();
	}

	public NLCircleImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public NLCircleImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// The default border width is 2 dp converted to pixels; setBorderWidth takes pixels
		// directly.
		borderWidth = DEFAULT_BORDER_WIDTH_DP * getResources().getDisplayMetrics().density;
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * 边框颜色
	 */
	public void setBorderColor(int borderColor)
	{
		if (this.borderColor != borderColor)
		{
			this.borderColor = borderColor;
			invalidate();
		}
	}

	public int getBorderColor()
	{
		return borderColor;
	}

	/**
	 * 边框宽度（像素）
	 */
	public void setBorderWidth(float borderWidth)
	{
		this.borderWidth = borderWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Drawable drawable = getDrawable();
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable || drawable == null)
		{
			bitmap = getBitmap(drawable);
		}
		else
		{
			// The converted bitmap is reused while getDrawable() returns the same object, so a
			// non-bitmap drawable is rendered only once instead of on every frame.
			if (drawable != convertedDrawable)
			{
				convertedDrawable = drawable;
				convertedBitmap = getBitmap(drawable);
			}
			bitmap = convertedBitmap;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0)
		{
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;
		boolean hasBorder = Color.alpha(borderColor) != 0 && borderWidth > 0;
		// With a border, the image circle shrinks by the border width so that the ring surrounds
		// the image rather than covering it.
		float imageRadius = hasBorder ? radius - borderWidth : radius;

		if (bitmap != null && !bitmap.isRecycled() && imageRadius > 0)
		{
			drawCircleBitmap(canvas, bitmap, cx, cy, imageRadius, bitmapPaint, shaderMatrix);
		}
		if (hasBorder)
		{
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke is centered on its path, so drawing at radius - borderWidth/2 keeps the
			// whole ring inside the view.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}

	/**
	 * 把bitmap按中心裁剪画在圆内
	 */
	public static void drawCircleBitmap(Canvas canvas, Bitmap bitmap, float cx, float cy, float radius,
			Paint paint, Matrix matrix)
	{
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		float size = radius * 2;
		// The larger of the two scale factors makes the bitmap cover the circle on both axes. For
		// radius 50 and a 200x100 bitmap this gives max(0.5, 1) = 1, and the translation centers
		// the bitmap so that 50 px on each side fall outside the circle.
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);
		// The shader is removed afterwards so the passed paint is left without it.
		paint.setShader(null);
	}

	/**
	 * Drawable转为Bitmap（BitmapDrawable直接取，其它画到新Bitmap上）
	 */
	public static Bitmap getBitmap(Drawable drawable)
	{
		if (drawable == null)
		{
			return null;
		}
		if (drawable instanceof BitmapDrawable)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables with no intrinsic size are rendered into a 2x2 bitmap, which the shader then
		// stretches to fill the circle.
		if (width <= 0 || height <= 0)
		{
			width = 2;
			height = 2;
		}
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
			return bitmap;
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
	}
}
