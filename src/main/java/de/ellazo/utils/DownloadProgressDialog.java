/*
 * Shows a non-cancelable dialog, built from the custom_dialog layout, that reports download
 * progress as a percentage, a progress bar and a "loaded / total" byte label. Callers set the
 * total with setBytesToLoad first and then push counts through setLoadedBytes. That method formats
 * both sizes with bytesToString and calls calculateAndSetPercent, which updates the percent text
 * and either the primary or the secondary bar progress. When partition is true, three check rows
 * are made visible in the byte label's text colors, the first one bold, and callers drive them
 * through their getters.
 */
package de.ellazo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ellazo.outdoor.R;

import java.text.DecimalFormat;

public class DownloadProgressDialog extends AlertDialog{

	
	private TextView dialogMessage;
	private TextView percentTextView;
	private TextView bytesTextView;
	private ProgressBar progressBar;
	private ProgressBar progressBarSmall;
	
	/**
	 * Last computed percentage. It is kept between calls, so when the total is 0 the label and bar
	 * repeat this value instead of dividing by zero.
	 */
	private int percentInt = 0;
	private long bytesToLoad = 0;
	private long loadedBytes = 0;
	
	/**
	 * Pattern 0.0 always gives exactly one fractional digit, for example 1.5 or 3.0. It is shared
	 * by every instance because bytesToString is static.
	 */
	private static DecimalFormat formatter = new DecimalFormat("0.0");
	
	/**
	 * calculateAndSetPercent moves the primary bar only for this value. PROGRESS_TWO, or any other
	 * number, moves the secondary progress instead.
	 */
	public final static int PROGRESS_ONE = 1;
	public final static int PROGRESS_TWO = 2;
	
	private CheckedTextView partOneTextView;
	private CheckedTextView partTwoTextView;
	private CheckedTextView partThreeTextView;
	
	public DownloadProgressDialog(Context context, String dialogMessageString, boolean partition) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog, null);
		
		this.dialogMessage = (TextView)layout.findViewById(R.id.dialogMessage);
		this.dialogMessage.setText(dialogMessageString);
		
		this.progressBar = (ProgressBar) layout.findViewById(R.id.dialogProgressBar);
		this.progressBarSmall = (ProgressBar) layout.findViewById(R.id.dialogProgressBarSmall);
		this.percentTextView = (TextView) layout.findViewById(R.id.dialogPercent);
		percentTextView.setText("0 %");
		this.bytesTextView = (TextView) layout.findViewById(R.id.dialogBytes);
		bytesTextView.setText("Initialisiere...");
		
		partOneTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart01);
		partTwoTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart02);
		partThreeTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart03);
		
		// Without partition the three rows keep whatever visibility the layout gives them. Only
		// this branch makes them visible and copies the byte label's colors onto them.
		if(partition)
		{
			partOneTextView.setVisibility(View.VISIBLE);
			partOneTextView.setTextColor(bytesTextView.getTextColors());
			partOneTextView.setTypeface(null, Typeface.BOLD);
			
			partTwoTextView.setVisibility(View.VISIBLE);
			partTwoTextView.setTextColor(bytesTextView.getTextColors());
			
			partThreeTextView.setVisibility(View.VISIBLE);
			partThreeTextView.setTextColor(bytesTextView.getTextColors());
		}
		
		this.setView(layout);
		// Back presses and outside touches do not close the dialog, so the caller must dismiss it
		// when the work ends.
		this.setCancelable(false);
		
	}

	public TextView getDialogMessage() {
		return dialogMessage;
	}


	public void setDialogMessage(TextView dialogMessage) {
		this.dialogMessage = dialogMessage;
	}


	public TextView getPercentTextView() {
		return percentTextView;
	}


	public TextView getBytesTextView() {
		return bytesTextView;
	}


	public ProgressBar getProgressBar() {
		return progressBar;
	}


	public ProgressBar getProgressBarSmall() {
		return progressBarSmall;
	}


	/**
	 * Stores the count, then refreshes the byte label before the percentage. If setBytesToLoad was
	 * not called first, the label reads "x / 0 Byte" and the percent keeps its previous value.
	 */
	public void setLoadedBytes(long loadedBytes, int whichProgress) {
		this.loadedBytes = loadedBytes;
		this.bytesTextView.setText(bytesToString(this.loadedBytes) + " / " + bytesToString(bytesToLoad));
		calculateAndSetPercent(whichProgress);
	}

	private void calculateAndSetPercent(int whichProgress)
	{
		if(bytesToLoad != 0)
		{
			// Example: 512000 of 2048000 bytes gives 25.0, which rounds to 25. Likewise 1 of 3
			// gives 33.33, which rounds to 33.
			double percentDouble = (loadedBytes * 100.0) / bytesToLoad;
			percentInt = (int)Math.round(percentDouble);
			percentTextView.setText(Integer.toString(percentInt) + " %");
		}
		else
		{
			percentTextView.setText(Integer.toString(percentInt) + " %");
		}
		if(whichProgress == PROGRESS_ONE)
		{
			progressBar.setProgress(percentInt);
		}
		else
		{
			progressBar.setSecondaryProgress(percentInt);
		}
		
	}
	
	/**
	 * Divides by 1024 at each step while the value is strictly greater than 1024, stopping at GB.
	 * So 1024 stays "1024 Byte", 1536 becomes "1.5 KB" and 3145728 becomes "3.0 MB".
	 */
	public static String bytesToString(long bytes)
	{
		String toReturn;
		
		if(bytes > 1024)
		{
			double doubleBytes = bytes / 1024.0;
			
			if(doubleBytes > 1024)
			{
				doubleBytes = doubleBytes / 1024;
				
				if(doubleBytes > 1024)
				{
					doubleBytes = doubleBytes / 1024;

					toReturn = formatter.format(doubleBytes) + " GB";
				}
				else
				{
					toReturn = formatter.format(doubleBytes) + " MB";
				}
			}
			else
			{
				toReturn = formatter.format(doubleBytes) + " KB";
			}
		}
		else
		{
			toReturn = bytes + " Byte"; 
		}
		
		return toReturn;
	}

	public void setBytesToLoad(long bytesToLoad) {
		this.bytesToLoad = bytesToLoad;
	}

	public CheckedTextView getPartOneTextView() {
		return partOneTextView;
	}

	public CheckedTextView getPartTwoTextView() {
		return partTwoTextView;
	}

	public CheckedTextView getPartThreeTextView() {
		return partThreeTextView;
	}

	/**
	 * Sets the primary bar, the percent text and the byte label back to zero for the current
	 * total. The secondary progress is left as it was.
	 */
	public void resetProgressOne() {
		setLoadedBytes(0, PROGRESS_ONE);
		
	}
	
	
	
}
