/*
 * Edits the routing options (speed, one of four cost choices and a round-tour toggle) and writes
 * each change straight into the RoutingContainer singleton. The values found on entry are kept in
 * oldSpeed, oldCostf and oldRoundTour and carried across instance-state saves. The reset menu item
 * restores these values, and onBackPressed compares against them to clear calculated results. The
 * check images mirror the container state; organizeLayout sets them from it.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.ellazo.Routing;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.outdoor.R;

public class TourPlanningWayOptionsFragment extends SherlockFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private RoutingContainer routingContainer;
	
	private SeekBar seekBar;
	
	private RelativeLayout bikeNetworkLayout;
	private ImageView bikeNetworkCheck;
	private RelativeLayout shortWayLayout;
	private ImageView shortWayCheck;
	private RelativeLayout fastWayLayout;
	private ImageView fastWayCheck;
	private RelativeLayout flatWayLayout;
	private ImageView flatWayCheck;
	private RelativeLayout roundTourLayout;
	private ImageView roundTourCheck;
	
	private TextView speed;
	
	/**
	 * Baseline captured when the screen first opens; it is restored from the bundle so that
	 * recreation does not overwrite it with values the user already edited.
	 */
	private int oldSpeed;
	private int oldCostf;
	private boolean oldRoundTour;

	// Overriden methods
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		routingContainer = RoutingContainer.instance();
		
		// Needed so onCreateOptionsMenu is called and the reset item appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		ScrollView rootLayout = (ScrollView) inflater.inflate(R.layout.tourplanning_wayoptions, null);

		seekBar = (SeekBar)rootLayout.findViewById(R.id.tourplanning_options_seekbar);
		speed = (TextView)rootLayout.findViewById(R.id.tourplanning_options_speed_text);
		
		bikeNetworkLayout = (RelativeLayout)rootLayout.findViewById(R.id.tourplanning_options_bikenetwork_btn);
		bikeNetworkCheck = (ImageView)rootLayout.findViewById(R.id.tourplanning_options_bikenetwork_check);
		
		shortWayLayout = (RelativeLayout)rootLayout.findViewById(R.id.tourplanning_options_shortway_btn);
		shortWayCheck = (ImageView)rootLayout.findViewById(R.id.tourplanning_options_shortway_check);
		
		fastWayLayout = (RelativeLayout)rootLayout.findViewById(R.id.tourplanning_options_fastway_btn);
		fastWayCheck = (ImageView)rootLayout.findViewById(R.id.tourplanning_options_fastway_check);
		
		flatWayLayout = (RelativeLayout)rootLayout.findViewById(R.id.tourplanning_options_flatway_btn);
		flatWayCheck = (ImageView)rootLayout.findViewById(R.id.tourplanning_options_flatway_check);
		
		roundTourLayout = (RelativeLayout)rootLayout.findViewById(R.id.tourplanning_options_roundtour_btn);
		roundTourCheck = (ImageView)rootLayout.findViewById(R.id.tourplanning_options_roundtour_check);
		
		return rootLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		seekBar.setOnSeekBarChangeListener(this);
		
		bikeNetworkLayout.setOnClickListener(this);
		shortWayLayout.setOnClickListener(this);
		fastWayLayout.setOnClickListener(this);
		flatWayLayout.setOnClickListener(this);
		roundTourLayout.setOnClickListener(this);
		
		// A speed of 0 counts as unset and is filled from the selected network's default before
		// the baseline is taken.
		if (routingContainer.getSpeed() == 0)
			routingContainer.setSpeed(Routing.getSelectedRoutingNetwork().getSpeed());
		
		// The key check tells a bundle written by onSaveInstanceState apart from one that has no
		// baseline.
		if (savedInstanceState != null && savedInstanceState.containsKey("oldSpeed")) {
			oldSpeed = savedInstanceState.getInt("oldSpeed");
			oldCostf = savedInstanceState.getInt("oldCostf");
			oldRoundTour = savedInstanceState.getBoolean("oldRoundTour");
		} else {
			oldSpeed = routingContainer.getSpeed();
			oldCostf = routingContainer.getCostf();
			oldRoundTour = routingContainer.isRoundTour();
		}

		this.organizeLayout();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("oldSpeed", oldSpeed);
		outState.putInt("oldCostf", oldCostf);
		outState.putBoolean("oldRoundTour", oldRoundTour);
	}

	// Interface Methods
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is zero-based and speed is progress + 1: progress 0 gives 1 km/h, progress 24
		// gives 25 km/h. This also runs when organizeLayout calls setProgress and the value
		// changes.
		speed.setText(progress + 1 + " km/h");
		routingContainer.setSpeed(progress + 1);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	

	@Override
	public void onClick(View v) {

		// The four cost choices act as a radio group. Clicking the checked one does nothing;
		// clicking another checks it, hides the rest and sets costf.
		if (v == bikeNetworkLayout) {
			if (bikeNetworkCheck.getVisibility() == ImageView.GONE) {
				this.removeUnchecked(bikeNetworkCheck);
				routingContainer.setCostf(Routing.NETWORK);
			}
		}

		else if (v == shortWayLayout) {
			if (shortWayCheck.getVisibility() == ImageView.GONE) {
				this.removeUnchecked(shortWayCheck);
				routingContainer.setCostf(Routing.SHORTWAY);
			}
		}

		else if (v == fastWayLayout) {
			if (fastWayCheck.getVisibility() == ImageView.GONE) {
				this.removeUnchecked(fastWayCheck);
				routingContainer.setCostf(Routing.FASTWAY);
			}
		}
		
		else if (v == flatWayLayout)  {
			if (flatWayCheck.getVisibility() == ImageView.GONE) {
				this.removeUnchecked(flatWayCheck);
				routingContainer.setCostf(Routing.FLATWAY);
			}
		}
		
		else if (v == roundTourLayout)  {
			// Round tour toggles independently of the cost choice.
			if (roundTourCheck.getVisibility() == ImageView.GONE) {
				roundTourCheck.setVisibility(ImageView.VISIBLE);
				routingContainer.setRoundTour(true);
			}
			else {
				roundTourCheck.setVisibility(ImageView.GONE);
				routingContainer.setRoundTour(false);
			}
		}
	}

	/**
	 * Shows the check for the given image and hides the other three cost checks; the round-tour
	 * check is left untouched.
	 */
	private void removeUnchecked(ImageView image) {
		if (image == bikeNetworkCheck) 	bikeNetworkCheck.setVisibility(ImageView.VISIBLE);
		else 							bikeNetworkCheck.setVisibility(ImageView.GONE);
		
		if (image == shortWayCheck)		shortWayCheck.setVisibility(ImageView.VISIBLE);
		else 							shortWayCheck.setVisibility(ImageView.GONE);

		if (image == fastWayCheck)		fastWayCheck.setVisibility(ImageView.VISIBLE);
		else 							fastWayCheck.setVisibility(ImageView.GONE);

		if (image == flatWayCheck)		flatWayCheck.setVisibility(ImageView.VISIBLE);
		else 							flatWayCheck.setVisibility(ImageView.GONE);
	}
	
	/**
	 * Only turns checks on and never hides them, so a caller that changes state first hides all of
	 * them, as the reset does.
	 */
	private void organizeLayout() {
		
		// Inverse of the progress + 1 mapping: speed 15 gives progress 14.
		seekBar.setProgress(routingContainer.getSpeed() - 1);
		speed.setText(routingContainer.getSpeed() + " km/h");
		
		if (routingContainer.getCostf() == Routing.NETWORK) bikeNetworkCheck.setVisibility(ImageView.VISIBLE);
		if (routingContainer.getCostf() == Routing.SHORTWAY) shortWayCheck.setVisibility(ImageView.VISIBLE);
		if (routingContainer.getCostf() == Routing.FASTWAY) fastWayCheck.setVisibility(ImageView.VISIBLE);
		if (routingContainer.getCostf() == Routing.FLATWAY) flatWayCheck.setVisibility(ImageView.VISIBLE);
		
		if (routingContainer.isRoundTour()) roundTourCheck.setVisibility(ImageView.VISIBLE);
	}
	
	public void onBackPressed() {
		
		// Any difference from the baseline clears results; changing a value and then setting it
		// back leaves them in place.
		if (oldCostf != routingContainer.getCostf() || oldRoundTour != routingContainer.isRoundTour() || oldSpeed != routingContainer.getSpeed())
			// Changed options invalidate the previously calculated results
			routingContainer.clearResults();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is what onOptionsItemSelected checks for the reset.
		menu.add(0, 1, 0, getString(R.string.Zuruecksetzen));
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reset writes the baseline back and hides every check before organizeLayout, since that
		// method only makes checks visible; returns true as handled.
		if (item.getItemId() == 1) {
			routingContainer.setSpeed(oldSpeed);
			routingContainer.setCostf(oldCostf);
			routingContainer.setRoundTour(oldRoundTour);
			
			bikeNetworkCheck.setVisibility(ImageView.GONE);
			shortWayCheck.setVisibility(ImageView.GONE);
			fastWayCheck.setVisibility(ImageView.GONE);
			flatWayCheck.setVisibility(ImageView.GONE);
			roundTourCheck.setVisibility(ImageView.GONE);
			
			this.organizeLayout();
		}
		else return super.onOptionsItemSelected(item);
		
		return true;
	}
}
