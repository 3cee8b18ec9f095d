/*
 * Downloads the images listed for a web comic page, keeps those large enough to be pages, and
 * packs them into a ZIP behind a cancelable progress dialog. doInBackground resolves each URL
 * against the page's protocol, host and path, saves it into a per-run temporary directory, filters
 * it by pixel size, and adds it to ZipUtil; the temporary directory is removed afterwards. The
 * callback then gets the ZIP path or an error message, and cancelling removes the ZIP.
 */
package net.ralrenex.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.ralrenex.util.Path;
import net.ralrenex.util.ZipUtil;

/**
 * Webコミック用非同期ダウンロードタスク
 * @param  #0 String タイトル
 * @param  #1 String プロトコル
 * @param  #2 String ホスト
 * @param  #3 String パス
 * @param  #4 String 画像URL("|"区切り)
 */


public class WebComicDownloadAsyncTask extends AsyncTask<String, Integer, String>
  implements DialogInterface.OnCancelListener
{
  private Activity mActivity;
  private WebComickDownloadAsyncTaskCallback callback;

  /**
   * An image counts as a page only when both minimums are met; the constructor replaces these
   * defaults.
   */
  private int comicPageWidth = 300;   // 画像判定する際の基準幅
  private int comicPageHeight = 300;  // 画像判定する際の基準高さ
  private ProgressDialog progressDialog;
  private String zipPath;
  private String errorMessage = "";

  /*** 出力先ベースファイルパス */
  private static final String SD_FILEPATH =
      Environment.getExternalStorageDirectory().getPath()+"/tmp/";

  public WebComicDownloadAsyncTask(Activity mActivity
                                      , WebComickDownloadAsyncTaskCallback callback
                                      , String Cookie
                                      , int cpWidth
                                      , int cpHeight
                                      , int comicPageDataSize) {
    this.mActivity = mActivity;
    this.callback = callback;
    this.comicPageWidth = cpWidth;
    this.comicPageHeight = cpHeight;
    progressDialog = new ProgressDialog(mActivity);
    progressDialog.setMessage("ダウンロード中...");
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setIndeterminate(true);
    progressDialog.setProgress(0);
    progressDialog.setMax(0);
    progressDialog.setOnCancelListener(this);
  }

  /**
   * タスク開始前のイベントハンドラ
   */
  protected void onPreExecute() {
    progressDialog.show();
  }

  /**
   * タスク実行中のイベントハンドラ
   */
  public void onProgressUpdate(Integer... progress) {
    // progress[0] is the number of URLs processed and progress[1] the total; the first update
    // switches the dialog from indeterminate to a bar.
    progressDialog.setIndeterminate(false);
    progressDialog.setMax(progress[1]);
    progressDialog.setProgress(progress[0]);
  }

  /**
   * 画像をダウンロードしてzipにまとめる(バックグラウンド処理)
   */
  protected String doInBackground(String... params) {
    String title = params[0];
    String protocol = params[1];
    String host = params[2];
    String path = params[3];
    String images_string = params[4];
    String[] image_urls = images_string.split("\\|");
    ZipUtil zipUtil;

    int index = 0;
    String fileName = "";

    // 出力用ディレクトリ
    long utime=System.currentTimeMillis();
    int count=image_urls.length;
    String tmpDir = SD_FILEPATH  + utime + "/"; // 一時的画像保存用ディレクトリ
    File dir = new File(tmpDir);

    // 出力用zipファイル
    zipPath = Path.getWebComicSavePath(title);
    zipUtil = new ZipUtil(zipPath);

    // データ出力用ディレクトリ作成
    if( !dir.isDirectory() ){
      if (!dir.mkdirs()) {
        // ディレクトリの作成が失敗しました。
      }
    }

    // 画面一つ目更新
    publishProgress(index, count);

    for (String image_url : image_urls) {
      // 絶対URLの生成
      String absolute_image_url = _createAbsoluteURL(protocol, host, path, image_url);

      // ファイルパスの拡張子からのファイル名生成
      int i = image_url.lastIndexOf(".");
      // URLs without a dot are skipped entirely and do not advance index, so they leave no file
      // and no gap in the numbering.
      if( i >= 0 ){
        String extention = image_url.substring(i);
        // Names are the index padded to three digits plus everything from the last dot, for
        // example index 7 with ".png" gives "007.png"; from 1000 on the names grow to four digits.
        fileName    = String.format("%1$03d", index) + extention;
        String filePath    = tmpDir + fileName;
        File imageFile = new File(filePath);
        // 画像をダウンロード・保存
        _saveImage(filePath, absolute_image_url);

        // 画像のサイズが設定値以上か?
        if(!_isComicPage(filePath)){
          imageFile.delete();
          // 漫画のページとしては小さすぎるので破棄する
        }else{
          // zip処理
          zipUtil.add(filePath);

        }

        // 画面更新
        index = index + 1;
        publishProgress(index, count);
      }
    }

    String returnString = null;
    // All three outcomes remove the temporary directory. Only a successful zip returns the output
    // path; the others return null with errorMessage set.
    if(zipUtil.getFiles().size()==0){
      errorMessage = "このページには漫画サイズの画像がありません";
      delete(new File(tmpDir));
      returnString = null;
    }else if(!zipUtil.zip()){
      // ファイルの保存に失敗しました。
      errorMessage = "ファイルの保存に失敗しました";
      delete(new File(tmpDir));
      returnString = null;
    }else{
      delete(new File(tmpDir));

      returnString = zipUtil.getOutputFilePath();
    }

    return returnString;

  }

  /**
   * タスク終了後のイベントハンドラ
   */
  protected void onPostExecute(String zipPath) {
    if( progressDialog!=null && progressDialog.isShowing() ){
      progressDialog.dismiss();
    }
    if (zipPath == null) {
		  callback.onFailedDownload(errorMessage);
	  } else {
      callback.onCompleteDownload(zipPath);
    }
  }

  /**
   * キャンセルされた時のイベントハンドラ(1)
   */
  protected void onCancelled() {
    super.onCancelled();
    // AsyncTask calls this instead of onPostExecute after cancel, so the dialog is closed and the
    // partial ZIP removed here.
    if( progressDialog!=null && progressDialog.isShowing() ){
      progressDialog.dismiss();
    }
    delete(new File(zipPath));
  }

  /**
   * キャンセルされた時のイベントハンドラ(2)
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    // Deletes the output before cancel(true) interrupts the background thread. delete checks that
    // the file exists, so the second delete in onCancelled does nothing.
    delete(new File(zipPath));
    cancel(true);
  }

  /**
   * 画像ダウンロード（保存までの実行）
   * 失敗した場合は最大10回まで試行する
   * @param filePath 保存先ファイルパス
   * @param absolute_image_url 画像の絶対URL
   * @return boolean 保存できた場合はtrue(既にファイルがある場合はfalse)
   */
  private boolean _saveImage(String filePath, String absolute_image_url){
    URL url;
    int i = 0;
    File imageFile = new File(filePath);

    // An existing file is left untouched and reported as false; doInBackground ignores the return
    // value.
    if (imageFile.exists())
      return false;

    // Each failed attempt counts toward the limit of 10, whether it failed by exception or by an
    // empty stream. Only the empty-stream case waits one second before retrying.
    while(i<10){
      InputStream is = null;
      OutputStream os = null;
      boolean saved = false;
      try {
        url = new URL(absolute_image_url);
        is = url.openStream();
        int first = is.read();  // 最初のバイトが届くまで待つ
        if (first < 0) {
          is.close();
          Thread.sleep(1000);  // リトライするためにウェイトを入れる
          i++;
          continue;
        }
        os = new FileOutputStream(filePath);
        os.write(first);
        int readBytes;
        byte[] buf = new byte[1024];
        while ((readBytes = is.read(buf)) > 0) os.write(buf, 0, readBytes);
        os.flush();
        saved = true;
      } catch(MalformedURLException me) {
        i++;
      } catch (IOException ioe) {
        i++;
      } catch (InterruptedException ie) {
        i++;
      }finally{
        try {
          if (is != null) is.close();
          if (os != null) os.close();
        } catch (IOException ioe) {
        }
      }
      if (saved) break;
    }
    // i counts failures, so reaching 10 means every attempt failed; any earlier break after a
    // saved download returns true.
    if (i < 10) return true;
    else return false;
  }

  /**
   * 画像の絶対URLを生成
   */
  private String _createAbsoluteURL(String protocol, String host, String path, String url) {
    // Keeps path up to and including its last slash, so "/a/b/page.html" gives "/a/b/". A url
    // starting with "http" is used as is, and one starting with "/" is joined to protocol and
    // host. Anything else is appended to that directory, so "img/1.jpg" becomes protocol + "//" +
    // host + "/a/b/img/1.jpg".
    String path_dir = path.substring(0, path.lastIndexOf("/")+1);
    String absoluteURL = "";
    if(url.indexOf("http")==0){
      absoluteURL = url;
    }else if(url.indexOf("/")==0){
      absoluteURL = protocol + "//" + host + url;
    } else {
      absoluteURL = protocol + "//" + host + path_dir + url;
    }
    return absoluteURL;
  }

  /**
   * 配信画像のサイズ判定
   */
  private boolean _isComicPage(String path) {
    // BitmapFactoryオプション
    BitmapFactory.Options imageOptions = new BitmapFactory.Options();

    // 画像を読み込まないで、画像の情報だけ取得
    imageOptions.inJustDecodeBounds = true;

    // Only the bounds are decoded. A file BitmapFactory cannot read leaves outWidth and outHeight
    // at -1 and fails the test, so the caller deletes it. With the 300 defaults, an 800×200 banner
    // is rejected.
    BitmapFactory.decodeFile(path, imageOptions);

    return (imageOptions.outWidth >= comicPageWidth && imageOptions.outHeight >= comicPageHeight);

  }

  /**
   * ディレクトリ削除
   * @param f
   */
  private static void delete(File f){
      // Recurses into a directory before deleting it, because File.delete removes only empty
      // directories; a missing path does nothing.
      if(f.exists()){
          if(f.isFile()){
              f.delete();
          }
          if(f.isDirectory()){
              File[] files = f.listFiles();
              for(int i = 0; i < files.length; i++){
                  delete(files[i]);
              }
              f.delete();
          }
      }
  }
}
