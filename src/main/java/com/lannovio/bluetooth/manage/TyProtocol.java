/*
 * The area-0 handshake succeeds whenever JxProtocol.doInitCommand returns a non-null reply.
 */
package com.lannovio.bluetooth.manage;

public class TyProtocol {

	// 区域0的握手：JX初始化指令
	public static boolean doShakeHands(byte mode) {
		return JxProtocol.doInitCommand() != null;
	}
}
