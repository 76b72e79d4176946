/*
 * Draws a compass bitmap centred on a dimmed view, turned by the angle last passed to
 * setCompassRotation; until an angle is set, it draws the bitmap unturned.
 */
package de.ellazo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.ellazo.outdoor.R;

public class CompassView extends View {
	private Paint mPaint = new Paint();
	private Bitmap compassBmp;
	private int compassWidth;
    private int compassHeight;

	/**
	 * NaN means no angle has been set yet, so onDraw skips the rotation.
	 */
	private float mCurrentAngle = Float.NaN;

    public CompassView(Context context) {
		super(context);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
        if (compassBmp == null){
            compassBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.kompass);
			compassWidth = compassBmp.getWidth();
            compassHeight = compassBmp.getHeight();
		}
	}

    public CompassView(Context context, AttributeSet attr) {
		super(context, attr);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
        if (compassBmp == null){
            compassBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.kompass);
			compassWidth = compassBmp.getWidth();
            compassHeight = compassBmp.getHeight();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int cx = w / 2;
		int cy = h / 2;

		// Moving the origin to the centre makes the later rotate turn about the view's centre, and
		// lets the bitmap be drawn at minus half its size.
		canvas.translate(cx, cy);
		canvas.drawARGB(70, 0, 0, 0);

        if (!Float.isNaN(mCurrentAngle)){
			canvas.rotate(mCurrentAngle);
		}

		// Draw the bitmap centered on the view's center
		canvas.drawBitmap(compassBmp, -(compassWidth / 2),
                -(compassHeight / 2), mPaint);
	}

	/**
	 * Only stores the angle, in degrees; the view must be invalidated by the caller to show it.
	 */
	public void setCompassRotation(float currentAngle) {
		mCurrentAngle = currentAngle;
	}
}
