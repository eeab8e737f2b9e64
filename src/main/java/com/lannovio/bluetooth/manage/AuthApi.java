/*
 * Runs the ESAM authentication commands through BleApi.samApdu and saves the parsed parts of each
 * answer in static fields that the getters return. This state is shared by every caller and is
 * overwritten by the next command that fills the same field: C1, C3 and C6 each replace S1, so a
 * getter shows the latest successful command. A command that fails returns false and leaves the
 * earlier values in place.
 */
package com.lannovio.bluetooth.manage;

/**
 * ESAM authentication commands (INS C0 to C7, P1 01). Each keeps the parts of its answer for the
 * getters.
 */
public class AuthApi {
	private static String mRnd1;
	private static String mDevCert;
	private static String mS1;
	private static String mE1;
	private static String mF2;
	private static String mSN;

	public static boolean auth_C0() {
		String resp = BleApi.samApdu("80C0010020", "");
		if (resp == null)
			return false;
		mRnd1 = resp;
		return true;
	}

	public static boolean auth_C1(byte p1, String cert, String rnd2) {
		String resp = BleApi.samApdu("80C1" + MyUtil.binToHex(new byte[] { p1 }, 0, 1) + "00", cert + rnd2);
		if (resp == null || resp.length() < 4 + 512)
			return false;
		// The first two bytes give the certificate length in bytes, doubled to count hex
		// characters: 0100 means 256 bytes, so the certificate takes characters 4 to 516, and S1
		// and E1 then take 256 characters (128 bytes) each.
		int certLen = Integer.parseInt(resp.substring(0, 4), 16) * 2;
		mDevCert = resp.substring(4, 4 + certLen);
		mS1 = resp.substring(4 + certLen, 4 + certLen + 256);
		mE1 = resp.substring(4 + certLen + 256, 4 + certLen + 512);
		return true;
	}

	public static boolean auth_C2(String f1) {
		String resp = BleApi.samApdu("80C20100", f1);
		if (resp == null)
			return false;
		mF2 = resp;
		return true;
	}

	public static boolean auth_C3(byte p1, String rnd2) {
		String resp = BleApi.samApdu("80C3" + MyUtil.binToHex(new byte[] { p1 }, 0, 1) + "00", rnd2);
		if (resp == null || resp.length() < 512 + 16)
			return false;
		// This answer has no length prefix: S1, E1 and then the 8-byte SN sit at fixed positions.
		mS1 = resp.substring(0, 256);
		mE1 = resp.substring(256, 512);
		mSN = resp.substring(512, 528);
		return true;
	}

	public static boolean auth_C6() {
		String resp = BleApi.samApdu("80C6010000", "");
		if (resp == null || resp.length() < 256 + 32 + 16)
			return false;
		mS1 = resp.substring(0, 256);
		mRnd1 = resp.substring(256, 288);
		mSN = resp.substring(288, 304);
		return true;
	}

	public static boolean auth_C7(byte[] e1, byte[] s2) {
		return BleApi.samApdu("80C70100", MyUtil.binToHex(e1, 0, e1.length) + MyUtil.binToHex(s2, 0, s2.length)) != null;
	}

	public static String getRnd1() {
		return mRnd1;
	}

	public static String getDevCert() {
		return mDevCert;
	}

	public static String getS1() {
		return mS1;
	}

	public static String getE1() {
		return mE1;
	}

	public static String getF2() {
		return mF2;
	}

	public static String getSN() {
		return mSN;
	}
}
