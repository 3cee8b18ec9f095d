/*
 * Handles a package-removal broadcast. It strips the "package:" prefix from the intent data to get
 * the package name, deletes the matching ZIP under Path.DOWNLOAD_DIR, then removes that name's
 * book record through Database. Any exception is only logged.
 */
package net.ralrenex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import net.ralrenex.db.Database;
import net.ralrenex.util.Log;
import net.ralrenex.util.Path;

/**
 * Materialパッケージのアンインストール時に、その漫画資料とデータベースの登録を
 * 削除するためのBroadcastReceiver
 *
 */
public class RemoveBookReceiver extends BroadcastReceiver {

  /* (非 Javadoc)
   * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
   */
  public void onReceive(Context context, Intent intent) {
    try {
      //ストレージが参照できない場合は何もしない
      String status = Environment.getExternalStorageState();
      // When storage is not mounted, the database record is kept as well, because the method
      // returns before both steps.
      if (!status.equals(Environment.MEDIA_MOUNTED)) {
        return;
      }
      String pkgName = intent.getDataString().replace("package:", "");

      //アンインストールされたパッケージのファイルを削除
      File settingFile = new File(Path.DOWNLOAD_DIR + File.separator
          + pkgName + ".zip");
      if (settingFile.exists()) {
        settingFile.delete();
      }

      //データベースを操作
      Database db = new Database(context);
      db.removeBook(pkgName);

      db.close();
    } catch (Exception e) {
      Log.w(e);
    }
  }

}
