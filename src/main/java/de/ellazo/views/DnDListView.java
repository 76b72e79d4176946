package de.ellazo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.ellazo.outdoor.R;

/**
 * ListView whose rows can be dragged by their drag indicator; a picture of the row follows the finger.
 */
public class DnDListView extends ListView {

	public interface DragPixelListener {
		void startDragging(int itemPosition, int x, int y);

		void drag(int x, int y);

		/**
		 * itemPositionTo is -1 when the drop is not over a row.
		 */
		void stopDragging(int itemPositionFrom, int itemPositionTo, int x, int y);
	}

	private DragPixelListener mDragPixelListener;
	private int mDragPosition = INVALID_POSITION;
	private Bitmap mDragBitmap;
	private int mDragOffsetY;
	private int mDragY;
	private final Paint mDragPaint = new Paint();

	public DnDListView(Context context) {
		super(context);
		mDragPaint.setAlpha(180);
	}

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(180);
	}

	public void setDragPixelListener(DragPixelListener listener) {
		mDragPixelListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDragPixelListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View indicator = row.findViewById(R.id.dndItem_dragIndicator);
				if (indicator != null && indicator.getVisibility() == View.VISIBLE) {
					Rect hit = new Rect();
					indicator.getHitRect(hit);
					offsetDescendantRectToMyCoords((View) indicator.getParent(), hit);
					if (x >= hit.left && x < hit.right) {
						mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
						row.draw(new Canvas(mDragBitmap));
						mDragOffsetY = y - row.getTop();
						mDragY = y;
						mDragPosition = position;
						mDragPixelListener.startDragging(position, x, y);
						invalidate();
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragY = y;
			mDragPixelListener.drag(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = mDragPosition;
			int to = pointToPosition(getWidth() / 2, y);
			mDragPosition = INVALID_POSITION;
			mDragBitmap = null;
			invalidate();
			mDragPixelListener.stopDragging(from, to, x, y);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
		}
	}
}
