package net.ralrenex.task;

/**
 * @see WebComicDownloadAsyncTask
 *
 */
public interface WebComickDownloadAsyncTaskCallback {

  /**
   * Webコミックのダウンロードが完了時に呼び出される
   */
  public void onCompleteDownload(String ZipPath);

  /**
   * Webコミックのダウンロードに失敗した時に呼び出される
   */
  public void onFailedDownload(String message);

}
