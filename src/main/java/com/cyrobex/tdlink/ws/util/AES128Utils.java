/*
 * Encrypts ASCII text, and decrypts it back, with a 16-byte AES key and no cipher padding, so
 * doEncrypt zero-pads the text to whole 16-byte blocks and doDecrypt strips trailing zero bytes.
 * Failures are logged and rethrown as RuntimeException.
 */
package com.cyrobex.tdlink.ws.util;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128Utils {
	private static final String TAG = "AES128Utils";

	public AES128Utils() {

	}

	public static String doDecrypt(byte[] key, byte[] encryptedContent) {
		// A key of any length but 16 is rejected here; a null key passes this check and fails
		// inside SecretKeySpec, surfacing as a RuntimeException.
		if (((key != null) && (key.length != 16))) {
			throw new RuntimeException("key length must be 16");
		}
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

			byte[] rawContentBytesWithZeroPadding = cipher
					.doFinal(encryptedContent);
			int rawContentLength = 0;
			// Scans back to the last non-zero byte; text that itself ended in NUL bytes loses
			// them, and an all-zero result gives an empty string.
			for (int pos = rawContentBytesWithZeroPadding.length - 1; pos >= 0; pos--) {
				if (rawContentBytesWithZeroPadding[pos] != 0) {
					rawContentLength = pos + 1;
					break;
				}
			}

			byte[] rawContentBytes = new byte[rawContentLength];
			for (int i = 0; i < rawContentBytes.length; i++) {
				rawContentBytes[i] = rawContentBytesWithZeroPadding[i];
			}
			return (new String(rawContentBytes, "ASCII"));

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}	
	
	public static byte[] doEncrypt(byte[] key, String rawContent) {
		if (((key != null) && (key.length != 16))) {
			throw new RuntimeException("key length must be 16");
		}

		try {
			byte[] rawContentBytes = rawContent.getBytes("ASCII");
			// Rounds up to whole blocks, e.g. 40 bytes needs 3 blocks or 48 bytes; empty input
			// gives a zero-length buffer.
			int blocks = (int) Math.ceil(rawContentBytes.length / 16.0);
			int requiredLength = blocks * 16;
			byte[] rawContentBytesWithZeroPadding = new byte[requiredLength];

			int i = 0;
			for (byte rcb : rawContentBytes) {
				rawContentBytesWithZeroPadding[i++] = rcb;
			}

			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

			return (cipher.doFinal(rawContentBytesWithZeroPadding));
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}
}
