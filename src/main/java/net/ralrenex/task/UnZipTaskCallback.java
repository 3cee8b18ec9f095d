/*
 * Receives UnZipTask outcomes on the UI thread: either the decoded page with its target view, or a
 * string-resource id for the failure message.
 */
package net.ralrenex.task;

import android.graphics.Bitmap;

import net.ralrenex.ui.ScalableImageView;

public interface UnZipTaskCallback {
  /**
   * 画像の読み込みが完了時に呼び出される
   * @param image
   * @param targetView
   */
  public void onLoadImage(Bitmap image, ScalableImageView targetView);

  /**
   * 画像の読み込みに失敗した時に呼び出される
   * @param messageId
   */
  public void onFailedLoadImage(int messageId);

}
