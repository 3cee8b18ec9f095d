/*
 * Turns encrypted password bytes into the password string with one static call. Each call builds a
 * new Cipher, so calls share no cipher state.
 */
package net.ralrenex.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Materialパッケージから渡される漫画zipのパスワードを復号する。
 * パスワードはUTF-8のバイト列をAES(ECB, PKCS5Padding)で暗号化したもので、
 * 鍵はMaterialパッケージと共通
 */
public class CipherUtil {
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final byte[] KEY = { 0x69, 0x22, 0x0b, 0x40, 0x3A, 0x4a, 0x37, 0x28,
			0x08, 0x4f, 0x52, 0x56, 0x29, 0x62, 0x16, 0x79 };

	/**
	 * 空のバイト列はパスワードなし("")
	 */
	public static String decoding(byte[] encoded) throws InvalidKeyException, NoSuchAlgorithmException,
			UnsupportedEncodingException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// Null is treated like an empty array: it gives the empty password without touching the
		// cipher.
		if (encoded == null || encoded.length == 0) {
			return "";
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
		// Bytes made with a different key or padding usually fail here with BadPaddingException,
		// or with IllegalBlockSizeException when their length is not a multiple of 16. Either
		// exception goes back to the caller.
		return new String(cipher.doFinal(encoded), "UTF-8");
	}
}
