/*
 * Replacement for jp.hishidama.zip.ZipEntry, which no registry serves: one entry of a ZipFile,
 * read from zip4j's file header. Only the members the app calls.
 */
package jp.hishidama.zip;

import net.lingala.zip4j.model.FileHeader;

public class ZipEntry {
	final FileHeader header;

	ZipEntry(FileHeader header) {
		this.header = header;
	}

	public String getName() {
		return header.getFileName();
	}

	public boolean isDirectory() {
		return header.isDirectory();
	}

	public long getSize() {
		return header.getUncompressedSize();
	}
}
