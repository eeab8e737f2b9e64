/*
 * Pure-Java DES, 3DES, SM4, PBOC-style MAC, key diversification and SM3 on Bouncy Castle engines,
 * kept in a C calling style: callers pass output arrays and get 1 on success or 0 when an argument
 * fails the checks. desCipher and sm4Cipher build an engine keyed with a copy of the key's leading
 * bytes, badLen checks block-aligned lengths, and process runs ECB or CBC over that engine; the
 * public methods validate their arguments and combine these helpers. No state is kept between
 * calls, since each call builds its own engine.
 */
package com.android.recharge;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * 原JNI算法库的Java实现 (DES/3DES/MAC/分散/SM4/SM3)
 * 返回值: 非0成功, 0失败
 */
public class DESJNILib {

	// 取密钥前n字节
	private static byte[] subKey(byte[] key, int off, int n) {
		// Copies the bytes so the engine and the CBC chain never share the caller's key or IV
		// array; it throws if off + n is past the end of key.
		byte[] k = new byte[n];
		System.arraycopy(key, off, k, 0, n);
		return k;
	}

	// 8字节单DES, 16/24字节3DES, 其它返回null
	private static BlockCipher desCipher(boolean enc, byte[] key, int keylen) {
		// Only the first keylen bytes are used, so a longer key array is accepted; keylen 16 gives
		// two-key 3DES, with the third key equal to the first.
		if (key == null || key.length < keylen) return null;
		BlockCipher c;
		if (keylen == 8) c = new DESEngine();
		else if (keylen == 16 || keylen == 24) c = new DESedeEngine();
		else return null;
		c.init(enc, new KeyParameter(subKey(key, 0, keylen)));
		return c;
	}

	private static BlockCipher sm4Cipher(boolean enc, byte[] key) {
		if (key == null || key.length < 16) return null;
		BlockCipher c = new SM4Engine();
		c.init(enc, new KeyParameter(subKey(key, 0, 16)));
		return c;
	}

	private static boolean badLen(byte[] in, byte[] out, int len, int block) {
		// Rejects null arrays, a negative length, a length that is not a multiple of block, and
		// arrays shorter than len; len 0 passes and writes nothing.
		return in == null || out == null || len < 0 || len % block != 0
				|| in.length < len || out.length < len;
	}

	// ECB / CBC 公共处理 (iv为null时ECB), 支持in与out为同一数组
	private static void process(BlockCipher c, boolean enc, byte[] iv, byte[] in, byte[] out, int len) {
		int bs = c.getBlockSize();
		byte[] chain = iv == null ? null : subKey(iv, 0, bs);
		byte[] blk = new byte[bs];
		for (int off = 0; off < len; off += bs) {
			// The input block is copied before out is written, and in CBC decryption the saved
			// ciphertext in blk becomes the next chain value, which is why in and out may be the
			// same array.
			System.arraycopy(in, off, blk, 0, bs);
			if (chain == null) {
				c.processBlock(blk, 0, out, off);
			} else if (enc) {
				for (int i = 0; i < bs; i++) blk[i] ^= chain[i];
				c.processBlock(blk, 0, out, off);
				System.arraycopy(out, off, chain, 0, bs);
			} else {
				c.processBlock(blk, 0, out, off);
				for (int i = 0; i < bs; i++) out[off + i] ^= chain[i];
				System.arraycopy(blk, 0, chain, 0, bs);
			}
		}
	}

	/**
	 * 3DES加解密
	 * @param bType 0加密 1解密
	 * @param bMode 0 ECB, 1 CBC(零向量)
	 */
	public static int TripleDes(byte bType, byte bMode, byte[] in, byte[] out, int datalen, byte[] key, int keylen) {
		if (badLen(in, out, datalen, 8)) return 0;
		boolean enc = bType == 0;
		BlockCipher c = desCipher(enc, key, keylen);
		if (c == null) return 0;
		// Any bMode other than 1 means ECB and any bType other than 0 means decryption; keylen 8
		// makes this single DES.
		process(c, enc, bMode == 1 ? new byte[8] : null, in, out, datalen);
		return 1;
	}

	// PBOC MAC: 补80 00.., 用K1做异或链式单DES; bTriple时最后一块再用K2解密, K1加密
	private static int calcMac(byte[] key, boolean bTriple, byte[] initData, int len, byte[] data, byte[] mac) {
		int keylen = bTriple ? 16 : 8;
		if (key == null || key.length < keylen || initData == null || initData.length < 8
				|| data == null || len < 0 || data.length < len || mac == null || mac.length < 8)
			return 0;

		// Padding always adds at least one byte: len 16 gives padLen 24 with 0x80 at index 16, and
		// len 5 gives 8.
		int padLen = (len / 8 + 1) * 8;
		byte[] buf = new byte[padLen];
		System.arraycopy(data, 0, buf, 0, len);
		buf[len] = (byte) 0x80;

		BlockCipher k1 = desCipher(true, key, 8);
		// initData is XORed into the first block and acts as the IV; working on a copy leaves the
		// caller's array unchanged.
		byte[] y = subKey(initData, 0, 8);
		for (int off = 0; off < padLen; off += 8) {
			for (int i = 0; i < 8; i++) y[i] ^= buf[off + i];
			k1.processBlock(y, 0, y, 0);
		}
		// The last block is decrypted with bytes 8 to 15 and then encrypted again with bytes 0 to
		// 7, which is the retail-MAC final step.
		if (bTriple) {
			BlockCipher k2 = desCipher(false, subKey(key, 8, 8), 8);
			k2.processBlock(y, 0, y, 0);
			k1.processBlock(y, 0, y, 0);
		}
		System.arraycopy(y, 0, mac, 0, 8);
		return 1;
	}

	// 三重DES MAC (16字节密钥), mac输出8字节, 取前4字节为MAC
	public static int CalcTripleMac(byte[] key, byte[] initData, int len, byte[] data, byte[] mac) {
		return calcMac(key, true, initData, len, data, mac);
	}

	// 单DES MAC (8字节密钥)
	public static int CalcSingleMac(byte[] key, byte[] initData, int len, byte[] data, byte[] mac) {
		return calcMac(key, false, initData, len, data, mac);
	}

	/**
	 * 密钥分散: 左 = E(key, in[0..8]), 右 = E(key, ~in[0..8]), out = 左||右
	 */
	public static int DesDiversify(byte[] in, byte[] out, int datalen, byte[] key, int keylen) {
		// Only the first 8 bytes of in are used, whatever datalen is, and keylen selects single
		// DES or 3DES as in desCipher; for in[0] = 0x12 the inverted block starts with 0xED.
		if (in == null || out == null || datalen < 8 || in.length < 8 || out.length < 16) return 0;
		BlockCipher c = desCipher(true, key, keylen);
		if (c == null) return 0;
		byte[] inv = new byte[8];
		for (int i = 0; i < 8; i++) inv[i] = (byte) ~in[i];
		byte[] left = subKey(in, 0, 8);
		c.processBlock(left, 0, out, 0);
		c.processBlock(inv, 0, out, 8);
		return 1;
	}

	// SM4 ECB, mode 1加密 其它解密, 不填充
	public static int Sm4Ecb(byte[] key, int mode, byte[] in, int len, byte[] out) {
		if (badLen(in, out, len, 16)) return 0;
		// mode 1 encrypts and every other value decrypts; only the first 16 key bytes are used.
		BlockCipher c = sm4Cipher(mode == 1, key);
		if (c == null) return 0;
		process(c, mode == 1, null, in, out, len);
		return 1;
	}

	// SM4 CBC, mode 1加密 其它解密, 不填充
	public static int Sm4Cbc(byte[] key, int mode, byte[] iv, byte[] in, int len, byte[] out) {
		// process works on a copy of the IV's first 16 bytes, so iv itself is not updated to the
		// last ciphertext block.
		if (badLen(in, out, len, 16) || iv == null || iv.length < 16) return 0;
		BlockCipher c = sm4Cipher(mode == 1, key);
		if (c == null) return 0;
		process(c, mode == 1, iv, in, out, len);
		return 1;
	}

	// SM3摘要, out 32字节
	public static int SM3(byte[] in, int len, byte[] out) {
		// len 0 is allowed and gives the digest of empty input; only out[0..32) is written.
		if (in == null || out == null || len < 0 || in.length < len || out.length < 32) return 0;
		SM3Digest d = new SM3Digest();
		d.update(in, 0, len);
		d.doFinal(out, 0);
		return 1;
	}
}
