/*
 * Signs and verifies with SHA1withRSA, creating a new Signature on each call so no state is
 * shared; failures come back as null or false instead of exceptions.
 */
package com.android.recharge;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

public class RSASignature {

	public static final String SIGN_ALGORITHMS = "SHA1withRSA";

	// 私钥签名, 失败返回null
	public static byte[] sign(PrivateKey key, byte[] data) {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 公钥验签
	public static boolean doCheck(RSAPublicKey key, byte[] data, byte[] sign) {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initVerify(key);
			signature.update(data);
			return signature.verify(sign);
		} catch (Exception e) {
			// A malformed signature, a key of the wrong kind or any other error counts as not
			// verified.
			return false;
		}
	}
}
