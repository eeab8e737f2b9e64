/*
 * Checks the DES, 3DES, SM4 and SM3 helpers against fixed test vectors and against results derived
 * separately with javax.crypto. jce gives raw single DES or DESede in ECB, and refMac rebuilds the
 * chained MAC block by block. Each helper's output is therefore matched against a second
 * computation as well as against stored values.
 */
package com.android.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lannovio.bluetooth.manage.MyUtil;

import etc.obu.util.TripleDES;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// DES 工具类测试: 公开标准向量 + javax.crypto 独立推导 (MyUtil.writeLog 用到 android.util.Log)
@RunWith(RobolectricTestRunner.class)
public class DESTest {

	/**
	 * Two different 8-byte DES keys; K + K2 forms a two-key 3DES key.
	 */
	static final String K = "0123456789ABCDEF", K2 = "FEDCBA9876543210";
	/**
	 * A 16-byte SM4 key, which the first SM4 vector also uses as its plaintext.
	 */
	static final String SM4K = "0123456789ABCDEFFEDCBA9876543210";

	// javax.crypto 单DES/3DES ECB 参考实现
	static byte[] jce(String alg, int mode, String key, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
		// A DESede SecretKeySpec needs 24 bytes, so callers spell two-key 3DES as K + K2 + K.
		c.init(mode, new SecretKeySpec(MyUtil.hexToBin(key), alg));
		return c.doFinal(in);
	}

	static String hex(byte[] b) {
		return MyUtil.binToHex(b, 0, b.length);
	}

	// PBOC MAC 参考: 补80 00.., K1 异或链; triple 时末块再 D(K2) E(K1)
	static String refMac(String key, String iv, String data, boolean triple) throws Exception {
		byte[] d = MyUtil.hexToBin(data);
		// Padding always adds at least one byte, 0x80 followed by zeros: 5 data bytes become 8, 8
		// become 16, and empty data becomes a single block.
		byte[] p = new byte[(d.length / 8 + 1) * 8];
		System.arraycopy(d, 0, p, 0, d.length);
		p[d.length] = (byte) 0x80;
		byte[] y = MyUtil.hexToBin(iv);
		String k1 = key.substring(0, 16);
		for (int off = 0; off < p.length; off += 8) {
			// CBC-style chain from iv: each block is XORed in and then encrypted under the left
			// 8-byte key alone.
			for (int i = 0; i < 8; i++) y[i] ^= p[off + i];
			y = jce("DES", Cipher.ENCRYPT_MODE, k1, y);
		}
		if (triple)
			y = jce("DES", Cipher.ENCRYPT_MODE, k1, jce("DES", Cipher.DECRYPT_MODE, key.substring(16), y));
		return hex(y);
	}

	@Test
	public void tripleDes() throws Exception {
		// 经典 DES 向量 "Now is t"; K1=K2 / K1=K2=K3 退化为单DES
		String pt = "4E6F772069732074", ct = "3FA40E8A984D4815";
		// K, K+K and K+K+K all reduce 3DES to single DES, so each must give the same known
		// ciphertext.
		for (String key : new String[] { K, K + K, K + K + K }) {
			assertEquals(ct, DES.TripleDes((byte) 0, (byte) 0, pt, key));
			assertEquals(pt, DES.TripleDes((byte) 1, (byte) 0, ct, key));
		}
		String data = pt + "0011223344556677";
		// A 16-byte key passed to TripleDes must act as DESede with K1 reused as K3, hence the K +
		// K2 + K reference key.
		byte[] ref = jce("DESede", Cipher.ENCRYPT_MODE, K + K2 + K, MyUtil.hexToBin(data));
		assertEquals(hex(ref), DES.TripleDes((byte) 0, (byte) 0, data, K + K2));
		assertEquals(data, DES.TripleDes((byte) 1, (byte) 0, hex(ref), K + K2));
		// 长度不是8的倍数: 返回 null, 而不是全零数据
		assertNull(TripleDES.encryptCBC(new byte[5], MyUtil.hexToBin(K + K2)));
		assertNull(TripleDES.decryptCBC(new byte[5], MyUtil.hexToBin(K + K2)));
	}

	@Test
	public void tripleDesWithPadding() throws Exception {
		String key = K + K2, in = "11223344556677";
		String enc = DES.TripleDesWithPadding((byte) 0, (byte) 0, in, key, false);
		// Without the length flag, 0x80 is appended: 7 bytes plus 80 fill exactly one block, and
		// decryption returns the input with the 80 still attached.
		assertEquals(hex(jce("DESede", Cipher.ENCRYPT_MODE, key + K, MyUtil.hexToBin(in + "80"))), enc);
		assertEquals(in + "80", DES.TripleDesWithPadding((byte) 1, (byte) 0, enc, key, false));
		enc = DES.TripleDesWithPadding((byte) 0, (byte) 0, in, key, true);
		// With the length flag the 7 bytes encrypt to 32 hex characters, two blocks, and
		// decryption gives back the bare input.
		assertEquals(32, enc.length());
		assertEquals(in, DES.TripleDesWithPadding((byte) 1, (byte) 0, enc, key, true));
	}

	@Test
	public void macAndDiversify() throws Exception {
		String iv = "0000000000000000", iv2 = "1122334455667788";
		// Empty, short, exactly one-block and multi-block data cover every padding case, and the
		// two IVs show that the IV seeds the chain.
		for (String d : new String[] { "", "0102030405", "0102030405060708", "00A4000002DF01AABBCCDDEE" }) {
			assertEquals(refMac(K + K2, iv, d, true), DES.CalcTripleMac(K + K2, iv, d));
			assertEquals(refMac(K + K2, iv2, d, true), DES.CalcTripleMac(K + K2, iv2, d));
			assertEquals(refMac(K2, iv2, d, false), DES.CalcSingleMac(K2, iv2, d));
		}
		// 分散: E(in) || E(~in)
		String in = "1122334455667788", inv = "EEDDCCBBAA998877", mk = K2 + K;
		// mk + K2 repeats mk's first half as the third key, giving two-key 3DES under mk.
		String l = hex(jce("DESede", Cipher.ENCRYPT_MODE, mk + K2, MyUtil.hexToBin(in)));
		String r = hex(jce("DESede", Cipher.ENCRYPT_MODE, mk + K2, MyUtil.hexToBin(inv)));
		assertEquals(l + r, DES.DesDiversify(in, mk));
		// An 8-byte key gives one single-DES block and no complement half.
		assertEquals(hex(jce("DES", Cipher.ENCRYPT_MODE, K, MyUtil.hexToBin(in))), DES.DesDiversify(in, K));
	}

	@Test
	public void sm4() {
		// GB/T 32907 附录A 示例1
		assertEquals("681EDF34D206965E86B3E94F536E4246", DES.Sm4Ecb(SM4K, 1, SM4K));
		assertEquals(SM4K, DES.Sm4Ecb(SM4K, 0, "681EDF34D206965E86B3E94F536E4246"));
		// draft-ribose-cfrg-sm4 ECB / CBC 示例
		String pt = "AAAAAAAABBBBBBBBCCCCCCCCDDDDDDDDEEEEEEEEFFFFFFFFAAAAAAAABBBBBBBB";
		String iv = "000102030405060708090A0B0C0D0E0F";
		String ecb = "5EC8143DE509CFF7B5179F8F474B86192F1D305A7FB17DF985F81C8482192304";
		String cbc = "78EBB11CC40B0A48312AAEB2040244CB4CB7016951909226979B0D15DC6A8F6D";
		assertEquals(ecb, DES.Sm4Ecb(SM4K, 1, pt));
		assertEquals(cbc, DES.Sm4Cbc(SM4K, 1, iv, pt));
		assertEquals(pt, DES.Sm4Cbc(SM4K, 0, iv, cbc));

		// For each flag value, ECB and CBC padding must round-trip. Without the length flag,
		// decryption keeps the padding, so the expected text is a plain ECB decryption that must
		// start with the input and then 80.
		for (boolean addLen : new boolean[] { false, true }) {
			for (String in : new String[] { "112233", "00112233445566778899AABBCCDDEEFF" }) {
				String e = DES.Sm4EcbWithPadding(SM4K, 1, in, addLen);
				String c = DES.Sm4CbcWithPadding(SM4K, 1, iv, in, addLen);
				String exp = addLen ? in : DES.Sm4Ecb(SM4K, 0, e);
				assertEquals(exp, DES.Sm4EcbWithPadding(SM4K, 0, e, addLen));
				assertEquals(exp, DES.Sm4CbcWithPadding(SM4K, 0, iv, c, addLen));
				if (!addLen) assertEquals(in + "80", exp.substring(0, in.length() + 2));
			}
		}
		// MAC = 末块密文前4字节
		String padded = pt + "80000000000000000000000000000000";
		String full = DES.Sm4Cbc(SM4K, 1, iv, padded);
		// The last block's first 4 bytes are the hex characters from length-32 to length-24.
		assertEquals(full.substring(full.length() - 32, full.length() - 24), DES.Sm4CbcMacWithPadding(SM4K, iv, pt));
	}

	@Test
	public void sm3() {
		// GB/T 32905 示例 1, 2
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", DES.SM3("616263"));
		StringBuilder sb = new StringBuilder();
		// 16 repeats of a 4-byte pattern make a 64-byte message, a full block before SM3 padding.
		for (int i = 0; i < 16; i++) sb.append("61626364");
		assertEquals("DEBE9FF92275B8A138604889C18E5A4D6FDB70E5387E5765293DCBA39C0C5732", DES.SM3(sb.toString()));
	}
}
