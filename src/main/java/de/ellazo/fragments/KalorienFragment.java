/*
 * Builds a small calorie calculator in code: an activity spinner, weight and duration fields, a
 * button and a result line. The activity is preselected by matching keyword patterns against the
 * category type, and the duration is prefilled from the argument. Each button press recomputes the
 * estimate from the current field values.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Calorie estimate for a tour: kcal = MET(activity) x weight (kg) x duration (h). The activity is
 * preselected from the category type, the duration from the tour time in minutes.
 */
public class KalorienFragment extends Fragment implements View.OnClickListener {

	/**
	 * NAMES, METS and KEYS are parallel arrays: an activity's spinner index is also its MET index
	 * and its pattern index, so all three must keep the same length and order.
	 */
	private static final String[] NAMES = { "Wandern", "Bergsteigen", "Radfahren", "Mountainbiken",
			"Rennrad", "Laufen", "Skitour", "Langlauf", "Schneeschuhwandern", "Klettern" };
	private static final double[] METS = { 6.0, 7.5, 8.0, 8.5, 10.0, 9.8, 8.0, 9.0, 8.0, 8.0 };
	// Matched against the lower-case category type, from the last entry down; no match is hiking.
	private static final String[] KEYS = { "hiking", "mountaineering|alpine", "cycl|bike", "mountainbik|transalp|mtb",
			"racing", "run|jog", "skitour|skimountain", "crosscountry|langlauf|nordic", "snowshoe",
			"climb|ferrata" };

	private Spinner sport;
	private EditText weight;
	private EditText duration;
	private TextView result;

	public static KalorienFragment newInstance(String categoryType, int durationMinutes) {
		KalorienFragment f = new KalorienFragment();
		Bundle args = new Bundle();
		args.putString("categoryType", categoryType);
		args.putInt("duration", durationMinutes);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 density-independent pixels to screen pixels, for example 32 at density 2.0.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		ll.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(getActivity());
		title.setText("Kalorien berechnen");
		title.setTextSize(20);
		ll.addView(title);

		sport = new Spinner(getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, NAMES);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sport.setAdapter(adapter);
		sport.setSelection(activityIndex(getArguments().getString("categoryType")));
		ll.addView(sport);

		// The weight field is prefilled with 75 kg. Both fields use the number input class.
		weight = addNumberField(ll, "Gewicht (kg)", 75);
		duration = addNumberField(ll, "Dauer (Minuten)", getArguments().getInt("duration"));

		Button button = new Button(getActivity());
		button.setText("Berechnen");
		button.setOnClickListener(this);
		ll.addView(button);

		result = new TextView(getActivity());
		result.setTextSize(20);
		ll.addView(result);
		return ll;
	}

	private EditText addNumberField(LinearLayout ll, String label, int value) {
		TextView tv = new TextView(getActivity());
		tv.setText(label);
		ll.addView(tv);
		EditText et = new EditText(getActivity());
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setText(String.valueOf(value));
		ll.addView(et);
		return et;
	}

	private static int activityIndex(String categoryType) {
		if (categoryType != null) {
			String type = categoryType.toLowerCase(Locale.ENGLISH);
			// Scans from the end so the more specific patterns win. A type "mountainbike" also
			// contains "bike" (index 2), but "mountainbik" (index 3) is matched first. The loop
			// stops above 0, so hiking is only reached as the fallback.
			for (int i = KEYS.length - 1; i > 0; i--) {
				// find matches anywhere in the string, and the '|' in a key separates
				// alternatives.
				if (Pattern.compile(KEYS[i]).matcher(type).find())
					return i;
			}
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		try {
			double kg = Double.parseDouble(weight.getText().toString());
			// Converts minutes to hours: 90 becomes 1.5.
			double hours = Double.parseDouble(duration.getText().toString()) / 60;
			// Example: hiking (MET 6.0), 75 kg and 90 minutes give 6.0 x 75 x 1.5 = 675 kcal.
			long kcal = Math.round(METS[sport.getSelectedItemPosition()] * kg * hours);
			result.setText("Verbrauch: ca. " + kcal + " kcal");
		} catch (NumberFormatException e) {
			// An empty field makes parseDouble throw, so the result line asks for input instead.
			result.setText("Bitte Gewicht und Dauer eingeben.");
		}
	}
}
