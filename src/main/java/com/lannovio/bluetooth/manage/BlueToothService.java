/*
 * Runs the BLE session with the OBU as an Android bound service: it scans for a named device,
 * connects over GATT, enables indications and hands the GATT handle to ProtoBufProtocol, after
 * which JxProtocol and BleApi carry commands over the link. Card operations select file 1001 and
 * exchange APDUs through BleApi.proCommand, turning status words into return codes. Connection and
 * scan events are sent as com.bluetooth.manage.<action> broadcasts, and card and tamper state are
 * watched by polling threads that stop when their flag is cleared. The link becomes usable in
 * onServicesDiscovered, not when the connection comes up.
 */
package com.lannovio.bluetooth.manage;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CreditForLoadResult;
import etc.obu.data.Device;
import etc.obu.util.XData;

import java.util.List;
import java.util.UUID;

/**
 * The BLE link to the OBU (service FEE7: write FEC7, indications FEC8) and the card functions on
 * it. Every state is reported with LocalBroadcastManager.sendBroadcastSync, because ServiceControl
 * waits for them on the calling thread.
 */
public class BlueToothService extends Service implements BlueToothManageInterface {
	private static final UUID SERVICE_UUID = UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
	private static final UUID INDICATE_UUID = UUID.fromString("0000FEC8-0000-1000-8000-00805F9B34FB");
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// ServiceControl的云南路径直接new本类，所以上下文保存为静态
	private static Context sContext = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;
	private String mDeviceName = null;
	private String mDeviceAddress = null;
	/**
	 * True only from a successful service discovery until the next disconnection; disconnect
	 * checks it to decide whether to tell the OBU first.
	 */
	private boolean mLinkUp = false;
	private final BleScanResult mScanResult = new BleScanResult();
	private String mScanDeviceName = null;
	/**
	 * Each startDiscovery takes a new id, so a timer thread left from an earlier scan sees a
	 * different id and exits without stopping the current scan.
	 */
	private volatile int mScanId = 0;
	private volatile boolean mScanning = false;
	private volatile boolean mCheckCard = false;
	private volatile boolean mCheckTamper = false;
	private OnObuFlashLedListener mFlashListener = null;

	public class LocalBinder extends Binder {
		public BlueToothService getService() {
			return BlueToothService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void broadcast(String action, String address) {
		// Receivers listen for com.bluetooth.manage. followed by the action name, and the address,
		// when there is one, is carried in EXTRA_DATA.
		Intent intent = new Intent("com.bluetooth.manage." + action);
		if (address != null) {
			intent.putExtra("com.bluetooth.manage.EXTRA_DATA", address);
		}
		LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(intent);
	}

	@Override
	public boolean initialize() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null;
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results that arrive after the scan has ended by a match, a timeout or
			// cancelDiscovery are dropped.
			if (!mScanning) {
				return;
			}
			synchronized (mScanResult) {
				mScanResult.addDevice(device, rssi);
			}
			// Matching is by exact device name; clearing mScanning also makes the timer thread
			// exit without sending ACTION_STOP_SCAN.
			if (mScanDeviceName != null && mScanDeviceName.equals(device.getName())) {
				mScanning = false;
				broadcast("ACTION_FIND_DEVICE", device.getAddress());
			}
		}
	};

	/**
	 * The scan ends with ACTION_FIND_DEVICE, or at its timeout with ACTION_STOP_SCAN, timed on a
	 * thread of its own.
	 */
	@Override
	public boolean startDiscovery(long timeout) {
		if (mBluetoothAdapter == null) {
			return false;
		}
		synchronized (mScanResult) {
			mScanResult.clear();
		}
		final int scanId = ++mScanId;
		mScanning = true;
		broadcast("ACTION_START_SCAN", null);
		if (!mBluetoothAdapter.startLeScan(mLeScanCallback)) {
			mScanning = false;
			return false;
		}
		final long end = System.currentTimeMillis() + timeout;
		new Thread() {
			public void run() {
				// Checks every 20 ms; STOP_SCAN is sent only if this scan is still the current one
				// and no device matched before the deadline.
				while (mScanning && scanId == mScanId && System.currentTimeMillis() < end) {
					MyUtil.delayms(20);
				}
				if (mScanning && scanId == mScanId) {
					cancelDiscovery();
					broadcast("ACTION_STOP_SCAN", null);
				}
			}
		}.start();
		return true;
	}

	@Override
	public boolean cancelDiscovery() {
		mScanning = false;
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		return true;
	}

	public void setScanDevice(String deviceName) {
		mScanDeviceName = deviceName;
		mScanResult.setScanDevice(deviceName);
	}

	public boolean getScanResult(List<Device> resultList) {
		synchronized (mScanResult) {
			return mScanResult.getJYJLDeviceList(resultList);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast("ACTION_GATT_CONNECTED", mDeviceAddress);
				// A connection alone cannot carry data: the handle reaches ProtoBufProtocol only
				// after discovery finds the indication characteristic.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mLinkUp = false;
				// The handle and mLinkUp are cleared before the broadcast, so listeners already
				// see the link as down.
				ProtoBufProtocol.setHandle(null);
				broadcast("ACTION_GATT_DISCONNECTED", mDeviceAddress);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			BluetoothGattCharacteristic indicate = service == null ? null : service.getCharacteristic(INDICATE_UUID);
			// A failed discovery, or an OBU without the FEE7 service and its FEC8 characteristic,
			// is reported and leaves the link unusable.
			if (status != BluetoothGatt.GATT_SUCCESS || indicate == null) {
				broadcast("DEVICE_DOES_NOT_SUPPORT_UART", mDeviceAddress);
				return;
			}
			ProtoBufProtocol.setHandle(gatt);
			mLinkUp = true;
			// Indications need both the local notification flag and the CCC descriptor write;
			// until the descriptor is written the OBU does not send indications.
			gatt.setCharacteristicNotification(indicate, true);
			BluetoothGattDescriptor descriptor = indicate.getDescriptor(CCC_UUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			gatt.writeDescriptor(descriptor);
			broadcast("ACTION_GATT_SERVICES_DISCOVERED", mDeviceAddress);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			ProtoBufProtocol.SendDataSuccess();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each indication chunk goes to ProtoBufProtocol, and a nonzero result is passed to
			// the LED listener when one is set.
			int command = ProtoBufProtocol.recvProtoProcess(characteristic.getValue());
			if (command != 0 && mFlashListener != null) {
				mFlashListener.onObuFlashLed(command);
			}
		}
	};

	@Override
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || !MyUtil.judgeMac(address)) {
			return false;
		}
		// Only one GATT client is kept, so an earlier one is closed before connecting again;
		// autoConnect false makes this a direct connection attempt.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mDeviceAddress = address;
		mDeviceName = device.getName();
		mBluetoothGatt = device.connectGatt(sContext, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	// 先通知OBU下电，再断开链路
	@Override
	public void disconnect() {
		if (mLinkUp) {
			// The power-down command needs a live link, so it is skipped when the link is already
			// down.
			JxProtocol.doLinkDisconnect();
		}
		disconnectNoPower();
	}

	public void disconnectNoPower() {
		// Clearing these flags ends the card and tamper polling threads at their next loop check.
		mCheckCard = false;
		mCheckTamper = false;
		if (mBluetoothGatt != null) {
			// This only disconnects; the GATT object stays until close().
			mBluetoothGatt.disconnect();
		}
	}

	@Override
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	@Override
	public String shakeHands() {
		return JxProtocol.readVersion();
	}

	@Override
	public String getVersion() {
		return JxProtocol.readVersion();
	}

	@Override
	public void setParameter(int[] isSet) {
		JxProtocol.setParameter(isSet);
	}

	@Override
	public int transCommand(boolean throughBLE, byte commandtype, byte[] parameter, int parameterlen, byte[] result) {
		// The request is commandtype followed by the first parameterlen bytes of parameter.
		byte[] request = new byte[parameterlen + 1];
		request[0] = commandtype;
		System.arraycopy(parameter, 0, request, 1, parameterlen);
		byte[] response = new byte[1200];
		int len = JxProtocol.doCommand(request, request.length, response);
		// The returned length can be greater than what was copied when result is shorter, so
		// callers should compare it with result.length.
		if (len > 0) {
			System.arraycopy(response, 0, result, 0, Math.min(len, result.length));
		}
		return len;
	}

	@Override
	public String SdkVersion() {
		return "Ble-SDK-V1.3.26";
	}

	@Override
	public String getLinkDeviceName() {
		return mDeviceName;
	}

	@Override
	public String getLinkDeviceMacAddress() {
		return mDeviceAddress;
	}

	/**
	 * Sends one card APDU and returns the answer without its status word; null when there is none
	 * or the status word is not 9000, which is kept in gRetStatus.
	 */
	private String card(String apdu) {
		String response = BleApi.proCommand(apdu);
		if (response == null) {
			return null;
		}
		// A status other than 9000 is stored as 65544 together with the status word, the same way
		// BleApi.samApdu does for the ESAM.
		if (!response.endsWith("9000")) {
			BleApi.gRetStatus.setStatus(65544, BleApi.getSwStatus());
			return null;
		}
		return response.substring(0, response.length() - 4);
	}

	private boolean selectAndVerify(String pin) {
		if (card("00A40000021001") == null) {
			return false;
		}
		// The VERIFY length is the PIN's byte count: pin 123456 gives 0020000003123456. A null PIN
		// skips verification.
		return pin == null || card("00200000" + MyUtil.binToHex(new byte[] { (byte) (pin.length() / 2) }, 0, 1) + pin) != null;
	}

	@Override
	public int getCardInformation(CardInformation info) {
		if (!selectAndVerify(null)) {
			return -1;
		}
		String file = card("00B095002B");
		String balance = card("805C000204");
		// The read asks for 2Bh = 43 bytes, which is 86 hex characters; a shorter answer or a
		// failed balance read gives -2.
		if (file == null || file.length() < 86 || balance == null) {
			return -2;
		}
		byte[] bin = MyUtil.hexToBin(file);
		// Offsets are positions in the hex string, two characters per byte, except for the
		// provider and vehicle number, which are decoded from the bytes: 8 bytes from 0 and 12
		// bytes from 28.
		info.setProvider(MyUtil.byteToString(bin, 0, 8));
		info.setCardType(file.substring(16, 18));
		info.setCardVersion(file.substring(18, 20));
		info.setCardId(file.substring(20, 40));
		info.setSignedDate(file.substring(40, 48));
		info.setExpiredDate(file.substring(48, 56));
		info.setVehicleNumber(MyUtil.byteToString(bin, 28, 12));
		info.setUserType(file.substring(80, 82));
		info.setPlateColor(file.substring(82, 84));
		info.setVehicleModel(file.substring(84, 86));
		int money = MyUtil.bigBytesToInt(MyUtil.hexToBin(balance), 4);
		info.setBalance(money);
		info.setBalanceString(XData.stringMoneyCentToYuan(money));
		info.setCardStatus(0);
		return 0;
	}

	@Override
	public int ReadCardInfo(CpuCardInfo cardinfo) {
		return getCardInformation(cardinfo);
	}

	/**
	 * terminalNo is the 6-byte terminal number and procType the transaction type (P2 of 8050).
	 */
	@Override
	public int loadCreditGetMac1(int orderAmount, String terminalNo, String pinCode, String procType,
			String keyIndex, CreditForLoadResult creditInfo) {
		if (!selectAndVerify(pinCode)) {
			return -1;
		}
		// The amount is sent as 4 big-endian bytes, so 100 becomes 00000064.
		String amount = MyUtil.binToHex(MyUtil.bigIntToBytes(orderAmount), 0, 4);
		// Lc 0B covers the key index (1 byte), amount (4) and terminal number (6); Le 10 asks for
		// 16 bytes.
		String response = card("805000" + procType + "0B" + keyIndex + amount + terminalNo + "10");
		if (response == null || response.length() < 32) {
			return -2;
		}
		// Answer layout in hex characters: old balance 0-8, online serial 8-12, 12-16 not kept,
		// card random 16-24, MAC1 24-32; these values feed FormDataMac2.
		creditInfo.setOldMoney(response.substring(0, 8));
		creditInfo.setPaySerial(response.substring(8, 12));
		creditInfo.setRand(response.substring(16, 24));
		creditInfo.setMac1(response.substring(24, 32));
		return 0;
	}

	// mac2为 日期+时间+MAC2
	@Override
	public int loadCreditWriteCard(String mac2, CreditForLoadResult mac2Result) {
		// Lc 0B is 11 bytes, the 22 hex characters that FormDataMac2 returns (14 date-time digits
		// plus 8 MAC2 characters); Le 04 returns the TAC.
		String response = card("805200000B" + mac2 + "04");
		if (response == null || response.length() < 8) {
			return -1;
		}
		mac2Result.setTac(response.substring(0, 8));
		return 0;
	}

	private String readRecord(int index, String sfiAndLen) {
		// Returns the raw answer with its status word, or null, and leaves it to the record
		// parsers to judge.
		return BleApi.proCommand("00B2" + MyUtil.binToHex(new byte[] { (byte) index }, 0, 1) + sfiAndLen);
	}

	@Override
	public int readCardTransactionRecord(String pinCode, int count, List<CardTransactionRecord> cardTransactionRec) {
		if (!selectAndVerify(pinCode)) {
			return -1;
		}
		for (int i = 1; i <= count; i++) {
			CardTransactionRecord record = new CardTransactionRecord();
			// Records 1 to count are read in order; the first that fails to parse ends the loop,
			// so fewer records may be added and 0 is still returned.
			if (!record.parseFromString(readRecord(i, "C417"))) {
				break;
			}
			cardTransactionRec.add(record);
		}
		return 0;
	}

	@Override
	public int readCardConsumeRecord(int count, List<CardConsumeRecord> cardConsumeRec) {
		if (!selectAndVerify(null)) {
			return -1;
		}
		for (int i = 1; i <= count; i++) {
			CardConsumeRecord record = new CardConsumeRecord();
			if (!record.parseFromString(readRecord(i, "CC2B"))) {
				break;
			}
			cardConsumeRec.add(record);
		}
		return 0;
	}

	@Override
	public int readCardOwnerRecord(String pinCode, CardOwner cardownerRec) {
		if (!selectAndVerify(pinCode)) {
			return -1;
		}
		if (!cardownerRec.parseFromString(BleApi.proCommand("00B0960037"))) {
			return -2;
		}
		return 0;
	}

	/**
	 * Polls the card's reset answer every interval ms and reports 1 (card in) or 0 (the OBU answers
	 * that there is no card) on a change; a poll with no answer is skipped.
	 */
	public void checkCard(boolean enable, final int interval, final OnCardCheckListener l) {
		mCheckCard = enable;
		if (!enable) {
			return;
		}
		new Thread() {
			public void run() {
				int last = -1;
				while (mCheckCard) {
					// A successful reset means a card is present, 65544 in gRetStatus counts as no
					// card, and any other failure gives -1, which is not reported.
					int state = JxProtocol.doModuleReset((byte) 0) != null ? 1
							: BleApi.gRetStatus.getStatus() == 65544 ? 0 : -1;
					// last starts at -1, so the first valid state is always reported; checking the
					// flag again stops a poll that finished after disabling from calling back.
					if (mCheckCard && state >= 0 && state != last) {
						last = state;
						l.onCardCheck(state);
					}
					MyUtil.delayms(interval);
				}
			}
		}.start();
	}

	public void checkTamper(boolean enable, final OnObuActionListener l) {
		mCheckTamper = enable;
		if (!enable) {
			return;
		}
		new Thread() {
			public void run() {
				int last = -1;
				while (mCheckTamper) {
					// A failed read returns -1 and is skipped; each change of the status byte is
					// reported once, with one poll per second.
					int state = BleApi.getObuTamperStatus();
					if (mCheckTamper && state >= 0 && state != last) {
						last = state;
						l.onObuAction(state);
					}
					MyUtil.delayms(1000);
				}
			}
		}.start();
	}

	public void checkFlash(OnObuFlashLedListener l) {
		// Replaces any earlier listener, and null stops the forwarding.
		mFlashListener = l;
	}
}
