/*
 * One static MD5 helper. ShelfTest finds a zip's cover under ZIP_COVER_DIR by this hash of the
 * zip's path.
 */
package net.ralrenex.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

	/**
	 * 文字列のMD5を小文字16進数32文字で返す
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x on a byte prints its unsigned value, so -1 becomes "ff" and 5 becomes "05".
				// The 16 digest bytes therefore always give 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
