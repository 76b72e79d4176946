package de.ellazo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.actionbarsherlock.view.ActionMode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.ellazo.outdoor.R;

/**
 * Overlay over the map that frames the area to be saved offline and dims the rest.
 */
public class MapSavingView extends View {

	private final GoogleMap mMap;
	private final Paint mShadePaint = new Paint();
	private final Paint mFramePaint = new Paint();
	private int mHeightPadding;

	public MapSavingView(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		mShadePaint.setColor(Color.argb(100, 0, 0, 0));
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public void setActionMode(ActionMode mode) {
		mode.setTitle(getContext().getString(R.string.Offline_speichern));
	}

	/**
	 * Height at the bottom of the parent that the map shows behind other views; the frame stays above it.
	 */
	public void setHeightPadding(int px) {
		mHeightPadding = px;
		invalidate();
	}

	/**
	 * The frame in view (and map) pixels: a tenth of the shorter side inset from the visible area.
	 */
	private Rect getFrame() {
		int h = getHeight();
		if (getParent() instanceof View) {
			h = Math.min(h, ((View) getParent()).getHeight() - mHeightPadding);
		}
		int inset = Math.min(getWidth(), h) / 10;
		return new Rect(inset, inset, getWidth() - inset, h - inset);
	}

	public LatLngBounds getSavingArea() {
		Rect frame = getFrame();
		Projection projection = mMap.getProjection();
		LatLng northWest = projection.fromScreenLocation(new Point(frame.left, frame.top));
		LatLng southEast = projection.fromScreenLocation(new Point(frame.right, frame.bottom));
		return new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude), new LatLng(northWest.latitude, southEast.longitude));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect f = getFrame();
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w, f.top, mShadePaint);
		canvas.drawRect(0, f.bottom, w, h, mShadePaint);
		canvas.drawRect(0, f.top, f.left, f.bottom, mShadePaint);
		canvas.drawRect(f.right, f.top, w, f.bottom, mShadePaint);
		canvas.drawRect(f, mFramePaint);
	}
}
