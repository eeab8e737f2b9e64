package com.lannovio.bluetooth.manage;

import com.android.recharge.DES;

import etc.obu.data.ReturnStatus;
import etc.obu.util.XTimer;

/**
 * OBU functions on the JX commands: device information, module and card / ESAM channels,
 * manufacturer commands and the load (recharge) key helpers.
 */
public class BleApi {
	public static ReturnStatus gRetStatus = new ReturnStatus();
	public static int mAreaFlag = 0;
	public static boolean openLog = false;
	// 圈存主密钥，按卡号分散得到卡片的圈存密钥
	private static final String CREDIT_MASTER_KEY = "00112233445566778899AABBCCDDEEFF";
	private static int mSwStatus = 0;

	public static void openLog(byte flag) {
		openLog = (flag != 0);
	}

	public static void setParameter(int[] para) {
		JxProtocol.setParameter(para);
	}

	public static String readVersion() {
		return JxProtocol.readVersion();
	}

	public static String readVerId() {
		return JxProtocol.readSeId();
	}

	public static String readSn() {
		return JxProtocol.readDeviceSn();
	}

	public static boolean writeSn(String sn) {
		return JxProtocol.writeDeviceSn(sn);
	}

	public static byte getElectricity() {
		return JxProtocol.getElectricity();
	}

	public static boolean flashLight(byte ledNo, byte flashNum, int time) {
		return JxProtocol.doLedDisplay(ledNo, (byte) 2, flashNum);
	}

	public static boolean ModuleReset(byte module) {
		return JxProtocol.doModuleReset(module) != null;
	}

	// 返回复位应答
	public static String ModuleResetWithResp(byte module) {
		byte[] resData = JxProtocol.doModuleReset(module);
		if (resData == null)
			return null;
		return MyUtil.binToHex(resData, 8, resData[7] & 0xFF);
	}

	public static boolean IccReset() {
		return ModuleReset((byte) 0);
	}

	/**
	 * The ESAM's reset answer names its chip: 0 fm15160, 1 pki, 2 cvchip, -1 on failure.
	 */
	public static int EsamReset() {
		String atr = ModuleResetWithResp((byte) 2);
		if (atr == null)
			return -1;
		String name = new String(MyUtil.hexToBin(atr));
		if (name.contains("PKI"))
			return 1;
		if (name.contains("CV"))
			return 2;
		return 0;
	}

	public static boolean ObuDisconnect() {
		return JxProtocol.doLinkDisconnect();
	}

	// 断开蓝牙链路
	public static boolean bluetoothDisconnect() {
		if (ProtoBufProtocol.mBluetoothGatt == null)
			return false;
		ProtoBufProtocol.mBluetoothGatt.disconnect();
		return true;
	}

	public static String cosCommand(byte channel, String cmd) {
		String response = JxProtocol.doCosCommand(channel, false, MyUtil.hexToBin(cmd));
		if (response != null)
			mSwStatus = Integer.parseInt(response.substring(response.length() - 4), 16);
		return response;
	}

	public static String proCommand(String cmd) {
		return cosCommand((byte) 0, cmd);
	}

	public static String samCommand(String cmd) {
		return cosCommand((byte) 2, cmd);
	}

	/**
	 * Replaces each command by its response, stopping after the first response that does not end
	 * 9000. Returns 0, or -1 when a command got no response.
	 */
	public static int cosCommand(boolean isEsam, int n, String[] cmds) {
		for (int i = 0; i < n; i++) {
			String response = isEsam ? samCommand(cmds[i]) : proCommand(cmds[i]);
			if (response == null)
				return -1;
			cmds[i] = response;
			if (mSwStatus != 36864)
				break;
		}
		return 0;
	}

	public static int samCommand(int n, String[] cmds) {
		return cosCommand(true, n, cmds);
	}

	public static int judgeResp(int n, String[] cmds) {
		for (int i = 0; i < n; i++) {
			int sw = Integer.parseInt(cmds[i].substring(cmds[i].length() - 4), 16);
			if (sw != 36864)
				return sw;
		}
		return 36864;
	}

	public static int getSwStatus() {
		return mSwStatus;
	}

	/**
	 * Sends one APDU (extended Lc when the data is longer than 255 bytes) and returns the answer
	 * without its status word, or null (the status word kept in gRetStatus) unless it ends 9000.
	 */
	public static String samApdu(String head, String data) {
		int len = data.length() / 2;
		String lc = "";
		if (len > 255)
			lc = "00" + MyUtil.binToHex(MyUtil.bigIntToBytes(len), 2, 2);
		else if (len > 0)
			lc = MyUtil.binToHex(MyUtil.bigIntToBytes(len), 3, 1);
		String[] cmds = { head + lc + data };
		if (samCommand(1, cmds) != 0)
			return null;
		int sw = judgeResp(1, cmds);
		if (sw != 36864) {
			gRetStatus.setStatus(65544, sw);
			return null;
		}
		return cmds[0].substring(0, cmds[0].length() - 4);
	}

	// ESAM系统信息文件EF01
	public static String getObuSysInfo() {
		String[] cmds = { "00A40000023F00", "00B081001B" };
		if (samCommand(2, cmds) != 0 || judgeResp(2, cmds) != 36864)
			return null;
		return cmds[1].substring(0, cmds[1].length() - 4);
	}

	/**
	 * Manufacturer command in the TLV layout of readDeviceSn / writeDeviceSn: attribute attr,
	 * then the values as tags 2, 3, ... Returns the reply, whose value starts at offset 8.
	 */
	private static byte[] manufacturer(int attr, byte[]... values) {
		byte[] tlv = new byte[256];
		int index = 0;
		tlv[index++] = (byte) 0x80;
		tlv[index++] = 3;
		tlv[index++] = 1;
		tlv[index++] = 1;
		tlv[index++] = (byte) attr;
		for (int i = 0; i < values.length; i++) {
			tlv[index++] = (byte) (i + 2);
			tlv[index++] = (byte) values[i].length;
			System.arraycopy(values[i], 0, tlv, index, values[i].length);
			index += values[i].length;
		}
		tlv[1] = (byte) (index - 2);
		return JxProtocol.doManufacturerCommand(tlv, index);
	}

	// 0成功，否则错误码
	private static int result(byte[] resData) {
		if (resData != null) {
			gRetStatus.setStatus(0, 0);
			return 0;
		}
		if (gRetStatus.getStatus() == 0)
			gRetStatus.setStatus(0x10000, 0);
		return gRetStatus.getStatus();
	}

	public static int getObuTamperStatus() {
		byte[] resData = manufacturer(7);
		if (resData == null)
			return -1;
		return resData[8] & 0xFF;
	}

	public static String getAuthMd5(String rand) {
		byte[] resData = manufacturer(8, MyUtil.stringToByte(rand));
		if (resData == null)
			return null;
		return MyUtil.byteToString(resData, 8, resData[7] & 0xFF);
	}

	public static int writeKey(String key, int keyLen) {
		return result(manufacturer(9, MyUtil.hexToBin(key)));
	}

	public static int extAuthDev(String rand, int len, String mac, int macLen) {
		return result(manufacturer(10, MyUtil.hexToBin(rand), MyUtil.hexToBin(mac)));
	}

	// 设备用蓝牙密钥加密随机数，结果须与mac一致
	public static int intAuthDev(int before, String random, String mac) {
		byte[] resData = manufacturer(11, MyUtil.hexToBin(random));
		int ret = result(resData);
		if (ret != 0)
			return ret;
		String enc = MyUtil.binToHex(resData, 8, resData[7] & 0xFF);
		if (!enc.equals(mac.toUpperCase())) {
			gRetStatus.setStatus(0x10010, 0);
			return 0x10010;
		}
		return 0;
	}

	public static boolean selectEsam(byte no) {
		return manufacturer(12, new byte[] { no }) != null;
	}

	public static String genCreditKey(String cardNo) {
		return DES.DesDiversify(cardNo.substring(cardNo.length() - 16), CREDIT_MASTER_KEY);
	}

	/**
	 * Checks MAC1 with the session key made from the card random and online serial, then returns
	 * date + time + MAC2; null when MAC1 does not match.
	 */
	public static String FormDataMac2(String cardNo, String key, String terminalNo, String payType,
			String payMoney, String rand, String oldMoney, String mac1, String paySerial) {
		String sessionKey = DES.TripleDes((byte) 0, (byte) 0, rand + paySerial + "8000", key);
		if (sessionKey == null)
			return null;
		String iv = "0000000000000000";
		String check = DES.CalcSingleMac(sessionKey, iv, oldMoney + payMoney + payType + terminalNo);
		if (check == null || !check.substring(0, 8).equalsIgnoreCase(mac1)) {
			MyUtil.writeLog("FormDataMac2: MAC1 error");
			return null;
		}
		String dateTime = XTimer.datetimeString("yyyyMMddHHmmss");
		String mac2 = DES.CalcSingleMac(sessionKey, iv, payMoney + payType + terminalNo + dateTime);
		return dateTime + mac2.substring(0, 8);
	}
}
