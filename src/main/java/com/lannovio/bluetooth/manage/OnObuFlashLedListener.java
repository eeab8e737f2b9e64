package com.lannovio.bluetooth.manage;

public interface OnObuFlashLedListener {
	/**
	 * @param state OBU广播帧的值
	 */
	public void onObuFlashLed(int state);
}
