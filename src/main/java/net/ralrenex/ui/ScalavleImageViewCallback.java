/*
 * Lets a host turn pages when ScalableImageView is dragged past a third of its width, and toggle
 * controls.
 */
package net.ralrenex.ui;

public interface ScalavleImageViewCallback {

	public void moveLeftPage(float left, float scale);
	public void moveRightPage(float right, float scale);
	public boolean hasLeftPage();
	public boolean hasRightPage();
	public void toggleVisibleControls();
	public void back();
	public void forward();
	public void lastPage();
	public void onFinishFitImage();
}
