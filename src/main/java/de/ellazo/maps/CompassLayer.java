/*
 * Drives the compass_layer view from orientation sensor readings. activate registers this object
 * as listener for the default orientation sensor at game rate, and deactivate unregisters it;
 * between the two, each reading updates the views. getView hands back the inflated root so the
 * caller can place it on screen.
 */
package de.ellazo.maps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import de.ellazo.outdoor.R;
import de.ellazo.views.CompassView;

public class CompassLayer implements SensorEventListener {
	private SensorManager mSensorManager;
	private CompassView mCompassView;
	private View mRootView;
	private TextView mTextViewDegrees;
	private TextView mTextViewDirection;

	public CompassLayer(Context context) {
		mRootView = View.inflate(context, R.layout.compass_layer, null);

		mCompassView = (CompassView) mRootView
				.findViewById(R.id.compassLayerCompassView);
		mTextViewDirection = (TextView) mRootView
				.findViewById(R.id.compassLayerDirection);
		mTextViewDegrees = (TextView) mRootView
				.findViewById(R.id.compassLayerDegrees);

		// Only the sensor manager is kept from the context; sensors are not touched until
		// activate.
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

	}

	public CompassLayer activate() {
		// Returns this so activation can be chained onto construction.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
		return this;
	}

	public CompassLayer deactivate() {
		mSensorManager.unregisterListener(this);

		return this;
	}

	public View getView() {
		return mRootView;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For the orientation sensor, values[0] is the azimuth in degrees; the cast truncates, so
		// 44.9 becomes 44.
		int degree = (int) event.values[0];
		String direction = degreeToDirectionString(degree);

		mTextViewDegrees.setText(Integer.toString(degree).concat("°"));
		mTextViewDirection.setText(direction);

		// The negated heading is passed, so a device heading of 90 rotates the dial by -90;
		// invalidate forces a redraw with the new angle.
		mCompassView.setCompassRotation(-degree);
		mCompassView.invalidate();
	}

	/**
	 * Splits the circle into eight sectors of about 45 degrees, each centred on its direction. For
	 * example, 100 gives "O" and 340 gives "N". Values of 337 or more wrap back to "N", and
	 * negative values fall into the first branch.
	 */
	public static String degreeToDirectionString(int degree) {
		String direction;

		if (degree < 23) {
			direction = "N";
		} else if (degree < 68) {
			direction = "NO";
		} else if (degree < 112) {
			direction = "O";
		} else if (degree < 157) {
			direction = "SO";
		} else if (degree < 202) {
			direction = "S";
		} else if (degree < 247) {
			direction = "SW";
		} else if (degree < 292) {
			direction = "W";
		} else if (degree < 337) {
			direction = "NW";
		} else {
			direction = "N";
		}

		return direction;
	}
}
