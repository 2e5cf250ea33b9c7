/*
 * Holds static string helpers: trimming of half-width and full-width spaces, and hashing of text
 * to a lowercase hex SHA-256 digest.
 */
package net.obdefen.util.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文字列ユーティリティ
 */
public class StringUtil {

	/**
	 * 前後の半角・全角スペースを取り除く
	 */
	public static String trimUni(String str) {
		if (str == null) {
			return null;
		}
		int start = 0;
		int end = str.length();
		while (start < end && (str.charAt(start) == ' ' || str.charAt(start) == '　')) {
			start++;
		}
		while (end > start && (str.charAt(end - 1) == ' ' || str.charAt(end - 1) == '　')) {
			end--;
		}
		// A string made only of spaces ends with start equal to end and yields an empty string.
		return str.substring(start, end);
	}

	/**
	 * SHA-256のハッシュ値を16進数の小文字で返す
	 */
	public static String sha256(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Java formats a negative byte argument as unsigned, so each byte gives exactly
				// two digits; for example, -1 gives ff.
				builder.append(String.format("%02x", b));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
