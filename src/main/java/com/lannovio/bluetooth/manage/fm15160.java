/*
 * Each ESAM operation is a fixed APDU header passed to BleApi.samApdu together with the caller's
 * hex data, or a GdCert call for public-key and certificate files. A null reply from samApdu
 * counts as failure.
 */
package com.lannovio.bluetooth.manage;

import java.security.cert.X509Certificate;

import com.android.cert.GdCert;

/**
 * ESAM key and certificate commands of the fm15160 chip; pki and cvchip take the same forms.
 */
public class fm15160 {

	// 公钥文件0x12，私钥文件0x11
	public static boolean GenRSAKey(int keylen) {
		return BleApi.samApdu("80CE121100", "") != null;
	}

	public static String GetDevPubkey(int fileId) {
		return GdCert.readPubKey((byte) fileId);
	}

	public static int SaveCert(int fileId, String cert) {
		// The hex text is parsed as an X.509 certificate before anything is written; a parse
		// failure records status 65540, which ReturnStatus reports as a parameter error.
		X509Certificate x509Cert = GdCert.loadCertificate(MyUtil.hexToBin(cert), null);
		if (x509Cert == null) {
			BleApi.gRetStatus.setStatus(65540, 0);
			return -1;
		}
		if (!GdCert.writeCer(fileId, x509Cert))
			return -1;
		return 0;
	}

	// bCreate: 先创建文件再写证书
	public static int SaveCert(int fileId, String cert, boolean bCreate) {
		if (bCreate && CreateFile() != 0)
			return -1;
		return SaveCert(fileId, cert);
	}

	public static String GetDevCertID(int fileId) {
		return GdCert.readCer(fileId);
	}

	public static String PubkeyEncypt(String data) {
		return BleApi.samApdu("80C60012", data);
	}

	public static String PrikeyDecypt(String data) {
		return BleApi.samApdu("80C80011", data);
	}

	public static String PrikeySign(String data) {
		return BleApi.samApdu("802A9E9A", data);
	}

	public static int PubkeyVerify(String data, String sign) {
		if (BleApi.samApdu("802A00A8", data + sign) == null)
			return BleApi.getSwStatus();
		return 0;
	}

	// 创建密钥文件和终端证书文件
	public static int CreateFile() {
		String[] cmds = { "80E0001107290540F0FA7FFF", "80E0001207290280F0FAFFFF", "80E0001B07280400F0FAFFFF" };
		// All three creation commands must be sent, and judgeResp must yield 36864 (0x9000), or
		// the result is -1.
		if (BleApi.samCommand(3, cmds) != 0 || BleApi.judgeResp(3, cmds) != 36864)
			return -1;
		return 0;
	}
}
