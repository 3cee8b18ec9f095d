/*
 * Pairs a page index with its decoded Bitmap; the one-argument constructor leaves image null.
 */
package net.ralrenex.resource;

import android.graphics.Bitmap;

/**
 * ImageLoader用の画像を保持する
 *
 */
public class ImageHolder {

  public int index;
  public Bitmap image;

  public ImageHolder(int index, Bitmap image) {
    super();
    this.index = index;
    this.image = image;
  }

  public ImageHolder(int index) {
    super();
    this.index = index;
  }

}
