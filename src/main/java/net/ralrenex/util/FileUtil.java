/*
 * Small static file helpers over java.io and BitmapFactory. saveImage relies on mkdir to create
 * the parent directory before it opens the stream.
 */
package net.ralrenex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static Bitmap loadImage(String path) {
		// BitmapFactory returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * JPEGで保存する。保存先のディレクトリがなければ作る
	 */
	public static void saveImage(String path, Bitmap bitmap) throws IOException {
		mkdir(new File(path).getParent());
		OutputStream os = new BufferedOutputStream(new FileOutputStream(path));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} finally {
			os.close();
		}
	}

	public static boolean mkdir(String path) {
		File dir = new File(path);
		// True if the directory already exists or was just created. False when a plain file holds
		// the name or mkdirs fails.
		return dir.isDirectory() || dir.mkdirs();
	}
}
