/*
 * This is a test-scope stand-in for the OBU device, not the device's firmware: its ESAM (or SE,
 * module 2 / 8), answering the ESAM APDUs of BleApi, fm15160, AuthApi and GdCert from its files, key
 * store and its RSA keys: file access, external authentication, key and PIN loading, RSA key
 * generation, encryption, signing and the C0..C7 authentication.
 */
package com.example.obustub;

import static com.example.obustub.ObuStandIn.GBK;
import static com.example.obustub.ObuStandIn.cat;
import static com.example.obustub.ObuStandIn.hex;
import static com.example.obustub.ObuStandIn.le;
import static com.example.obustub.ObuStandIn.rnd;
import static com.example.obustub.ObuStandIn.sw;
import static com.example.obustub.ObuStandIn.u16;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ObuEsam {
	public static final String[] CHIPS = { "FM15160", "PKI", "CVCHIP" };

	/** A binary EF (data), a record / key file (records; a private key file holds privateKey). */
	public static class Ef {
		public byte[] data;
		public final Map<Integer, byte[]> records = new ConcurrentHashMap<>();
		public volatile PrivateKey privateKey;

		public Ef(int size) {
			data = new byte[size];
		}
	}

	/** 0 FM15160, 1 PKI, 2 CVCHIP: the chip name in the reset answer. */
	public volatile int kind = 0;
	/** Each DF's EFs (DF 3F00 the MF) by FID (00xx; the SFI is the low 5 bits). EF01 is not here: it is made from the fields below. */
	public final Map<Integer, Map<Integer, Ef>> dfs = new ConcurrentHashMap<>();
	/** Loaded keys by type: F9 external-auth key, F6 other key, FA PIN. */
	public final Map<Integer, byte[]> keys = new ConcurrentHashMap<>();
	public volatile int pinTries = 3;
	/** The work key, MAC key and Rnd2 that the last C7 delivered (48 bytes). */
	public volatile byte[] delivered;

	// System information EF01 (27 bytes); byte 26 = sysFlags with bit 0x02 following the tamper state
	public volatile String provider = "粤通卡", contractSerial = "4401230000000001";
	public volatile String signDate = "20240101", expiryDate = "20340101";
	public volatile int contractType = 1, contractVersion = 0x10, sysFlags = 0x01;

	private final ObuStandIn obu;
	private final Ef sys = new Ef(0);
	private Ef current;
	private int df;
	private byte[] challenge, rnd1, rnd2, h2, h3, s1, e1, m1;

	ObuEsam(ObuStandIn obu) {
		this.obu = obu;
		erase();
		files().put(0x15, new Ef(0x40));
		try {
			generate(0x12, 0x11);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Status word carried out of a command. */
	private static class Sw extends RuntimeException {
		final int sw;

		Sw(int sw) {
			super(null, null, false, false);
			this.sw = sw;
		}
	}

	public byte[] systemInformation() {
		return ByteBuffer.allocate(27).put(ObuStandIn.text(provider, 8, GBK)).put((byte) contractType)
				.put((byte) contractVersion).put(hex(contractSerial)).put(hex(signDate)).put(hex(expiryDate))
				.put((byte) ((sysFlags & ~2) | (obu.tamper != 0 ? 2 : 0))).array();
	}

	/** Reset answer 3B 6x 00 00 + chip name; the session starts over in the MF. */
	byte[] reset() {
		current = null;
		df = 0x3F00;
		challenge = null;
		m1 = null;
		return cat(new byte[] { 0x3B, (byte) (0x60 | CHIPS[kind].length()), 0, 0 }, CHIPS[kind].getBytes(ObuStandIn.ASCII));
	}

	private void erase() {
		dfs.clear();
		dfs.put(0x3F00, new ConcurrentHashMap<>());
		df = 0x3F00;
		keys.clear();
		keys.put(0xF9, ObuStandIn.fill(16, 0xFF));
		keys.put(0xFA, hex("080906050303"));
		current = null;
	}

	private static void need(boolean ok, int sw) {
		if (!ok) {
			throw new Sw(sw);
		}
	}

	/** The current DF's EFs. */
	private Map<Integer, Ef> files() {
		return dfs.get(df);
	}

	private Ef file(int fid) {
		Ef f = fid == 1 ? sys : files().get(fid);
		need(f != null, 0x6A82);
		return f;
	}

	private Ef cur() {
		need(current != null, 0x6A82);
		return current;
	}

	byte[] apdu(byte[] a) {
		if (a.length < 4) {
			return sw(0x6700);
		}
		try {
			return sw(run(a[1] & 0xFF, a[2] & 0xFF, a[3] & 0xFF, ObuStandIn.data(a), le(a)), 0x9000);
		} catch (Sw e) {
			return sw(e.sw);
		} catch (Exception e) {
			return sw(0x6988);
		}
	}

	/** One command -> its response data (status 9000), or throws Sw. */
	private byte[] run(int ins, int p1, int p2, byte[] d, int le) throws Exception {
		byte[] none = new byte[0];
		switch (ins) {
		case 0xA4:
			int fid = d.length == 2 ? u16(d, 0) : -1;
			if (fid == 0x3F00 || fid >> 8 == 0xDF) {
				need(dfs.containsKey(fid), 0x6A82);
				df = fid;
				current = null;
			} else {
				current = file(fid);
			}
			return none;
		case 0xB0:
		case 0xD6: {
			boolean sfi = (p1 & 0x80) != 0;
			Ef f = sfi ? file(p1 & 0x1F) : cur();
			int off = sfi ? p2 : p1 << 8 | p2;
			if (ins == 0xD6) {
				need(f != sys, 0x6982);
				if (off + d.length > f.data.length) {
					f.data = Arrays.copyOf(f.data, off + d.length);
				}
				System.arraycopy(d, 0, f.data, off, d.length);
				return none;
			}
			byte[] src = f == sys ? systemInformation() : f.data;
			need(off <= src.length, 0x6B00);
			return Arrays.copyOfRange(src, off, le == 0 ? src.length : Math.min(src.length, off + le));
		}
		case 0xB2:
		case 0xDC: {
			Ef f = p2 >> 3 == 0 ? cur() : file(p2 >> 3);
			if (ins == 0xDC) {
				f.records.put(p1, d);
				return none;
			}
			byte[] r = f.records.get(p1);
			need(r != null, 0x6A83);
			return r;
		}
		case 0x84:
			return challenge = rnd(le == 0 ? 8 : le);
		case 0x82:
			byte[] c = challenge;
			challenge = null;
			need(c != null, 0x6985);
			need(Arrays.equals(ObuStandIn.des3(keys.get(0xF9), Arrays.copyOf(c, 8)), d), 0x6300);
			return none;
		case 0x0E:
			erase();
			return none;
		case 0xE0:
			if (p1 == 0xDF) {
				dfs.put(p1 << 8 | p2, new ConcurrentHashMap<>());
			} else if ((p1 | p2) != 0) {
				files().put(p1 << 8 | p2, new Ef(d.length > 2 ? u16(d, 1) : 0));
			}
			return none;
		case 0xD4:
			keys.put(d[0] & 0xFF, Arrays.copyOfRange(d, 5, d.length));
			return none;
		case 0x20:
			need(pinTries > 0, 0x6983);
			if (d.length == 0 || !Arrays.equals(d, keys.get(0xFA))) {
				throw new Sw(0x63C0 | --pinTries);
			}
			pinTries = 3;
			return none;
		case 0xCE:
			return cat(new byte[] { 0, (byte) 0x80 }, generate(p1, p2));
		case 0xC6:
			if (p1 == 1) { // auth C6: S1 Rnd1(16) SN(8)
				byte[] r = rnd(16), sn = sn();
				return cat(sign(cat(sn, r)), r, sn);
			}
			return rsa(Cipher.ENCRYPT_MODE, publicKey(p2), d);
		case 0xC8:
			return rsa(Cipher.DECRYPT_MODE, privateKey(p2), d);
		case 0x2A:
			if (p1 == 0x9E) {
				return sign(d);
			}
			if (d.length < 128 || !verify(publicKey(0x12), Arrays.copyOf(d, d.length - 128),
					Arrays.copyOfRange(d, d.length - 128, d.length))) {
				throw new Sw(0x6988);
			}
			return none;
		case 0xC0:
			m1 = null;
			return rnd1 = rnd(32);
		case 0xC1: { // channel cert || Rnd2 -> certLen devCert S1 E1
			X509Certificate channel = x509(Arrays.copyOf(d, d.length - 32));
			byte[] dev = cert(0x1B);
			rnd2 = Arrays.copyOfRange(d, d.length - 32, d.length);
			h2 = sha1(channel.getTBSCertificate());
			h3 = sha1(x509(dev).getTBSCertificate());
			session(channel.getPublicKey());
			return cat(ObuStandIn.be(dev.length, 2), dev, s1, e1);
		}
		case 0xC3: // Rnd2 -> S1 E1 SN, channel key from key file 0x14, its cert from EF 0x1C
			rnd2 = d;
			h2 = sha1(x509(cert(0x1C)).getTBSCertificate());
			h3 = sha1(x509(cert(0x1B)).getTBSCertificate());
			session(publicKey(0x14));
			return cat(s1, e1, sn());
		case 0xC2: { // F1 -> F2
			need(m1 != null, 0x6985);
			byte[] h4 = sha1(cat(rnd1, rnd2, h2, h3, s1, e1));
			need(Arrays.equals(hmac(cat(h4, "SERVER".getBytes())), d), 0x6988);
			return hmac(cat(h4, "CLIENT".getBytes()));
		}
		case 0xC7: // E1(128) || S2(128): S2 by the root key 0x13 over E1, E1 to 48 bytes with the device key
			byte[] e = Arrays.copyOf(d, 128);
			if (d.length != 256 || !verify(publicKey(0x13), e, Arrays.copyOfRange(d, 128, 256))
					|| (e = rsa(Cipher.DECRYPT_MODE, privateKey(0x11), e)).length != 48) {
				throw new Sw(0x6988);
			}
			delivered = e;
			return none;
		default:
			throw new Sw(0x6D00);
		}
	}

	/** New 1024-bit RSA pair: public key records into key file pub, private key into key file pri. */
	private byte[] generate(int pub, int pri) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair pair = g.generateKeyPair();
		byte[] n = ((RSAPublicKey) pair.getPublic()).getModulus().toByteArray();
		n = Arrays.copyOfRange(n, n.length - 128, n.length);
		Ef p = files().computeIfAbsent(pub, k -> new Ef(0));
		p.records.put(1, n);
		p.records.put(2, cat(new byte[125], hex("010001")));
		files().computeIfAbsent(pri, k -> new Ef(0)).privateKey = pair.getPrivate();
		return n;
	}

	private PublicKey publicKey(int fid) throws Exception {
		Ef f = file(fid);
		byte[] n = f.records.get(1), e = f.records.get(2);
		need(n != null && e != null, 0x6A83);
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e)));
	}

	private PrivateKey privateKey(int fid) {
		PrivateKey k = file(fid).privateKey;
		need(k != null, 0x6A83);
		return k;
	}

	/** The DER certificate of a certificate EF (2-byte length + DER). */
	private byte[] cert(int fid) {
		byte[] b = file(fid).data;
		int n = b.length < 2 ? 0 : u16(b, 0);
		need(n > 0 && n + 2 <= b.length, 0x6A83);
		return Arrays.copyOfRange(b, 2, 2 + n);
	}

	private void session(PublicKey channel) throws Exception {
		need(rnd1 != null && rnd2 != null && rnd2.length == 32, 0x6985);
		s1 = sign(cat(rnd1, rnd2));
		m1 = rnd(16);
		e1 = rsa(Cipher.ENCRYPT_MODE, channel, m1);
	}

	private byte[] sn() {
		return hex(obu.sn);
	}

	private byte[] sign(byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(privateKey(0x11));
		s.update(data);
		return s.sign();
	}

	private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(key);
		s.update(data);
		return s.verify(signature);
	}

	private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(mode, key);
		return c.doFinal(data);
	}

	private byte[] hmac(byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(m1, "HmacSHA1"));
		return mac.doFinal(data);
	}

	private static byte[] sha1(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	private static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}
}
