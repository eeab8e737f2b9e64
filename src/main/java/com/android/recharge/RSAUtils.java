/*
 * RSA helpers over java.security and javax.crypto: a new 1024-bit key pair, a public key rebuilt
 * from raw modulus and exponent bytes, PKCS#1 v1.5 encryption, and raw private-key decryption that
 * leaves the padding to the caller. Except for getKeys, each method prints the stack trace and
 * returns null when it fails.
 */
package com.android.recharge;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

public class RSAUtils {

	// 生成1024位RSA密钥对, "public" / "private"
	public static HashMap<String, Object> getKeys() throws NoSuchAlgorithmException {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("public", pair.getPublic());
		map.put("private", pair.getPrivate());
		return map;
	}

	// 由模和指数生成公钥, 失败返回null
	public static RSAPublicKey genRSAPublicKey(byte[] modulus, byte[] exponent) {
		try {
			// Signum 1 reads both arrays as unsigned big-endian numbers, so a modulus whose first
			// byte is 0x80 or higher is not taken as negative.
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 公钥加密 PKCS1填充, 失败返回null
	public static byte[] encryptData(PublicKey key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 私钥解密, 返回原始RSA块(去掉前导0, 即 02 xx..xx 00 明文), 失败返回null
	public static byte[] decryptData(PrivateKey key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] block = cipher.doFinal(data);
			int i = 0;
			while (i < block.length && block[i] == 0) i++;
			byte[] out = new byte[block.length - i];
			System.arraycopy(block, i, out, 0, out.length);
			return out;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
