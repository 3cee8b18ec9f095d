/*
 * Sets a bitmap as the system wallpaper on AsyncTask's background thread, then reports true or
 * false to the callback on the UI thread. Only the first bitmap passed to execute is used.
 */
package net.ralrenex.task;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;

import net.ralrenex.util.Log;

/**
 * 非同期的に画像を壁紙に設定するタスク
 *
 * @param #0 壁紙にするBitmap
 */
public class SetWallpaperTask extends AsyncTask<Bitmap, Void, Boolean> {
  private Context context;
  private SetWallpaperTaskCallback callback;

  public SetWallpaperTask(Context context, SetWallpaperTaskCallback callback) {
    super();
    this.context = context;
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(Bitmap... params) {
    try {
      WallpaperManager.getInstance(context).setBitmap(params[0]);
      return true;
    } catch (IOException e) {
      Log.w(e);
      return false;
    }
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onSetWallpaper(result);
  }
}
