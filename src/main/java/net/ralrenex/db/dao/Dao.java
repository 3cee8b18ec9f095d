/*
 * Base class for the DAOs, with one shared helper that folds katakana into hiragana.
 */
package net.ralrenex.db.dao;

/**
 * DAOの共通処理
 */
public class Dao {

	/**
	 * カタカナをひらがなに変える。それ以外の文字はそのまま
	 */
	protected String kanaToGana(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (char c : str.toCharArray()) {
			// Katakana ァ (U+30A1) through ヶ (U+30F6) sits exactly 0x60 above the matching
			// hiragana. So 'ウ' (U+30A6) becomes 'う' (U+3046), while the long mark ー (U+30FC) lies
			// outside the range and stays as it is.
			if (c >= 'ァ' && c <= 'ヶ') {
				sb.append((char) (c - 0x60));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
