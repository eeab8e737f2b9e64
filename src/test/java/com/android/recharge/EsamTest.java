/*
 * JUnit tests for the ESAM's RSA operations, certificate storage, the reader check, and GdCert
 * issuing and authentication. keysWork runs the whole key cycle and is repeated for each ESAM kind
 * the obu object can present.
 */
package com.android.recharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.cert.BaseCert;
import com.android.cert.GdCert;
import com.lannovio.bluetooth.manage.MyUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The ESAM's keys and certificates, and GdCert's issue and authentication.
 */
public class EsamTest extends ObuTestCase {
	/**
	 * 16 plain bytes, short enough for one 1024-bit RSA block.
	 */
	private static final byte[] DATA = "0123456789ABCDEF".getBytes();

	private void keysWork() throws Exception {
		assertEquals(0, api.GenRsaKey(1024));
		byte[] modulus = new byte[128];
		assertEquals(0, api.GetPubkey(modulus));
		// GetPubkey fills a 128-byte, 1024-bit modulus. With exponent bytes 1 0 1 (65537), the
		// test rebuilds the public key so it can encrypt and verify outside the ESAM.
		RSAPublicKey pub = RSAUtils.genRSAPublicKey(modulus, new byte[] { 1, 0, 1 });
		// The output holds a length byte and then the data, hence 129 bytes: decrypted[0] is 16
		// and the data sits at indexes 1 to 16.
		byte[] decrypted = new byte[129];
		assertEquals(0, api.PrikeyDecypt(RSAUtils.encryptData(pub, DATA), 128, decrypted));
		assertEquals(16, decrypted[0]);
		assertArrayEquals(DATA, Arrays.copyOfRange(decrypted, 1, 17));
		byte[] encrypted = new byte[128];
		assertEquals(0, api.PubkeyEncypt(DATA, 16, encrypted));
		assertEquals(0, api.PrikeyDecypt(encrypted, 128, decrypted));
		assertArrayEquals(DATA, Arrays.copyOfRange(decrypted, 1, 17));
		byte[] sign = new byte[128];
		assertEquals(0, api.GetDataSign(DATA, 16, sign));
		assertTrue(RSASignature.doCheck(pub, DATA, sign));
		assertEquals(0, api.PubkeyVerify(DATA, 16, sign, 128));
		// Flipping one bit of the signature must make verification fail.
		sign[5] ^= 1;
		assertTrue(api.PubkeyVerify(DATA, 16, sign, 128) != 0);
	}

	@Test
	public void esamKeysOnFm15160() throws Exception {
		connect();
		keysWork();
		assertEquals(0, api.CreateFile());
		HashMap<String, Object> keys = RSAUtils.getKeys();
		// The certificate carries the obu's serial number and is signed with a freshly generated
		// key pair.
		byte[] cert = new BaseCert().generateCert(obu.sn, (PublicKey) keys.get("public"), (PrivateKey) keys.get("private")).getEncoded();
		String hex = MyUtil.binToHex(cert, 0, cert.length);
		assertEquals(0, api.SaveCert(hex));
		assertEquals(hex, api.GetCert());
		// Empty hex cannot be parsed as a certificate, so the result is 0x10004 (65540), the
		// status fm15160.SaveCert records.
		assertEquals(0x10004, api.SaveCert(""));
	}

	@Test
	public void esamKeysOnPkiAndCvchip() throws Exception {
		// Per the test name, the other two ESAM kinds are pki and cvchip, and both must pass the
		// same key cycle.
		obu.esam().kind = 1;
		connect();
		keysWork();
		api.disconnectDevice();
		obu.esam().kind = 2;
		connect();
		keysWork();
	}

	@Test
	public void checkReaderComparesTheMd5() throws Exception {
		connect();
		String rand = "12345678";
		byte[] md5 = MessageDigest.getInstance("MD5").digest((rand + obu.sn).getBytes());
		// The expected input is the 8-character random plus the 32 hex characters of MD5 over
		// random and serial, 40 in all.
		String good = rand + MyUtil.binToHex(md5, 0, 16);
		assertEquals(0, api.CheckReader(good.getBytes(), 40));
		// Replacing the first digest character with 0 keeps the length at 40 but changes the
		// digest, giving 0x10010; a length of 39 gives 0x10004.
		assertEquals(0x10010, api.CheckReader((rand + "0" + good.substring(9)).getBytes(), 40));
		assertEquals(0x10004, api.CheckReader(good.getBytes(), 39));
	}

	@Test
	public void gdCertIssuesAndAuthenticates() {
		connect();
		new File("/mnt/sdcard/rootPriKey.dat").delete();
		assertEquals(0, GdCert.IssuedReader(obu.sn));
		// the private keys stay in the app's own folder
		assertFalse(new File("/mnt/sdcard/rootPriKey.dat").exists());
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "rootPriKey.dat").exists());
		assertEquals(0, GdCert.readIssueFile());
		// channel 1 has a certificate, channels 2 and 3 none
		String read = GdCert.readSB.toString();
		assertTrue(read, read.contains("渠道证书1验证成功") && !read.contains("渠道证书2验证成功"));
		assertTrue(GdCert.Gd_authenObu());
		assertTrue(GdCert.Gd_authenObu_old());
		assertTrue(GdCert.Cq_authenObu());
		// A second Cq_authenObu must deliver different first 32 bytes to the ESAM than the first
		// call did.
		byte[] keys = Arrays.copyOf(obu.esam().delivered, 32);
		assertTrue(GdCert.Cq_authenObu());
		assertFalse(Arrays.equals(keys, Arrays.copyOf(obu.esam().delivered, 32)));
		// After a new key pair is generated, both authentications must fail.
		assertEquals(0, api.GenRsaKey(1024));
		assertFalse(GdCert.Gd_authenObu());
		assertFalse(GdCert.Cq_authenObu());
	}
}
