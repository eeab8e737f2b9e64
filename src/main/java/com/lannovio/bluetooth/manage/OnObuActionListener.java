package com.lannovio.bluetooth.manage;

public interface OnObuActionListener {
	/**
	 * @param state 拆卸状态
	 */
	public void onObuAction(int state);
}
