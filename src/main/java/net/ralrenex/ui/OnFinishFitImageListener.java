/*
 * One-method callback interface, called without arguments once image fitting ends.
 */
package net.ralrenex.ui;

public interface OnFinishFitImageListener {
	/**
	 * Called when ScalableImageView has finished fitting its image.
	 */
	public void onFinishFitImage();
}
