/*
 * Declares a single no-argument callback, onImageTouched, for listeners to implement.
 */
package com.caldevik.guokereader.ui.other;

public interface OnImageTouchedListener {
	public void onImageTouched();
}
