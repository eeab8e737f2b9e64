/*
 * Computes the 20-byte SHA-1 digest of data and returns null only if the platform has no SHA-1.
 */
package com.android.recharge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	// SHA-1摘要, 20字节
	public byte[] getDigestOfBytes(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
