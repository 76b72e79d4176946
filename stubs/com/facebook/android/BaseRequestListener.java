// Stands in for the old Facebook SDK sample helper BaseRequestListener.
package com.facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
