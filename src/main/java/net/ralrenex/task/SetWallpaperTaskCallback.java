/*
 * Callback reporting whether a wallpaper-setting task completed.
 */
package net.ralrenex.task;

public interface SetWallpaperTaskCallback {
  public void onSetWallpaper(boolean completed);
}
