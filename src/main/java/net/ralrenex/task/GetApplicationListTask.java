/*
 * Builds the book list on a background thread. It loads all stored books, then adds and saves
 * every installed package whose name starts with "net.ralrenex.material", except this app, that no
 * stored book already references by path. The merged list reaches the callback on the UI thread in
 * onPostExecute.
 */
package net.ralrenex.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

import net.ralrenex.db.Book;
import net.ralrenex.db.Database;

/**
 * インストールされているMaterialパッケージのリストを取得するタスク
 * 未登録のものはデータベースに追加する
 *
 */
public class GetApplicationListTask extends AsyncTask<Void, Void, LinkedList<Book>> {
  private Context context;
  private GetApplicationListTaskCallback callback;

  public GetApplicationListTask(Context context, GetApplicationListTaskCallback callback) {
    super();
    this.context = context;
    this.callback = callback;
  }


  protected void onPreExecute() {
  }

  protected LinkedList<Book> doInBackground(Void... params) {
    Database db = new Database(context);
    LinkedList<Book> books = db.getAllBooks();


    //インストールされているアプリケーションのリストを取得
    PackageManager pManager = context.getPackageManager();
    List<ApplicationInfo> applications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
    int size = applications.size();
    // Comparing against the running app's own package keeps it out of the list even when its name
    // has the prefix.
    String myPkgName = context.getApplicationInfo().packageName;
    long now = System.currentTimeMillis();

    for (int i = 0; i < size; i++) {
      ApplicationInfo info = applications.get(i);
      String pkgName = info.packageName;

      //Materialパッケージのうち自分自身ではないものが対象
      if (pkgName.startsWith("net.ralrenex.material")
            && !pkgName.equals(myPkgName)) {
        //既に登録済みかどうかを確認
        boolean exists = false;
        // Linear search over books, including those added earlier in this loop, so the check costs
        // installed apps × books.
        for (int j = 0; j < books.size(); j++) {
          if (pkgName.equals(books.get(j).path)) {
            exists = true;
            break;
          }
        }
        if (!exists) {
          String title = pManager.getApplicationLabel(info).toString();
          // Both time arguments use the single now captured before the loop, so all books added in
          // one run share a timestamp.
          Book book = new Book(Book.BOOK_TYPE_APP, title, pkgName, now, now, 0);
          books.add(book);

          //ここでデータベースに追加してしまう
          db.addBook(book);
        }
      }
    }

    db.close();
    return books;
  }

  protected void onPostExecute(LinkedList<Book> result) {
    callback.onGetApplicationList(result);
  }

}
