/*
 * Replacement for jp.hishidama.zip.ZipFile (zip reading with passwords), which no registry serves.
 * Only the members the app calls; the reading itself is handed on to zip4j. A wrong password, or
 * a file that zip4j can't read as a zip, raises java.util.zip.ZipException; a missing file raises
 * FileNotFoundException.
 */
package jp.hishidama.zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.model.FileHeader;

public class ZipFile {
	private final net.lingala.zip4j.ZipFile zipFile;
	private final String encoding;
	private final List<ZipEntry> entries = new ArrayList<ZipEntry>();

	public ZipFile(String path, String encoding) throws IOException {
		File file = new File(path);
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		this.encoding = encoding;
		zipFile = new net.lingala.zip4j.ZipFile(file);
		zipFile.setCharset(Charset.forName(encoding));
		try {
			for (FileHeader header : zipFile.getFileHeaders()) {
				entries.add(new ZipEntry(header));
			}
		} catch (net.lingala.zip4j.exception.ZipException e) {
			throw zipException(e);
		}
	}

	public void setPassword(byte[] password) throws IOException {
		zipFile.setPassword(new String(password, encoding).toCharArray());
	}

	/**
	 * zip4j checks the CRC of every entry it reads, so the flag changes nothing.
	 */
	public void setCheckCrc(boolean checkCrc) {
	}

	public Iterator<ZipEntry> getEntriesIterator() {
		return entries.iterator();
	}

	public InputStream getInputStream(ZipEntry entry) throws IOException {
		try {
			return zipFile.getInputStream(entry.header);
		} catch (net.lingala.zip4j.exception.ZipException e) {
			throw zipException(e);
		}
	}

	public void close() throws IOException {
		zipFile.close();
	}

	private static java.util.zip.ZipException zipException(net.lingala.zip4j.exception.ZipException e) {
		java.util.zip.ZipException zipException = new java.util.zip.ZipException(e.getMessage());
		zipException.initCause(e);
		return zipException;
	}
}
