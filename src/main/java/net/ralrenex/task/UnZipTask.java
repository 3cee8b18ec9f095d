/*
 * Decodes one page image off the UI thread. doInBackground builds a ZipResouceManager from the
 * path and password params, checks the page index, and wraps the Bitmap or an error resource id in
 * an AsyncTaskResult. onPostExecute passes that to the callback together with targetView.
 */
package net.ralrenex.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.zip.ZipException;

import net.ralrenex.R;
import net.ralrenex.resource.ZipResouceManager;
import net.ralrenex.ui.ScalableImageView;

/**
 * 非同期的にZIPファイルから画像を展開するタスク
 *
 * @param #0 ZIPファイルのパス
 * @param #1 展開対象のZIPファイルのパスワード
 */
public class UnZipTask extends AsyncTask<String, Void, AsyncTaskResult<Bitmap>> {

  private int index;
  private UnZipTaskCallback callback;
  private ScalableImageView targetView;

  public UnZipTask(int index, UnZipTaskCallback callback, ScalableImageView targetView) {
    super();
    this.index = index;
    this.callback = callback;
    this.targetView = targetView;
  }



  @Override
  protected void onPreExecute() {

  }

  @Override
  protected AsyncTaskResult<Bitmap> doInBackground(String... params) {
    Bitmap result = null;
    AsyncTaskResult<Bitmap> res = null;
    // Java requires the ZipException catch before the IOException one because it is a subclass. It
    // maps to the password message, and every other I/O failure maps to the I/O message.
    try {
      ZipResouceManager mng = new ZipResouceManager(params[0], params[1]);
      //範囲外のページの場合は何もしない
      if (index < 0 || index >= mng.getPageCount()) {
        // res is still null here, so an out-of-range index reaches onPostExecute as null and no
        // callback fires.
        return res;
      }
      result = mng.unzip(index);
      if (result == null) {
        res = AsyncTaskResult.createErrorResult(R.string.toast_unzip_failed);
      } else {
        res = AsyncTaskResult.createNormalResult(result);
      }
    } catch (ZipException e) {
      //おそらくは復号時エラー
      res = AsyncTaskResult.createErrorResult(R.string.toast_invalid_password);
    } catch (IOException e) {
      res = AsyncTaskResult.createErrorResult(R.string.toast_io_error);
    }
    return res;
  }

  @Override
  protected void onPostExecute(AsyncTaskResult<Bitmap> result) {
    if (result == null) {
      return;
    }
    if (result.isError()) {
      callback.onFailedLoadImage(result.getResourceId());
    } else {
      callback.onLoadImage(result.getContent(), targetView);
    }
  }

}
