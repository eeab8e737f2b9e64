/*
 * Static helpers used across the SDK. writeLog always goes to Android's log, and also to XLogger
 * while BleApi.openLog is set; delayms sleeps. The rest convert between hex text, bytes, big- and
 * little-endian integers and GBK text. No state is kept except the openLog flag, which writeLog
 * reads on every call.
 */
package com.lannovio.bluetooth.manage;

import android.util.Log;

import etc.obu.util.XLogger;

import java.io.UnsupportedEncodingException;

public class MyUtil {

	public static void writeLog(String log) {
		Log.i("BleApi", log);
		if (BleApi.openLog) {
			XLogger.logOut(log);
		}
	}

	public static void delayms(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static byte[] hexToBin(String hex) {
		// Takes two hex digits per byte and drops an odd trailing digit, so "ABC" gives the single
		// byte 0xAB.
		int len = hex.length() / 2;
		byte[] bin = new byte[len];
		for (int i = 0; i < len; i++) {
			bin[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bin;
	}

	public static String binToHex(byte[] bin, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			sb.append(String.format("%02X", bin[i] & 0xFF));
		}
		return sb.toString();
	}

	// 4字节大端
	public static byte[] bigIntToBytes(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// i=0 takes bits 31..24 first, so 0x01020304 becomes 01 02 03 04.
			b[i] = (byte) (value >> (24 - i * 8));
		}
		return b;
	}

	// 4字节小端
	public static byte[] intToBytes(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Low byte first, so 0x01020304 becomes 04 03 02 01.
			b[i] = (byte) (value >> (i * 8));
		}
		return b;
	}

	public static int bigBytesToInt(byte[] b, int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			// Reads the first n bytes big-endian; with n over 4 the earlier bytes shift out of the
			// int.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	public static byte[] longToBytes(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >> (56 - i * 8));
		}
		return b;
	}

	// GBK文本，遇0结束
	public static String byteToString(byte[] b, int start, int length) {
		int end = start;
		// Stops at the first zero byte, at start+length or at the array end, whichever comes
		// first.
		while (end < b.length && end < start + length && b[end] != 0) {
			end++;
		}
		try {
			return new String(b, start, end - start, "GBK");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static byte[] stringToByte(String str) {
		try {
			return str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			return str.getBytes();
		}
	}

	public static void memset(byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			b[i] = 0;
		}
	}

	public static boolean judgeMac(String mac) {
		// Only uppercase hex pairs match, so a lowercase address is rejected.
		return mac != null && mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}");
	}
}
