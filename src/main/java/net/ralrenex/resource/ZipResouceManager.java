/*
 * Opens a password-protected comic ZIP, collects its image entry names as pages, and parses an
 * optional ".absetting" JSON entry for per-book options. The constructor scans the archive once
 * and keeps the sorted name list and the settings. unzip and unzipThum later reopen the file at
 * path, find the entry named at a list position, and decode it through loadSavedSizeBitmap with a
 * full-page or a thumbnail budget. The setting getters fall back to null or false when the file or
 * the key is absent.
 */
package net.ralrenex.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipFile;

import net.ralrenex.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZIPエントリからの画像リソースの展開を担当するマネージャ
 * ZipResouceManager.getZipResouceManager経由の場合、開けないときはnullが返るように
 * なっている
 * 漫画のメタデータもこのクラスが提供する
 *
 */
public class ZipResouceManager {

  /**
   * Wraps the constructor so that a missing file, bad encoding or other I/O failure is logged and
   * yields null instead of an exception, so callers must check for null.
   */
  public static ZipResouceManager getZipResouceManager(String path
      , String password) {
    ZipResouceManager resouresManager = null;
    try {
      resouresManager = new ZipResouceManager(path, password);
    } catch (FileNotFoundException e) {
      Log.w(e);
    } catch (UnsupportedEncodingException e) {
      Log.w(e);
    } catch (IOException e) {
      Log.w(e);
    }
    return resouresManager;
  }

  /**
   * zipファイルの読み取り&展開に使う文字コード
   */
  private final static String ENCODE = "utf-8";

  /**
   * 画像を表すファイルの拡張子
   */
  private final static String[] IMAGE_EXTENSIONS =
  {".jpg", ".jpeg", ".bmp", ".gif", ".png"};

  /**
   * Image entry names in page order after the constructor's sort; position i is page i for unzip
   * and unzipThum.
   */
  private ArrayList<String> list = new ArrayList<String>();

  /**
   * 漫画のzipファイルのパス
   */
  private String path;

  /**
   * 漫画のzipファイルのパスワード
   */
  private String password;

  /**
   * 設定ファイルから受け取ったパラメータたち
   */
  private JSONObject setting;

  /**
   * 画像ページの数
   */
  private int pageCount;


  /**
   *
   * @param path
   * @param password
   * @throws FileNotFoundException
   * @throws UnsupportedEncodingException
   * @throws IOException
   */
  public ZipResouceManager(String path, String password)
      throws FileNotFoundException, UnsupportedEncodingException,
      IOException {
    this.path = path;
    this.password = password;

    ZipFile file = new ZipFile(path, ENCODE);
    try {
      // The password is converted to UTF-8 bytes here and again on every reopen, so a null
      // password throws NullPointerException.
      file.setPassword(password.getBytes(ENCODE));
      file.setCheckCrc(true);
      Iterator<ZipEntry> itr = file.getEntriesIterator();

      pageCount = 0;
      //zipエントリを走査する
      while (itr.hasNext()) {
        ZipEntry entry = itr.next();
        String name = entry.getName();
        //画像ファイルと思しき拡張子のエントリを抽出
        if (!entry.isDirectory() && isImageExtension(name)) {
          this.list.add(name);
          pageCount++;
        //設定ファイルと思しきエントリは
        } else if (!entry.isDirectory() && isSettingFile(name)) {
          //内容を保持しておく
          try {
            // Only an entry named exactly ".absetting" at the archive root qualifies. If several
            // exist, the last one that parses wins, and a malformed one leaves any earlier result
            // in place.
            setting = new JSONObject(this.unzipSettingFile(file, entry));
          } catch (JSONException e) {
            //設定ファイルが不正な場合は設定なしとして扱う
          }
        }
      }
    } finally {
      file.close();
    }
    //昇順にそろえる
    Collections.sort(list);
    // Orders names by length first and only then lexically, so unpadded numbers sort numerically:
    // "10.jpg", "2.jpg", "1.jpg" become "1.jpg", "2.jpg", "10.jpg".
    Collections.sort(list, new Comparator<String>() {

      public int compare(String object1, String object2) {
        return object1.length() == object2.length() ? object1.compareTo(object2)
                  : object1.length() - object2.length();
      }

    });
  }

  /**
   * 取り扱っている漫画の総ページ数
   */
  public int getPageCount() {
    return pageCount;
  }

  /**
   * @return path
   */
  public String getPath() {
    return path;
  }

  /**
   * 設定ファイルから受けとったメディアID
   * @return String
   */
  public String getMediaId() {
    // JSONObject.getString throws when the key is missing, and the catch turns that into the null
    // default; the other setting getters follow the same pattern with their own keys.
    String mediaId = null;
    try {
      if (setting != null) {
        mediaId = setting.getString("mediaId");
      }
    } catch (JSONException e) {
      //キーがない場合はnullのまま
    }
    return mediaId;
  }

  /**
   * 設定ファイルから受け取った壁紙設定の可否
   * @return boolean  壁紙の設定が有効ならtrue
   */
  public boolean canSetWallpaper() {
    boolean result = false;
    try {
      if (setting != null) {
        result = setting.getBoolean("canSetWallpaper");
      }
    } catch (JSONException e) {
      //キーがない場合はfalseのまま
    }
    return result;
  }

  /**
   * 設定ファイルから受け取った読了時のURL
   * @return String
   */
  public String getFinishUrl() {
    String url = null;
    try {
      if (setting != null) {
        url = setting.getString("url");
      }
    } catch (JSONException e) {
      //キーがない場合はnullのまま
    }
    return url;
  }

  /**
   * 設定ファイルに書かれた読了時のシェアメッセージ
   * @return String
   */
  public String getShareMessage() {
    String message = null;
    try {
      if (setting != null) {
        message = setting.getString("shareMessage");
      }
    } catch (JSONException e) {
      //キーがない場合はnullのまま
    }
    return message;
  }


  /**
   * 設定しているパスから指定したコマのBitmap画像を取得して返却する
   * @param page
   * @return Bitmap 画像
   */
  public Bitmap unzip(int page) throws IOException {
    // Reopens the archive on every call and scans the entries until one matches the page's name. A
    // page outside 0..getPageCount()-1 makes list.get throw IndexOutOfBoundsException before any
    // entry is read.
    ZipFile zip = new ZipFile(path, ENCODE);
    Bitmap result = null;
    try {
      zip.setPassword(this.password.getBytes(ENCODE));
      zip.setCheckCrc(false);
      Iterator<ZipEntry> itr = zip.getEntriesIterator();
      String target = list.get(page);

      int length;

      while (itr.hasNext()) {
        ZipEntry entry = itr.next();
        if (target.equals(entry.getName())) {
          length = (int) entry.getSize();
          BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry), length);
          try {
            byte[] byteArray = new byte[length];
            new DataInputStream(bis).readFully(byteArray);
            result = loadSavedSizeBitmap(1600000, 0, length, byteArray);
          } finally {
            bis.close();
          }
          break;
        }
      }
    } finally {
      zip.close();
    }
    return result;
  }

  /**
   * 設定しているパスから指定したコマのBitmapサムネイル画像を取得して返却する
   * @param page
   * @return Bitmap 画像
   */
  public Bitmap unzipThum(int page) throws IOException {
    ZipFile zip = new ZipFile(path, ENCODE);
    Bitmap result = null;
    try {
      zip.setPassword(this.password.getBytes(ENCODE));
      zip.setCheckCrc(false);
      Iterator<ZipEntry> itr = zip.getEntriesIterator();
      // An archive without image entries yields null here instead of an exception; a non-empty
      // list still throws for an out-of-range page.
      if (list.size() != 0) {
      String target = list.get(page);



      int length;

      while (itr.hasNext()) {
        ZipEntry entry = itr.next();
        if (target.equals(entry.getName())) {
          length = (int) entry.getSize();
          BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry), length);
          try {
            byte[] byteArray = new byte[length];
            new DataInputStream(bis).readFully(byteArray);
            // Thumbnails use a budget one tenth of unzip's 1600000, which gives a larger sample
            // size for the same image.
            result = loadSavedSizeBitmap(160000, 0, length, byteArray);
          } finally {
            bis.close();
          }
          break;
        }
      }
      }
    } finally {
      zip.close();
    }
    return result;

  }

  /**
   * 渡されたバイト情報の長さを取得して、設定された画像サイズに収まるように
   * Bitmapをデコードして返す
   * @param imageSize 保持したい画像のおおよそのバイト数
   * @param data
   * @return Bitmap
   */
  public static Bitmap loadSavedSizeBitmap(int imageSize, int offset, int length, byte[] data) {
    BitmapFactory.Options option = new BitmapFactory.Options();
    // The first decode only fills outWidth and outHeight, so the sample size can be chosen before
    // any pixels are allocated.
    option.inJustDecodeBounds = true;
    /* ガベージコレクション後のPurge実装。最終手段ではある */
    option.inPurgeable = true;

    option.inPreferredConfig = Bitmap.Config.RGB_565;
    //これで１ピクセルあたり2バイトで済む。300ドットで180KBくらい
    BitmapFactory.decodeByteArray(data, offset, length, option);
    int width = option.outWidth;
    int height = option.outHeight;
    // The sample size is roughly sqrt(2 × pixels / imageSize). A 2000×3000 page with 1600000 gives
    // sqrt(7.5) ≈ 2.74, cast to 2, which halves each side. Small images give 0, which
    // BitmapFactory treats as 1, meaning full size.
    option.inSampleSize = (int) Math.sqrt(2.0F * width * height / imageSize);
    option.inJustDecodeBounds = false;
    // Reads the whole array from index 0; both callers pass offset 0 and the full length, so this
    // matches the bounds pass.
    Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length, option);
    return img;
  }

  /* Utilityメソッド */
  /**
   * 渡されたファイル名が画像ファイルの拡張子を持つかどうかをかえす
   * @param filename
   * @return boolean 画像データと思しきものがある場合はtrue
   */
  private boolean isImageExtension(String filename) {
    for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
      if (filename.endsWith(IMAGE_EXTENSIONS[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * zipのエントリから設定ファイルかどうかを判定する(ファイル名から)
   * @param filename
   * @return boolean 設定ファイルのものである場合はtrue
   */
  private boolean isSettingFile(String filename) {
    return filename.equals(".absetting");
  }

  /**
   * 設定ファイルの内容を文字列として読み出す
   * @param file
   * @param entry
   * @throws IOException
   */
  private String unzipSettingFile(ZipFile file, ZipEntry entry) throws IOException {
     // Reads the whole entry into memory and builds the string with the platform default charset;
     // the caller closes the archive afterwards.
     int length = (int) entry.getSize();
     BufferedInputStream bis =
       new BufferedInputStream(file.getInputStream(entry), length);
     byte[] byteArray = new byte[length];
     new DataInputStream(bis).readFully(byteArray);
     return new String(byteArray);
  }
}
