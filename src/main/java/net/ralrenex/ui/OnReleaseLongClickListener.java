/*
 * One-method callback that ZoomControls uses to say which held button was let go.
 */
package net.ralrenex.ui;

import android.view.View;

public interface OnReleaseLongClickListener {
	/**
	 * Called when a long-pressed button is released.
	 */
	public void onReleaseLongClick(View view);
}
