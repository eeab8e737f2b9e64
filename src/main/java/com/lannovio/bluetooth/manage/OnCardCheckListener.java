package com.lannovio.bluetooth.manage;

public interface OnCardCheckListener {
	/**
	 * @param state 1 卡片插入，0 卡片拔出
	 */
	public void onCardCheck(int state);
}
