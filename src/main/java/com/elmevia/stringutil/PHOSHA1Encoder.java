/*
 * Hashes text with SHA-1 and writes the digest as a lowercase hex string. The 20 bytes always give
 * 40 characters.
 */
package com.elmevia.stringutil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 helper used to sign the web service requests.
 */
public class PHOSHA1Encoder {

	/**
	 * Returns the lowercase hexadecimal SHA-1 of the text's UTF-8 bytes.
	 */
	public static String SHA1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] hash = md.digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff makes each byte 0 to 255, so %02x gives exactly two digits: -1
				// becomes "ff" and 10 becomes "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so the checked exception is rethrown
			// unchecked rather than declared.
			throw new IllegalStateException(e);
		}
	}
}
