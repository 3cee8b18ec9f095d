package net.ralrenex.task;

import java.util.LinkedList;

import net.ralrenex.db.Book;

/**
 * @see GetApplicationListTask
 *
 */
public interface GetApplicationListTaskCallback {

  /**
   * インストールされているMaterialパッケージの一覧を取得した際に
   * 呼び出される
   *
   */
  public void onGetApplicationList(LinkedList<Book> materialList);
}
