/*
 * Collects file paths with add and writes them into one archive when zip is called. The list stays
 * filled afterwards, and getFiles hands out the live list, so later adds change the next zip.
 */
package net.ralrenex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 追加したファイルを1つのzipにまとめる。エントリ名はファイル名
 */
public class ZipUtil {
	private String outputFilePath;
	private List<String> files = new ArrayList<String>();

	public ZipUtil(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public void add(String filePath) {
		files.add(filePath);
	}

	public List<String> getFiles() {
		return files;
	}

	public String getOutputFilePath() {
		return outputFilePath;
	}

	/**
	 * 出力先のディレクトリがなければ作る。書き込めなかった場合はfalse
	 */
	public boolean zip() {
		File output = new File(outputFilePath);
		FileUtil.mkdir(output.getParent());
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(output));
			try {
				byte[] buf = new byte[8192];
				for (String filePath : files) {
					File file = new File(filePath);
					// Entries are named by the bare file name. Two added paths ending in the same
					// name make putNextEntry throw a ZipException, which zip reports as false.
					zos.putNextEntry(new ZipEntry(file.getName()));
					InputStream is = new BufferedInputStream(new FileInputStream(file));
					try {
						int len;
						while ((len = is.read(buf)) > 0) {
							zos.write(buf, 0, len);
						}
					} finally {
						is.close();
					}
					zos.closeEntry();
				}
			} finally {
				// Closing writes the archive's central directory. The finally block runs it even
				// after a failed entry.
				zos.close();
			}
			return true;
		} catch (IOException e) {
			Log.w(e);
			return false;
		}
	}
}
