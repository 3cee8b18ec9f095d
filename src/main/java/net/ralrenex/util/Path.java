/*
 * Fixed storage layout under a ralrenex folder on external storage, worked out once when the class
 * loads. The folders are not created here; FileUtil and ZipUtil create a missing parent
 * themselves.
 */
package net.ralrenex.util;

import android.os.Environment;

import java.io.File;

/**
 * 外部ストレージ上の保存先
 */
public class Path {
	private static final String BASE_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "ralrenex";

	/** Materialパッケージがダウンロードした漫画(パッケージ名.zip) */
	public static final String DOWNLOAD_DIR = BASE_DIR + File.separator + "download";

	/** zipの表紙画像(パスのmd5.jpg) */
	public static final String ZIP_COVER_DIR = BASE_DIR + File.separator + "cover";

	/** ショップからダウンロードしたapk */
	public static final String APK_DIR = BASE_DIR + File.separator + "apk";

	private static final String WEB_COMIC_DIR = BASE_DIR + File.separator + "webcomic";

	/**
	 * Webコミックの保存先zipのパス
	 */
	public static String getWebComicSavePath(String title) {
		// The title becomes the file name as given, so "Story" maps to webcomic/Story.zip under
		// the base folder.
		return WEB_COMIC_DIR + File.separator + title + ".zip";
	}
}
