package com.android.recharge;

/**
 * 蓝牙OBU操作接口
 */
public interface BluetoothObuCallback {
	/**
	 * 蓝牙连接断开
	 */
	public void onDisconnect();
	/**
	 * 蓝牙连接成功
	 */
	public void onConnectSuccess();
	/**
	 * 接收指令数据
	 * @param cmd
	 * @param data
	 */
	public void onReceiveObuCmd(String cmd, String data);

	/**
	 * OBU指令发送超时
	 */
	public void onTransferTimeout();

	/**
	 * OBU连接超时
	 */
	public void onConnectTimeout();

	/**
	 * OBU错误回调
	 * @param errorCode
	 * @param errorMsg
	 */
	public void onError(String errorCode, String errorMsg);
}
