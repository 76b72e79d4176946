// Stands in for the old Facebook SDK sample helper BaseDialogListener.
package com.facebook.android;

/**
 * Leaves all callbacks abstract, unlike the sample.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {
}
