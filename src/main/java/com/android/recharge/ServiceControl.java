/*
 * Discovers, connects to and drives an OBU device over Bluetooth LE through BlueToothService, and
 * gives it card, secure-element and key operations. openService binds the service (or, when
 * isYunNan is set, starts it and constructs its own instance) and registers a local broadcast
 * receiver whose GATT and scan events write the shared mConnectStatus field. The blocking
 * connectDevice variants poll that field from the caller's thread until services are discovered,
 * the link drops or a deadline passes. Most command methods first run isBleCanUse and isConnected,
 * which record a status in BleApi.gRetStatus and refuse unless the adapter is on, the service
 * exists and the link is up. Key and certificate calls dispatch on mEsamFlag, refreshed from
 * BleApi.EsamReset after each successful connect, to fm15160 (0), pki (1) or cvchip (any other
 * value).
 */
package com.android.recharge;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.cert.GdCert;
import com.lannovio.bluetooth.manage.BleApi;
import com.lannovio.bluetooth.manage.BlueToothService;
import com.lannovio.bluetooth.manage.ConfigFile;
import com.lannovio.bluetooth.manage.MyUtil;
import com.lannovio.bluetooth.manage.OnCardCheckListener;
import com.lannovio.bluetooth.manage.OnObuActionListener;
import com.lannovio.bluetooth.manage.OnObuFlashLedListener;
import com.lannovio.bluetooth.manage.ProtoBufProtocol;
import com.lannovio.bluetooth.manage.TyProtocol;
import com.lannovio.bluetooth.manage.cvchip;
import com.lannovio.bluetooth.manage.fm15160;
import com.lannovio.bluetooth.manage.pki;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.ConnectStatus;
import etc.obu.data.CreditForLoadResult;
import etc.obu.data.Device;
import etc.obu.data.DeviceInformation;
import etc.obu.data.FunctionStatus;
import etc.obu.data.ObuInfoBasic;
import etc.obu.util.XDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * One connection session: call openService first, then connect, and release with closeService or
 * closeServiceNoPower, which stop the service and unregister the receiver.
 */
public class ServiceControl {
	protected String TAG = "ServiceControl";
	private Context mContext = null;
	private BlueToothService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	private boolean mServiceRegistered = false;
	/**
	 * Shared connection state: the broadcast receiver writes it on each GATT or scan event,
	 * isBleCanUse overwrites it on failure, and the connect and disconnect loops poll it.
	 */
	private ConnectStatus mConnectStatus = ConnectStatus.CONNECT_IDLE;
	private String mFindDeviceAddress = null;
	/**
	 * Scan window in milliseconds for the no-argument connectDevice; setTimeOutSecond replaces the
	 * 5000 default.
	 */
	private int mScanTimeout = 5000;
	/**
	 * Chip selector for the key and certificate methods: 0 uses fm15160, 1 uses pki, and any other
	 * value uses cvchip.
	 */
	private int mEsamFlag = 0;
	/**
	 * When true, openService starts the service and builds its own BlueToothService instead of
	 * binding, the close methods skip unbindService, and connectObu waits 500 ms first; set it
	 * before openService.
	 */
	private boolean isYunNan = false;
	/**
	 * Set only on the isYunNan path so the close methods can stop the service they started.
	 */
	private Intent intent = null;

	public void setYunNan(boolean f) {
		isYunNan = f;
	}

	/**
	 * Message codes for the handler: SENDOBUCMD carries "channel" and "response" in its Bundle,
	 * CONNECT_SUCCESS carries no data.
	 */
	private final int SENDOBUCMD_SUCCESS_CALLBACK = 1;
	private final int CONNECT_SUCCESS_CALLBACK = 2;
	private final int CONNECT_ERROR_CALLBACK = 3;

	private int reConnect = 0;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SENDOBUCMD_SUCCESS_CALLBACK) {
				String channel = msg.getData().getString("channel");
				String response = msg.getData().getString("response");
				// Waits 500 ms before handing the APDU response to the client callback.
				delayms(500);
				mBluetoothObuCallback.onReceiveObuCmd(channel, response);
			} else if (msg.what == CONNECT_SUCCESS_CALLBACK) {
				// Resets the ICC channel and reads the ESAM flag before reporting success, so
				// mEsamFlag is current when onConnectSuccess runs; a reset with null APDU posts no
				// message, so this cannot loop.
				sendObuCmd("ICC_CHANNEL", null);
				delayms(500);
				getEsamFlag();
				mBluetoothObuCallback.onConnectSuccess();
			}
		};
	};

	/**
	 * Marks a pending connectObu request; cleared when services are discovered or the link drops,
	 * and if the drop comes first, onConnectTimeout fires as well as onDisconnect.
	 */
	private boolean bReqConnect = false;

	// 回调接口对象
	private BluetoothObuCallback mBluetoothObuCallback = null;

	public boolean openService(Context context,
			BluetoothObuCallback mBluetoothObuCallback) {

		// The callback is stored before the service opens, so events that arrive during startup
		// can already reach it.
		this.mBluetoothObuCallback = mBluetoothObuCallback;
		return openService(context);
	}

	/**
	 * Channel names map to module ids ICC_CHANNEL 0, SE_CHANNEL 1 and ESAM_CHANNEL 2; a null or
	 * unknown name records a status and returns false before any Bluetooth check.
	 */
	public boolean sendObuCmd(String ModuleId, String apduPara) {
		byte mModuleId;
		boolean ret;
		if (ModuleId == null) {
			BleApi.gRetStatus.setStatus(65540, 0);
			return false;
		}
		if (ModuleId.equals("ICC_CHANNEL")) {
			mModuleId = 0;
		} else if (ModuleId.equals("SE_CHANNEL")) {
			mModuleId = 1;
		} else if (ModuleId.equals("ESAM_CHANNEL")) {
			mModuleId = 2;
		} else {
			BleApi.gRetStatus.setStatus(65540, 0);
			return false;
		}

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}

		String response = null;
		// A null APDU means a module reset whose answer is the response; this path posts no
		// callback message.
		if (apduPara == null) {
			response = BleApi.ModuleResetWithResp(mModuleId);
			if (response == null) {
				return false;
			}
		} else {
			// One-element array used in and out: slot 0 holds the command going in and the
			// response coming back.
			String[] mRespData = new String[1];
			mRespData[0] = apduPara;
			boolean isEsam = false;
			// Both SE (1) and ESAM (2) take the isEsam path, so only ICC is told apart here.
			if (mModuleId != 0) {
				isEsam = true;
			}
			int iRet = BleApi.cosCommand(isEsam, 1, mRespData);
			if (iRet != 0) {
				return false;
			}
			response = mRespData[0];
		}

		// The response reaches the client asynchronously through the handler; the return value
		// only says whether the command succeeded.
		if (mBluetoothObuCallback != null) {
			if (apduPara != null) {

				Message msg = Message.obtain();
				msg.what = SENDOBUCMD_SUCCESS_CALLBACK;
				Bundle b = new Bundle();
				b.putString("channel", ModuleId);
				b.putString("response", response);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}

		return true;
	}

	/**
	 * Non-blocking connect: it only asks the service to connect and marks bReqConnect, and the
	 * outcome arrives later through the receiver as onConnectSuccess, onDisconnect or
	 * onConnectTimeout.
	 */
	public boolean connectObu(BluetoothDevice device, int type) {
		if (isYunNan)
			delayms(500);
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}
		ret = mService.connect(device.getAddress());
		if (!ret) {
			// A refused connect records a status for the caller to read.
			BleApi.gRetStatus.setStatus(65539, 0);
			return false;
		}

		bReqConnect = true;
		return true;
	}

	private void logOut(String log) {
		XDebug.log_i(TAG, log);
	}

	private void logErr(String err) {
		XDebug.log_e(TAG, err);
	}

	public ConnectStatus getConnectStatus() {
		return mConnectStatus;
	}

	/**
	 * 打开服务
	 * 
	 * @param appContext
	 *            ：应用上下文对象
	 * @return 成功返回true，失败返回false.
	 */
	public boolean openService(Context appContext) {

		boolean ret;
		// Any exception on the way is printed and the method returns false.
		try {
			logOut("openService");

			mContext = appContext;
			// The key file path gets the app's private files directory with a trailing slash
			// appended.
			GdCert.keyFilePath = appContext.getFilesDir().getPath() + "/";

			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter == null) {
				android.util.Log.e("Servicecontrol", "mBtAdapter is null");
				BleApi.gRetStatus.setStatus(65537, 0);
				mConnectStatus = ConnectStatus.ADAPTER_NULL;
				return false;
			}

			// A second open without a close fails and leaves the existing registration in place.
			if (mServiceRegistered) {
				android.util.Log.e("Servicecontrol", "mService has Registered");
				BleApi.gRetStatus.setStatus(65546,
						0);
				return false;
			}

			mServiceRegistered = false;
			ret = false;
			if (isYunNan) {
				Log.e("openService", "is yunnan");
				// Starts the service, then constructs and initializes a separate BlueToothService
				// object; mService refers to that object, not to a binder.
				intent = new Intent(mContext, BlueToothService.class);
				mContext.startService(intent);
				mService = new BlueToothService();
				mService.initialize();
				ret = true;
			} else {
				android.util.Log.e("Servicecontrol", "bind bluetoothservice");
				// bindService only requests the binding: mService stays null until
				// onServiceConnected, so commands fail isBleCanUse until then.
				Intent bindIntent = new Intent(mContext, BlueToothService.class);
				ret = mContext.bindService(bindIntent, mServiceConnection,
						Context.BIND_AUTO_CREATE);
			}

			// The status receiver is registered only when the service was started or bound;
			// without it mConnectStatus never leaves its idle value.
			if (ret == true) {
				android.util.Log.e("Servicecontrol",
						"registerReceiver LocalBroadcastManager");
				mServiceRegistered = true;
				LocalBroadcastManager.getInstance(mContext).registerReceiver(
						BleStatusChangeReceiver, makeGattUpdateIntentFilter());
			} else {
				mServiceRegistered = false;
				mConnectStatus = ConnectStatus.SERVICE_INVALID;
				BleApi.gRetStatus.setStatus(65541, 0);
			}
			// The bond-device area is set to 2 on both the success path and the failure path once
			// the adapter exists.
			ConfigFile.setBondDeviceArea(2);

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Order matters: disconnect and close the link, stop receiving status broadcasts, unbind, then
	 * stop the service; mConnectStatus is left at its last value.
	 */
	public void closeService() {
		try {
			logOut("closeService");
			if (mService != null) {
				mService.disconnect();
				mService.close();
			}

			unregisterBleStatusChangeReceiver();

			if (mServiceRegistered == true) {
				if (!isYunNan)
					mContext.unbindService(mServiceConnection);
				mServiceRegistered = false;
			}

			if (mService != null) {
				mService.stopSelf();
				mService = null;
			}
			if (intent != null) {
				mContext.stopService(intent);
				intent = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Same teardown as closeService, but it ends the link with disconnectNoPower instead of
	 * disconnect.
	 */
	public void closeServiceNoPower() {
		try {
			logOut("closeService");
			if (mService != null) {
				mService.disconnectNoPower();
				mService.close();
			}

			unregisterBleStatusChangeReceiver();

			if (mServiceRegistered == true) {
				if (!isYunNan)
					mContext.unbindService(mServiceConnection);
				mServiceRegistered = false;
			}

			if (mService != null) {
				mService.stopSelf();
				mService = null;
			}
			if (intent != null) {
				mContext.stopService(intent);
				intent = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public void setTimeOutSecond(int second) {
		// Values outside 2 to 60 seconds fall back to 20; for example 90 gives 20000 ms, while 5
		// gives 5000 ms.
		if (second < 2 || second > 60) {
			second = 20;
		}
		mScanTimeout = second * 1000;
	}

	private boolean isBleCanUse() {
		// Sets a default status first; each failed check below overwrites it, so on success this
		// value remains.
		BleApi.gRetStatus.setStatus(65543, 0);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			mConnectStatus = ConnectStatus.ADAPTER_NULL;
			BleApi.gRetStatus.setStatus(65537, 0);
			return false;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			mConnectStatus = ConnectStatus.BT_DISABLE;
			BleApi.gRetStatus.setStatus(65547, 0);
			return false;
		}
		// Also fails while a bind is still pending, because mService is only set in
		// onServiceConnected.
		if (mService == null) {
			BleApi.gRetStatus.setStatus(65541, 0);
			mConnectStatus = ConnectStatus.SERVICE_INVALID;
			return false;
		}
		return true;
	}

	public FunctionStatus connectDevice(String devName) {
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return FunctionStatus.BLE_INVALID;
		}
		// Sets the name filter for the scan, then runs the same scan-and-connect as
		// connectDevice().
		mService.setScanDevice(devName);
		return connectDevice();
	}

	public FunctionStatus connectDevice() {
		boolean ret;
		MyUtil.writeLog("connectDevice():start");

		ret = isBleCanUse();
		if (!ret) {
			return FunctionStatus.BLE_INVALID;
		}

		// Scans for mScanTimeout ms; the result arrives as receiver events that set
		// mConnectStatus.
		ret = mService.startDiscovery(mScanTimeout);
		if (!ret) {
			return FunctionStatus.BLE_INVALID;
		}
		// Polls every 500 ms and ends only on FOUND_DEVICE or SCAN_TIMEOUT, which the receiver
		// sets from ACTION_FIND_DEVICE and ACTION_STOP_SCAN.
		while (true) {
			delayms(500);
			if (mConnectStatus == ConnectStatus.FOUND_DEVICE) {
				mService.cancelDiscovery();
				break;
			} else if (mConnectStatus == ConnectStatus.SCAN_TIMEOUT) {
				break;
			}
		}

		List<Device> resultList = new ArrayList<Device>();
		ret = mService.getScanResult(resultList);
		if (!ret) {
			BleApi.gRetStatus.setStatus(65539, 0);
			MyUtil.writeLog("connectDevice: 没有搜索到设备");
			return FunctionStatus.NO_FIND_DEVICE;
		}

		// 1、寻找信号最强的设备rssi
		MyUtil.writeLog("connectDevice: find device num = " + resultList.size());
		if (resultList.size() == 0) {
			MyUtil.writeLog("don't find device");
			return FunctionStatus.NO_FIND_DEVICE;
		}
		// Picks the strongest signal; the strict comparison keeps the earliest on ties, so RSSIs
		// -70, -55, -55 pick index 1.
		int number = 0;
		int rssi = resultList.get(0).getRssi();
		for (int i = 0; i < resultList.size(); i++) {
			MyUtil.writeLog("devName: " + resultList.get(i).getDeviceName());
			MyUtil.writeLog("devAddress: " + resultList.get(i).getAddress());
			MyUtil.writeLog("rssi: " + resultList.get(i).getRssi());

			if (resultList.get(i).getRssi() > rssi) {
				rssi = resultList.get(i).getRssi();
				number = i;
			}
		}

		Device mBtDevice = resultList.get(number);
		MyUtil.writeLog("connectDevice: link address = "
				+ mBtDevice.getDeviceName() + mBtDevice.getAddress()
				+ mBtDevice.getRssi());

		MyUtil.delayms(100);

		// 连接找到的最优信号的蓝牙设备
		ret = mService.connect(mBtDevice.getAddress());
		if (!ret) {
			BleApi.gRetStatus.setStatus(65539, 0);
			return FunctionStatus.NO_FIND_DEVICE;
		}

		long time, now;

		time = System.currentTimeMillis();
		now = 0;

		// 等待，连接成功：mConnectStatus的状态变量
		mConnectStatus = ConnectStatus.CONNECT_IDLE;
		// Waits up to 15 s in 50 ms steps for SERVICES_DISCOVERED, counted from before the connect
		// call.
		while (true) {
			if (mConnectStatus == ConnectStatus.SERVICES_DISCOVERED) {
				// Gives the link 1.5 s after discovery before it is used.
				delayms(1500);
				// For area flags 2 and 4 it also waits for ProtoBufProtocol to accept data; the
				// clock restarts here, so this wait has its own 2 s limit and also ends on a
				// disconnect.
				if (BleApi.mAreaFlag == 2 || BleApi.mAreaFlag == 4 ) {
					time = System.currentTimeMillis();
					while (!ProtoBufProtocol.canSendData()){
						now = System.currentTimeMillis();
						if ((now - time) > 2000 || mConnectStatus == ConnectStatus.DISCONNECTED) {
							return FunctionStatus.TIMEOUT;
						}
						delayms(100);
					}
				}
				// Refreshes mEsamFlag so that later key and certificate calls use the chip found
				// on this device.
				getEsamFlag();
				return FunctionStatus.SUCCESS;
			}
			delayms(50);
			now = System.currentTimeMillis();
			MyUtil.writeLog("now:" + now + "\ttime:" + time);
			if ((now - time) > 15000) { // 连接超时
				MyUtil
						.writeLog("connectDevice: wait SERVICES_DISCOVERED timeout");
				BleApi.gRetStatus.setStatus(65550,
						0);
				return FunctionStatus.TIMEOUT;
			}
			// A drop during the wait is reported as TIMEOUT with the same status as a real
			// timeout.
			if (mConnectStatus == ConnectStatus.DISCONNECTED) {
				MyUtil.writeLog("connectDevice: receive DISCONNECTED");
				BleApi.gRetStatus.setStatus(65550,
						0);
				return FunctionStatus.TIMEOUT;
			}
		}
	}

	public FunctionStatus connectDevice(String devName, String address) {
		boolean ret;
		MyUtil.writeLog("connectDevice(String name, String address) :start");
		// The address is checked with MyUtil.judgeMac before any Bluetooth state is touched; a bad
		// one returns PARA_INVALID.
		ret = MyUtil.judgeMac(address);
		if (false == ret) {
			BleApi.gRetStatus.setStatus(65540, 0);
			return FunctionStatus.PARA_INVALID;
		}

		ret = isBleCanUse();
		if (!ret) {
			return FunctionStatus.BLE_INVALID;
		}

		// Connects by address with no scan, then waits exactly as connectDevice() does.
		ret = mService.connect(address);
		if (!ret) {
			return FunctionStatus.NO_FIND_DEVICE;
		}

		long time, now;

		time = System.currentTimeMillis();
		now = 0;

		// 等待连接状态和蓝牙检测状态
		mConnectStatus = ConnectStatus.CONNECT_IDLE;
		while (true) {
			if (mConnectStatus == ConnectStatus.SERVICES_DISCOVERED) {
				delayms(1500);

				if (BleApi.mAreaFlag == 2 || BleApi.mAreaFlag == 4 ) {
					time = System.currentTimeMillis();
					while (!ProtoBufProtocol.canSendData()){
						now = System.currentTimeMillis();
						if ((now - time) > 2000 || mConnectStatus == ConnectStatus.DISCONNECTED) {
							return FunctionStatus.TIMEOUT;
						}
						delayms(100);
					}
				}
				getEsamFlag();
				return FunctionStatus.SUCCESS;
			}
			delayms(50);
			now = System.currentTimeMillis();
			if ((now - time) > 15000) { // 连接超时
				MyUtil
						.writeLog("connectDevice: wait SERVICES_DISCOVERED timeout");
				BleApi.gRetStatus.setStatus(65550,
						0);
				return FunctionStatus.TIMEOUT;
			}
			if (mConnectStatus == ConnectStatus.DISCONNECTED) {
				MyUtil.writeLog("connectDevice: receive DISCONNECTED");
				BleApi.gRetStatus.setStatus(65550,
						0);
				return FunctionStatus.TIMEOUT;
			}
		}
	}

	public boolean getScanResult(List<Device> resultList, long timeOutMs) {
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}
		// 限制扫描时间范围
		if (timeOutMs < 2000 || timeOutMs > 60000) {
			timeOutMs = 20000;
		}
		// 启动扫描
		ret = mService.startDiscovery(timeOutMs);
		if (!ret) {
			return false;
		}
		// 在给定时间内停止扫描
		delayms(timeOutMs);
		mService.cancelDiscovery();
		// 返回扫描结果
		ret = mService.getScanResult(resultList);
		if (ret) {
			MyUtil.writeLog("find device num = " + resultList.size());
			if (resultList.size() == 0) {
				MyUtil.writeLog("don't find device");
			}
			for (Device listDev : resultList) {
				MyUtil.writeLog("resultDevName: " + listDev.getDeviceName());
				MyUtil.writeLog("resultDevAddress: " + listDev.getAddress());
				MyUtil.writeLog("resultRssi: " + listDev.getRssi());
			}
		} else { // 没有搜到设备
			BleApi.gRetStatus.setStatus(65539, 0);
			MyUtil.writeLog("没有搜索到设备");
		}
		return ret;
	}

	//// ////////////////////////////////////////////////////

	private boolean isConnected() {
		// CONNECT_ALREADY is set as soon as GATT connects, before service discovery, so commands
		// are allowed from that point.
		if ((mConnectStatus != ConnectStatus.SERVICES_DISCOVERED)
				&& (mConnectStatus != ConnectStatus.CONNECT_ALREADY)) {
			BleApi.gRetStatus.setStatus(65542, 0);
			return false;
		}
		return true;
	}

	// ////////////////////////////////////////////////
	// OBU module function
	// ////////////////////////////////////////////////

	public DeviceInformation getDeviceInformation() {
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}

		ret = isConnected();
		if (!ret) {
			return null;
		}
		DeviceInformation devInfo = new DeviceInformation();

		// Name and address come from the service's current link; version, id, battery and serial
		// number are read from the device.
		devInfo.DevName = mService.getLinkDeviceName();
		devInfo.DevAddress = mService.getLinkDeviceMacAddress();

		devInfo.VerId = BleApi.readVerId();

		devInfo.Version = BleApi.readVersion();

		byte resbat = BleApi.getElectricity();
		// The battery byte is reduced to two labels: 16 or more is normal, 15 or less is low.
		if (resbat > 15) {
			devInfo.Battery = "电量正常";
		} else {
			devInfo.Battery = "低电";
		}

		devInfo.Sn = BleApi.readSn();

		return devInfo;
	}

	private void getEsamFlag() {
		// Negative results mean the reset failed and keep the previous flag; zero or more becomes
		// the new chip selector.
		int error = BleApi.EsamReset();
		if (error >= 0)
			mEsamFlag = error;
		MyUtil
				.writeLog("mEsamFlag = "
						+ mEsamFlag);

	}

	/**
	 * 获取obu的签名数据
	 */
	public String getAuthMd5(String rand) {
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}
		// 判断蓝牙是否连接
		ret = isConnected();
		if (!ret) {
			return null;
		}
		// Returns null when a check fails; otherwise it returns whatever BleApi.getAuthMd5 yields
		// for rand.
		return BleApi.getAuthMd5(rand);
	}

	public boolean GenRsaKey(int keylen) {
		boolean ret;
		// Key generation gets a 6000 ms timeout with 30 as the poll value; the default 2000 is
		// restored after it.
		int timeout = 2000*3;
		int polltime = 30;
		
		ret = isBleCanUse();
		if (!ret) {
			return false;
		}
		ret = isConnected();
		if (!ret) {
			return false;
		}
		
		int[] para = new int[2];
		para[0] = timeout;
		para[1] = polltime;
		BleApi.setParameter(para);
		if (mEsamFlag == 0) {
			ret = fm15160.GenRSAKey(keylen);
		} else if (mEsamFlag == 1){
			ret = pki.GenRSAKey(keylen);
		} else {
			ret = cvchip.GenRSAKey(keylen);
		}
		
		para[0] = 2000;
		para[1] = polltime;
		BleApi.setParameter(para);
		
		return ret;
	}

	public boolean SaveCert(String pCert) {
		int ret;
		boolean ok;

		ok = isBleCanUse();
		if (!ok) {
			return false;
		}
		ok = isConnected();
		if (!ok) {
			return false;
		}
		// Stores the certificate under id 27, the same id GetCert reads; any non-zero chip result
		// becomes false.
		if (mEsamFlag == 0) {
			ret = fm15160.SaveCert(27, pCert);
		} else if (mEsamFlag == 1) {
			ret = pki.SaveCert(27, pCert, false);
		} else {
			ret = cvchip.SaveCert(27, pCert, false);
		}
		
		if (ret != 0) {
			return false;
		}

		return true;
	}

	public String GetCert() {
		boolean ret;
		String cert = null;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}
		ret = isConnected();
		if (!ret) {
			return null;
		}
		if (mEsamFlag == 0) {
			// Reads the certificate under id 27, the id SaveCert writes.
			cert = fm15160.GetDevCertID(27);
		} else if (mEsamFlag == 1){
			cert = pki.GetDevCertID(27);
		} else {
			cert = cvchip.GetDevCertID(27);
		}
		return cert;

	}

	public String GetDevPubkey() {
		boolean ret;
		String pubkey = null;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}

		ret = isConnected();
		if (!ret) {
			return null;
		}
		if (mEsamFlag == 0) {
			// Reads the public key under id 18 from whichever chip mEsamFlag selects.
			pubkey = fm15160.GetDevPubkey(18);
		} else if (mEsamFlag == 1) {
			pubkey = pki.GetDevPubkey(18);
		} else {
			pubkey = cvchip.GetDevPubkey(18);
		}
		
		return pubkey;
	}

	public String PubkeyEncypt(String pPubkeyID) {
		String encdata = null;
		boolean ret = false;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}

		ret = isConnected();
		if (!ret) {
			return null;
		}
		// Encrypt, decrypt, sign and verify all dispatch on mEsamFlag in the same way; string
		// results are null on failure, and verify maps a non-zero code to false.
		if (mEsamFlag == 0) {
			encdata = fm15160.PubkeyEncypt(pPubkeyID);
		} else if (mEsamFlag == 1) {
			encdata = pki.PubkeyEncypt(pPubkeyID);
		} else {
			encdata = cvchip.PubkeyEncypt(pPubkeyID);
		}
		
		return encdata;
	}

	public String PrikeyDecypt(String pEncData) {
		String data = null;
		boolean ret = false;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}

		ret = isConnected();
		if (!ret) {
			return null;
		}
		if (mEsamFlag == 0) {
			data = fm15160.PrikeyDecypt(pEncData);
		} else if (mEsamFlag == 1) {
			data = pki.PrikeyDecypt(pEncData);
		} else {
			data = cvchip.PrikeyDecypt(pEncData);
			
		}
		

		return data;
	}

	public String PrikeySign(String pEncData) {
		String data = null;
		boolean ret ;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}

		ret = isConnected();
		if (!ret) {
			return null;
		}
		if (mEsamFlag == 0) {
			data = fm15160.PrikeySign(pEncData);
		} else if (mEsamFlag == 1){
			data = pki.PrikeySign(pEncData);
		} else {
			data = cvchip.PrikeySign(pEncData);
		}
		

		return data;
	}

	public boolean PubkeyVerify(String pEncData, String pSignData) {
		int resShort = 0;
		boolean ret ;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}
		if (mEsamFlag == 0) {
			resShort = fm15160.PubkeyVerify(pEncData, pSignData);
		} else if (mEsamFlag == 1) {
			resShort = pki.PubkeyVerify(pEncData, pSignData);
		} else {
			resShort = cvchip.PubkeyVerify(pEncData, pSignData);
		}
		if (resShort != 0) {
			return false;
		}

		return true;
	}

	public boolean CreateFile() {
		int ret;

		if (!isBleCanUse()) {
			return false;
		}
		if (!isConnected()) {
			return false;
		}

		// Creates the file on the chip that mEsamFlag selects; any non-zero result becomes false.
		if (mEsamFlag == 0) {
			ret = fm15160.CreateFile();
		} else if (mEsamFlag == 1) {
			ret = pki.CreateFile();
		} else {
			ret = cvchip.CreateFile();
		}
		
		if (ret != 0) {
			return false;
		}

		return true;
	}

	public boolean writeSn(String sDeviceId) {
		if (!isBleCanUse()) {
			return false;
		}
		if (!isConnected()) {
			return false;
		}
		// Writes the serial number through BleApi after the usual link checks.
		if (!BleApi.writeSn(sDeviceId)) {
			return false;
		}

		return true;
	}

	public boolean selectEsamNo(byte No) {
		if (!isBleCanUse()) {
			return false;
		}
		if (!isConnected()) {
			return false;
		}

		if (!BleApi.selectEsam(No)) {
			return false;
		}
		return true;
	}

	/**
	 * 0：握手（仅当 mAreaFlag 为 0 时发送握手指令），1：断开车载机
	 */
	public boolean doShakeHands(byte mode) {
		boolean re = false;
		if (!isBleCanUse())
			return re;
		if (!isConnected())
			return re;

		// Mode 0 sends a handshake only when mAreaFlag is 0 and otherwise reports success without
		// sending; mode 1 disconnects the OBU; any other mode returns false.
		if (mode == 0x00) {
			if (BleApi.mAreaFlag == 0) {
				re = TyProtocol.doShakeHands((byte) 0x00);
			} else {
				return true;
			}
		} else if (mode == 0x01) {
			re = BleApi.ObuDisconnect();
		}
		return re;
	}

	public String cosCommand(boolean isCard, String cmd) {
		String response = null;
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}
		ret = isConnected();
		if (!ret) {
			return null;
		}
		// true sends the command to the card through proCommand, false to the SAM through
		// samCommand.
		if (isCard) {
			response = BleApi.proCommand(cmd);
		} else {
			response = BleApi.samCommand(cmd);
		}
		return response;
	}

	public String cosCommand(byte mModuleId, String cmd) {
		String response = null;
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return null;
		}
		ret = isConnected();
		if (!ret) {
			return null;
		}
		// Passes the raw module id straight to BleApi, unlike sendObuCmd which maps channel names.
		response = BleApi.cosCommand(mModuleId, cmd);
		return response;
	}

	public boolean ModuleReset(byte mode) {
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}
		ret = isConnected();
		if (!ret) {
			return false;
		}
		// Resets the module selected by mode.
		ret = BleApi.ModuleReset(mode);
		if (ret == false) {
			return false;
		}

		return true;
	}

	public boolean flashLight(byte ledNo, byte flashNum, int time) {
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}
		// LED number, flash count and time go unchanged to BleApi.flashLight.
		ret = BleApi.flashLight(ledNo, flashNum, time);
		return ret;
	}

	public int QryObuState() {
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return -1;
		}

		ret = isConnected();
		if (!ret) {
			return -1;
		}
		// Returns -1 when a check fails; otherwise it returns the tamper status reported by
		// BleApi.
		return BleApi.getObuTamperStatus();
	}

	public boolean QryReaderInfo(ObuInfoBasic sysInfo) {
		boolean ret;
		String xsSysInfo;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}
		String xsVersion;
		xsSysInfo = BleApi.getObuSysInfo();
		if (xsSysInfo == null) {
			return false;
		}
		// Fields are read by hex-character position: chars 18-20 are the 1-byte version, 20-36 the
		// 8-byte agreement number, and 52-54 a flag byte, so the string must be at least 54 chars
		// long.
		xsVersion = xsSysInfo.substring(18, 20);
		sysInfo.verno = xsVersion;
		sysInfo.vernolen = 1;
		String xsAgreeno = xsSysInfo.substring(20, 36);
		sysInfo.agreeno = xsAgreeno;
		sysInfo.agreelen = 8;
		String xsFlag = xsSysInfo.substring(52, 54);
		byte[] temp = MyUtil.hexToBin(xsFlag);
		// State comes from bit 0x02 of the flag byte: "03" gives 1, "01" gives 0.
		if ((temp[0] & 0x02) != 0x00) {
			sysInfo.state = 0x01;
		} else {
			sysInfo.state = 0x00;
		}
		return true;
	}

	// 读卡器接口
	public boolean getCardInformation(CardInformation cardInfo) {
		boolean ret;
		int iRet;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}
		// The service fills cardInfo and returns 0 on success; any other code becomes false.
		iRet = mService.getCardInformation(cardInfo);
		if (iRet != 0) {
			return false;
		}
		return true;
	}

	public boolean loadCreditGetMac1(int credit, String terminalNo, String pinCode,
			String procType, String keyIndex,
			CreditForLoadResult creditResult) {
		boolean ret;
		int iRet;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}

		// Results are written into creditResult; a non-zero service code becomes false.
		iRet = mService.loadCreditGetMac1(credit, terminalNo, pinCode, procType,
				keyIndex, creditResult);
		if (iRet != 0) {
			return false;
		}

		return true;
	}

	public boolean loadCreditWriteCard(String sDateMac2,
			CreditForLoadResult creditResult) {
		boolean ret;
		int iRet;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}

		// Passes the supplied sDateMac2 to the service, which updates creditResult; a non-zero
		// code becomes false.
		iRet = mService.loadCreditWriteCard(sDateMac2, creditResult);
		if (iRet != 0) {
			return false;
		}
		return true;
	}

	public boolean readCardTransactionRecord(String pinCode, int maxNumber,
			List<CardTransactionRecord> cardRecordList) {
		boolean ret;
		int iRet;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}

		// The service appends up to maxNumber records to cardRecordList; a non-zero code becomes
		// false.
		iRet = mService.readCardTransactionRecord(pinCode, maxNumber,
				cardRecordList);
		if (iRet != 0) {
			return false;
		}

		return true;
	}

	public boolean readCardConsumeRecord(int maxNumber,
			List<CardConsumeRecord> cardRecordList) {
		boolean ret;
		int iRet;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}

		iRet = mService.readCardConsumeRecord(maxNumber, cardRecordList);
		if (iRet != 0) {
			return false;
		}

		return true;
	}

	public boolean readCardOwnerRecord(String pinCode, CardOwner owner) {
		boolean ret;
		int iRet;

		ret = isBleCanUse();
		if (!ret) {
			return false;
		}

		ret = isConnected();
		if (!ret) {
			return false;
		}

		// The service fills owner; the pin code is passed on unchanged.
		iRet = mService.readCardOwnerRecord(pinCode, owner);
		if (iRet != 0) {
			return false;
		}

		return true;
	}

	public int transCommand(boolean isLocal, byte cmd, byte[] data, int len,
			byte[] out) {
		boolean ret;

		ret = isBleCanUse();
		if (!ret) {
			return -1;

		}

		ret = isConnected();
		if (!ret) {
			return -1;
		}

		// Returns -1 when a check fails; otherwise it passes the service's return value through,
		// with the reply in out.
		return mService.transCommand(isLocal, cmd, data, len, out);

	}

	// 断开蓝牙
	public void disconnectDevice() {
		// Requests a disconnect, then waits up to about 3 s in 50 ms steps for DISCONNECTED, plus
		// 500 ms once it is seen, and returns either way.
		if (mService != null) {
			mService.disconnect();

			// 等待断开状态，最多约3秒
			long time = System.currentTimeMillis();
			long now = 0;
			while (true) {
				if (mConnectStatus == ConnectStatus.DISCONNECTED) {
					delayms(500);
					break;
				}
				delayms(50);
				now = System.currentTimeMillis();
				if ((now - time) > 3000) {
					break;
				}
			}
		}

	}

	public boolean checkCard(boolean enable, int interval,
			OnCardCheckListener l) {
		boolean check;

		check = isBleCanUse();
		if (!check) {
			return false;
		}
		check = isConnected();
		if (!check) {
			return false;
		}
		// Passes enable, interval and listener to the service; the listener then receives card
		// events from it.
		mService.checkCard(enable, interval, l);
		return true;
	}

	public boolean checkTamper(boolean enable, OnObuActionListener l) {
		boolean check;
		check = isBleCanUse();
		if (!check) {
			return false;
		}
		check = isConnected();
		if (!check) {
			return false;
		}
		// Passes enable and the listener to the service for tamper events.
		mService.checkTamper(enable, l);
		return true;
	}

	public boolean checkFlash(OnObuFlashLedListener l) {
		boolean check;
		check = isBleCanUse();
		if (!check) {
			return false;
		}
		check = isConnected();
		if (!check) {
			return false;
		}
		// Registers the listener with the service for LED flash events.
		mService.checkFlash(l);
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	// Code to manage Service lifecycle.
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder rawBinder) {
			// mService becomes usable here, after openService has already returned; a failed
			// initialize is only logged, and mService stays set.
			mService = ((BlueToothService.LocalBinder) rawBinder).getService();
			android.util.Log.e("mServiceConnection", "onServiceConnected mService= " + mService);
			if (!mService.initialize()) {
                Log.i("mServiceConnection", "Unable to initialize Bluetooth");
            }
			
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared when the service goes away unexpectedly, so later calls fail isBleCanUse.
			mService = null;
		}
	};

	/**
	 * Turns service broadcasts into mConnectStatus values and client callbacks; the actions are
	 * tested one after another with independent ifs.
	 */
	private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			android.util.Log.e("Servicecontrol", "BroadcastReceiver");
			final Intent mIntent = intent;
			if (action.equals("com.bluetooth.manage.ACTION_GATT_CONNECTED")) {
				Log.d(TAG, "ACTION_GATT_CONNECTED");
				MyUtil.writeLog("ACTION_GATT_CONNECTED");
				mConnectStatus = ConnectStatus.CONNECT_ALREADY;
			}

			if (action.equals("com.bluetooth.manage.ACTION_GATT_DISCONNECTED")) {
				Log.d(TAG, "ACTION_GATT_DISCONNECTED");
				MyUtil.writeLog("ACTION_GATT_DISCONNECTED");
				mConnectStatus = ConnectStatus.DISCONNECTED;
				// onDisconnect fires on every drop; onConnectTimeout follows only when a
				// connectObu request was still pending.
				if (null != mBluetoothObuCallback) {
					mBluetoothObuCallback.onDisconnect();
				}

				if (bReqConnect) {
					if (null != mBluetoothObuCallback) {
						mBluetoothObuCallback.onConnectTimeout();
					}
					bReqConnect = false;
				}
			}

			if (action.equals("com.bluetooth.manage.ACTION_GATT_SERVICES_DISCOVERED")) {
				Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
				MyUtil.writeLog("ACTION_GATT_SERVICES_DISCOVERED");
				mConnectStatus = ConnectStatus.SERVICES_DISCOVERED;
				if (null != mBluetoothObuCallback) {
					// Success is reported through the handler, which resets the ICC channel and
					// reads the ESAM flag before calling onConnectSuccess.
					handler.sendEmptyMessage(CONNECT_SUCCESS_CALLBACK);
				}
				if (bReqConnect) {
					bReqConnect = false;
				}
			}

			if (action.equals("com.bluetooth.manage.DEVICE_DOES_NOT_SUPPORT_UART")) {
				Log.d(TAG, "DEVICE_DOES_NOT_SUPPORT_UART");
				MyUtil.writeLog("DEVICE_DOES_NOT_SUPPORT_UART");
				// A device without the expected service is marked invalid and disconnected.
				mConnectStatus = ConnectStatus.SERVICE_INVALID;
				mService.disconnect();
			}

			if (action.equals("com.bluetooth.manage.ACTION_NOT_FIND_DEVICE")) {
				Log.d(TAG, "ACTION_NOT_FIND_DEVICE");
				MyUtil.writeLog("ACTION_NOT_FIND_DEVICE");
				mConnectStatus = ConnectStatus.NO_FIND_DEVICE;
			}

			if (action.equals("com.bluetooth.manage.ACTION_FIND_DEVICE")) {
				// FOUND_DEVICE ends the scan loop in connectDevice(); discovery is cancelled here
				// as well.
				mConnectStatus = ConnectStatus.FOUND_DEVICE;
				mFindDeviceAddress = intent
						.getStringExtra("com.bluetooth.manage.EXTRA_DATA");
				Log.d(TAG, "... onActivityResultdevice.address=="
						+ mFindDeviceAddress);
				mService.cancelDiscovery();
			}

			if (action.equals("com.bluetooth.manage.ACTION_START_SCAN")) {
				Log.d(TAG, "ACTION_START_SCAN");
				MyUtil.writeLog("ACTION_START_SCAN");
				mConnectStatus = ConnectStatus.SCANNING;
			}

			if (action.equals("com.bluetooth.manage.ACTION_STOP_SCAN")) {
				Log.d(TAG, "ACTION_STOP_SCAN");
				// SCAN_TIMEOUT ends the scan loop in connectDevice(); the results are only logged
				// here.
				mConnectStatus = ConnectStatus.SCAN_TIMEOUT;

				List<Device> resultList = new ArrayList<Device>();
				boolean result = mService.getScanResult(resultList);
				if (result) {
					MyUtil.writeLog("ACTION_STOP_SCAN: find device num = "
							+ resultList.size());
					if (resultList.size() == 0) {
						MyUtil.writeLog("don't find device");
					}
					for (Device listDev : resultList) {
						Log.i(TAG, "devName: " + listDev.getDeviceName());
						Log.i(TAG, "devAddress: " + listDev.getAddress());
						Log.i(TAG, "rssi: " + listDev.getRssi());
					}
				} else {
					MyUtil.writeLog("ACTION_STOP_SCAN: 没有搜索到设备");
				}
			}

		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		// Lists the actions the receiver handles; an action missing from this filter never reaches
		// onReceive.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.bluetooth.manage.ACTION_GATT_CONNECTED");
		intentFilter
				.addAction("com.bluetooth.manage.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.bluetooth.manage.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter
				.addAction("com.bluetooth.manage.DEVICE_DOES_NOT_SUPPORT_UART");
		intentFilter.addAction("com.bluetooth.manage.ACTION_NOT_FIND_DEVICE");
		intentFilter.addAction("com.bluetooth.manage.ACTION_FIND_DEVICE");
		intentFilter
				.addAction("com.bluetooth.manage.ACTION_START_SCAN");
		intentFilter.addAction("com.bluetooth.manage.ACTION_STOP_SCAN");
		return intentFilter;
	}

	private void unregisterBleStatusChangeReceiver() {
		try {
			// Any exception is printed and swallowed, so teardown continues.
			if (mContext != null) {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
						BleStatusChangeReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void delayms(long ms) {
		try {
			// Blocks the calling thread; an interrupt is printed and cuts the delay short.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
