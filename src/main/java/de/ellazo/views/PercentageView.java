package de.ellazo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A bar filled to a percentage with the positive background, the rest with the negative one,
 * and a label on top. Fills from the left, or from the bottom when taller than wide.
 */
public class PercentageView extends View {

	private Drawable mPositiveBackground = getGradientDrawable(Color.rgb(142, 223, 105), Color.rgb(57, 133, 19));
	private Drawable mNegativeBackground = getGradientDrawable(Color.rgb(240, 197, 202), Color.rgb(223, 200, 204));
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mPercent;
	private String mText = "0 %";

	public PercentageView(Context context) {
		super(context);
		init();
	}

	public PercentageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
	}

	public static Drawable getGradientDrawable(int colorTop, int colorBottom) {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorTop, colorBottom });
	}

	/**
	 * Text size in pixels.
	 */
	public void setTextSize(int size) {
		mTextPaint.setTextSize(size);
		invalidate();
	}

	/**
	 * A null text shows the percentage as label.
	 */
	public void setPercent(int percent, String text) {
		mPercent = Math.max(0, Math.min(100, percent));
		mText = text != null ? text : percent + " %";
		invalidate();
	}

	public void setPositiveBackground(Drawable drawable) {
		mPositiveBackground = drawable;
		invalidate();
	}

	public void setNegativeBackground(Drawable drawable) {
		mNegativeBackground = drawable;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		mNegativeBackground.setBounds(0, 0, w, h);
		mNegativeBackground.draw(canvas);
		if (h > w) {
			mPositiveBackground.setBounds(0, h - h * mPercent / 100, w, h);
		} else {
			mPositiveBackground.setBounds(0, 0, w * mPercent / 100, h);
		}
		mPositiveBackground.draw(canvas);
		canvas.drawText(mText, w / 2f, (h - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
	}
}
