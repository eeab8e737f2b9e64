/*
 * Wraps a Bluetooth OBU reader behind one facade: most device calls are forwarded to the
 * ServiceControl held in mServiceControl, and outcomes are recorded in the process-wide
 * BleApi.gRetStatus. mServiceControl is created only by initializeObu or initialize, so one of
 * them must run first. Until then, calls return a failure code, null, or status 0x10000.
 * ServiceStatus-returning methods map success to code 0 and failure to a negative code, while most
 * int-returning methods reset gRetStatus to 0 on success, keep any nonzero status the lower layer
 * left (else set 0x10000), and return that status. Most methods catch exceptions and turn them
 * into these failure results; the authentication, key, card-reset and version calls go straight to
 * BleApi without needing initialization.
 */
package com.android.recharge;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.lannovio.bluetooth.manage.BleApi;
import com.lannovio.bluetooth.manage.MyUtil;
import com.lannovio.bluetooth.manage.OnCardCheckListener;
import com.lannovio.bluetooth.manage.OnObuActionListener;
import com.lannovio.bluetooth.manage.OnObuFlashLedListener;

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
import etc.obu.data.ReturnStatus;
import etc.obu.data.ServiceStatus;
import etc.obu.util.XData;

import java.util.List;

/**
 * @file ObuInterface.java
 * @brief 定义蓝牙设备相关接口函数以及其实现
 */
public class ObuInterface {

    /**
     * Context handed to ServiceControl.openService; set by initializeObu or by the public
     * constructor.
     */
    private Context mContext = null;
    /**
     * Null until initializeObu or initialize succeeds in constructing it; every device call checks
     * it first and reports failure when it is still null.
     */
    private ServiceControl mServiceControl;
    private ConnectStatus mConnectStatus;
    /**
     * Instance returned by getInstance, created lazily on the first call; the public constructor
     * builds separate instances that do not go through this field.
     */
    private static ObuInterface mObuInterface = null;
    /**
     * Receives error and timeout notifications through setCallbackStatus; stays null when
     * initializeObu was given no callback, which silences those notifications.
     */
    private BluetoothObuCallback mBluetoothObuCallback = null;

    /**
     * 获取类单例对象
     * @return 返回类对象
     */
    public static ObuInterface getInstance() {
        // Creates the instance on first use only; later calls return the same object, so state
        // from an earlier initializeObu is kept.
        if (mObuInterface == null) {
            mObuInterface = new ObuInterface();
        }

        return mObuInterface;
    }

    /**
     * Creates a bare instance for the singleton path; initializeObu must follow before any device
     * call works.
     */
    private ObuInterface() {

    }

    /**
     * Relays the current global error string to the registered callback after a failed open,
     * connect or send, and additionally calls onTransferTimeout when the status is 0x10002. It
     * does nothing without a callback.
     */
    private void setCallbackStatus() {
        if (mBluetoothObuCallback == null) {
            return;
        }

        mBluetoothObuCallback.onError(BleApi.gRetStatus.getErrString(), "");
        if (BleApi.gRetStatus.getStatus() == 0x10002) {
            mBluetoothObuCallback.onTransferTimeout();
        }
    }

    /**
     * 初始化蓝牙设备
     * @param context   上下文
     * @param callback  回调对象
     */
    public void initializeObu(Context context, BluetoothObuCallback callback) {
        // The context and callback are stored before the null check, so calling again with a null
        // callback clears the earlier callback but keeps any existing mServiceControl.
        mContext = context;
        mBluetoothObuCallback = callback;
        if (callback == null) {
            // With no callback the service is never opened, so mServiceControl stays as it was,
            // null on a first call, and later device calls fail with 0x10000.
            return;
        }

        try {
            mServiceControl = new ServiceControl();
            // Flag set only on this callback path; initialize() builds its ServiceControl without
            // it.
            mServiceControl.setYunNan(true);
            boolean ret = mServiceControl.openService(mContext, callback);
            if (ret) {
                MyUtil.writeLog("打开服务成功");
            } else {
                // A failed open is reported to the callback from the global status that
                // openService left behind.
                setCallbackStatus();
                MyUtil.writeLog("打开服务失败");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
    }

    /**
     * 连接蓝牙设备
     * @param bluetoothDevice   蓝牙设备对象
     * @param timeout           超时时间
     * @return 成功：true 失败：false
     */
    public boolean connectObu(BluetoothDevice bluetoothDevice, int timeout) {
        // Stays false when mServiceControl is missing or the connect throws, so both cases end in
        // a callback error report.
        boolean ret = false;
        try {
            if (mServiceControl != null) {
                ret = mServiceControl.connectObu(bluetoothDevice, timeout);
            } else {
                // No service yet: record 0x10000 so that setCallbackStatus has a status and
                // message to pass on.
                BleApi.gRetStatus.setStatus(0x10000, 0);
            }
        } catch (Exception e) {
			e.printStackTrace();
        }

        if (!ret) {
            setCallbackStatus();
        }
        return ret;
    }

    /**
     * 发送OBU命令
     * @param serviceId         服务ID
     * @param transCommand      命令
     */
    public void sendObuCmd(String serviceId, String transCommand) {
        // Same failure reporting as connectObu: any false result, including an exception, is
        // pushed to the callback.
        boolean ret = false;
        try {
            if (mServiceControl != null) {
                ret = mServiceControl.sendObuCmd(serviceId, transCommand);
            } else {
                BleApi.gRetStatus.setStatus(0x10000, 0);
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        if (!ret) {
            setCallbackStatus();
        }
    }

    /**
     * 公共SDK引用方法
     */
    public void EquipmentPowerDown() {
        // Disconnects the link through the service; without a service it does nothing and raises
        // no error.
        try {
            if (mServiceControl != null) {
                mServiceControl.disconnectDevice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开关Log
     * @param flag              是否开启
     */
    public void openLog(boolean flag) {
        // Maps the flag to the byte switch BleApi expects: 1 turns logging on, 0 turns it off.
        if (flag) {
            BleApi.openLog((byte) 1);
        } else {
            BleApi.openLog((byte) 0);
        }
    }

    /**
     * 读取ID号
     * @return 返回ID号
     */
    public String readVerId() {
        // Reads from BleApi directly, so it works even before initialization.
        return BleApi.readVerId();
    }

    /**
     * 读取动态库版本号
     * @return 返回软件版本号
     */
    public String readVersion() {
        return BleApi.readVersion();
    }


    /**
     * Alternative to getInstance that stores only the context; pair it with initialize(), since no
     * callback is registered on this path.
     */
    public ObuInterface(Context aContext) {
        mContext = aContext;
    }

    /**
     * 初始化
     */
    public void initialize() {
        // Unlike initializeObu, an open failure here is only logged: no callback is notified and
        // gRetStatus is not touched by this method.
        try {
            mServiceControl = new ServiceControl();
            boolean ret = mServiceControl.openService(mContext);
            if (ret) {
                MyUtil.writeLog("打开服务成功");
            } else {
                MyUtil.writeLog("打开服务失败");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
    }

    /**
     * 获得返回的错误代码
     * @return 错误代码结构
     */
    public ReturnStatus getErrCode() {
        // Returns the shared status object itself, so its contents change with every later call on
        // any instance.
        return BleApi.gRetStatus;
    }

    /**
     * 连接蓝牙设备
     * @param name                  名字
     * @param address               设备地址
     * @return serviceCode=0 无错误
     */
    public ServiceStatus connectDevice(String name, String address) {
        // If an exception escapes, the object is returned with only the fields set before it.
        ServiceStatus serviceStatus = new ServiceStatus();
        FunctionStatus mStatus = FunctionStatus.FAIL;

        try {
            if (mServiceControl != null) {
                MyUtil.writeLog("ObuInterface.connectDevice(String name, String address)");
                // Tries up to five times, stopping at the first SUCCESS. Every failed attempt,
                // including the fifth, is followed by disconnectDevice, so each retry starts from
                // a closed link. The log marks retries from the second attempt on, as reConnect 1
                // to 4.
                for (int reConnect = 0; reConnect < 5; reConnect++) {
                    mStatus = mServiceControl.connectDevice(name, address);
                    if (0 != reConnect) {
                        MyUtil.writeLog("reConnect第" + reConnect + "次!");
                    }
                    if (FunctionStatus.SUCCESS == mStatus) {
                        break;
                    } else {
                        MyUtil.writeLog("连接失败：" + mStatus);
                        disconnectDevice();
                    }
                }
                // Translates the last attempt's status into a code. For example, five
                // NO_FIND_DEVICE results give -3, BLE_INVALID gives -4, PARA_INVALID gives -2, and
                // any other failure gives -1.
                if (FunctionStatus.SUCCESS == mStatus) {
                    serviceStatus.setServiceCode(0);
                } else if (FunctionStatus.NO_FIND_DEVICE == mStatus) {
                    serviceStatus.setServiceCode(-3);
                } else if (FunctionStatus.BLE_INVALID == mStatus) {
                    serviceStatus.setServiceCode(-4);
                } else if (FunctionStatus.PARA_INVALID == mStatus) {
                    serviceStatus.setServiceCode(-2);
                } else {
                    serviceStatus.setServiceCode(-1);
                }
                // The info text comes from the global status even on success, so it describes
                // whatever the last lower-level call recorded.
                serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("连接失败");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * 根据搜索的结果连接需要的一个设备
     * @return serviceCode=0 无错误
     */
    public ServiceStatus connectDevice() {
        // Waits 100 ms before connecting to the device chosen from an earlier scan (see
        // getScanResult).
        MyUtil.delayms(100);
        ServiceStatus serviceStatus = new ServiceStatus();
        FunctionStatus mStatus = FunctionStatus.FAIL;
        try {
            if (mServiceControl != null) {
				MyUtil.writeLog("ObuInterface.connectDevice()");
                // Same five-attempt loop as the name/address overload, with a disconnect after
                // each failure.
                for (int reConnect = 0; reConnect < 5; reConnect++) {
                    mStatus = mServiceControl.connectDevice();
                    if (0 != reConnect) {
                        MyUtil.writeLog("reConnect第" + reConnect + "次!");
                    }
                    if (FunctionStatus.SUCCESS == mStatus) {
                        break;
                    } else {
                        MyUtil.writeLog("连接失败：" + mStatus);
                        disconnectDevice();
                    }
                }

                // Unlike the name/address overload, PARA_INVALID is not singled out here and falls
                // through to -1.
                if (FunctionStatus.SUCCESS == mStatus) {
                    serviceStatus.setServiceCode(0);
                } else if (FunctionStatus.NO_FIND_DEVICE == mStatus) {
                    serviceStatus.setServiceCode(-3);
                } else if (FunctionStatus.BLE_INVALID == mStatus) {
                    serviceStatus.setServiceCode(-4);
                } else {
                    serviceStatus.setServiceCode(-1);
                }
                serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("连接失败");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * 断开与蓝牙设备的连接
     * @return serviceCode=0 无错误
     */
    public ServiceStatus disconnectDevice() {
        // Reports code 0 whether or not a service existed to disconnect, so callers cannot use it
        // to detect an uninitialized interface.
        ServiceStatus serviceStatus = new ServiceStatus();

        try {
            if (mServiceControl != null) {
                mServiceControl.disconnectDevice();
            }
            serviceStatus.setServiceCode(0);
            serviceStatus.setServiceInfo("设备连接已断开");
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * Reads mServiceControl without a null check, so callers must run it only after
     * initialization.
     */
    private boolean isDisconnected() {
		if (ConnectStatus.DISCONNECTED == mServiceControl.getConnectStatus()) {
            return true;
        }
        return false;
    }

    /**
     * 从CPU卡里获取用户信息
     * @param cardInfo              卡用户信息
     * @return serviceCode=0, 命令执行成功，否则命令执行失败
     */
    public ServiceStatus getCardInformation(CardInformation cardInfo) {
        // cardInfo is an output object filled by the service; its contents on failure depend on
        // ServiceControl.
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                boolean ret = mServiceControl.getCardInformation(cardInfo);
                if (ret) {
                    serviceStatus.setServiceCode(0);
                } else {
                    serviceStatus.setServiceCode(-1);
                }
                // Info carries the global error string on both success and failure.
                serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("连接失败");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * @param sCardNo       卡号
     * @param sTerminalNo   终端编号
     * @param sPayType      交易类型
     * @param sPayMoney     交易金额 十进制
     * @param sRand         随机数
     * @param sOldMoney     写卡前余额 十进制
     * @param sMac1         MAC1
     * @param sPaySerial    卡交易序列号
     * @return 返回 MAC2字符串
     */
    public String FormDataMac2(String sCardNo, String sTerminalNo, String sPayType, String sPayMoney,
                               String sRand, String sOldMoney, String sMac1, String sPaySerial) {
        // The key passed to BleApi.FormDataMac2 is derived from the card number alone.
        String sKey = BleApi.genCreditKey(sCardNo);
        // The balance and the amount arrive as decimal text and are converted to hex text for four
        // bytes. The conversion goes through an int from XData.str_to_int and the first four bytes
        // from MyUtil.bigIntToBytes, which is the form BleApi.FormDataMac2 receives for both.
        int oldMoney = XData.str_to_int(sOldMoney);
        byte[] old = MyUtil.bigIntToBytes(oldMoney);
        sOldMoney = MyUtil.binToHex(old, 0, 4);
        int payMoney = XData.str_to_int(sPayMoney);
        byte[] pay = MyUtil.bigIntToBytes(payMoney);
        sPayMoney = MyUtil.binToHex(pay, 0, 4);
        return BleApi.FormDataMac2(sCardNo, sKey, sTerminalNo, sPayType, sPayMoney,
                sRand, sOldMoney, sMac1, sPaySerial);
    }

    /**
     * 获取MAC1和圈存前余额
     * @param sCardNo               卡号
     * @param nPayMoney             交易金额
     * @param sTerminalNo           终端机编号
     * @param sPinCode              PIN码
     * @param sPayType              交易类型
     * @param sKeyIndex             密钥索引
     * @return serviceCode=0 时 serviceInfo 为圈存参数串
     */
    public ServiceStatus loadCreditGetMac1(String sCardNo, int nPayMoney, String sTerminalNo,
                                           String sPinCode, String sPayType, String sKeyIndex) {
        ServiceStatus serviceStatus = new ServiceStatus();
        CreditForLoadResult creditInfo = new CreditForLoadResult();

        try {
            if (mServiceControl != null) {
                // creditInfo is filled by the service with the random number, MAC1, transaction
                // serial and pre-load balance used below.
                boolean ret = mServiceControl.loadCreditGetMac1(nPayMoney, sTerminalNo, sPinCode,
                        sPayType, sKeyIndex, creditInfo);
                if (ret) {
                    String sOldMoney = creditInfo.creditGetOldMoney();

                    // The balance comes back as hex text and is turned into a decimal int from its
                    // first four bytes, the reverse of the conversion in FormDataMac2, so a_cbb
                    // carries a decimal balance.
                    byte[] sbin = MyUtil.hexToBin(sOldMoney);
                    int bQcBalance = MyUtil.bigBytesToInt(sbin, 4);

                    String resultText = "";

                    // A 16-character card number is used as is; any other length has its first
                    // four characters dropped. For example, a 20-character number yields its last
                    // 16 characters.
                    if (16 == sCardNo.length()) {
                        resultText += "a_cid=" + sCardNo;
                    } else {
                        resultText += "a_cid=" + sCardNo.substring(4);
                    }
                    // Builds a query-style string, a_cid=…&a_pt=…&a_rnd=…&a_cbb=…&a_m1=…&a_on=….
                    // With nPayMoney 500, the amount part reads a_pt=500.
                    resultText += "&a_pt=" + nPayMoney;
                    resultText += "&a_rnd=" + creditInfo.creditGetRand();
                    resultText += "&a_cbb=" + bQcBalance;
                    resultText += "&a_m1=" + creditInfo.creditGetMac1();
                    resultText += "&a_on=" + creditInfo.creditGetPaySerial();
                    serviceStatus.setServiceCode(0);
                    serviceStatus.setServiceInfo(resultText);

                } else {
                    serviceStatus.setServiceCode(-1);
                    serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
                }
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * 圈存写卡
     * @param sMac2                 圈存数据(含MAC2)
     * @return serviceCode=0 时 serviceInfo 为TAC
     */
    public ServiceStatus loadCreditWriteCard(String sMac2) {
        ServiceStatus serviceStatus = new ServiceStatus();
        CreditForLoadResult creditInfo = new CreditForLoadResult();
        try {
            // Empty or null load data is rejected before touching the device, with code -1 and
            // empty info; the same result is given when no service exists.
            if (null == sMac2 || 0 == sMac2.length() || null == mServiceControl) {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            } else {
                // sMac2 is passed unchanged; on success the TAC read back into creditInfo becomes
                // the info text.
                boolean ret = mServiceControl.loadCreditWriteCard(sMac2, creditInfo);
                if (ret) {
                    serviceStatus.setServiceCode(0);
					serviceStatus.setServiceInfo(creditInfo.creditGetTac());
                } else {
                    serviceStatus.setServiceCode(-1);
                    serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * 获取设备信息
     * @return 设备信息
     */
    public DeviceInformation getDeviceInformation() {

        // Returns null rather than an empty object before initialization; callers must check.
        if (null == mServiceControl) {
            return null;
        }
		return mServiceControl.getDeviceInformation();
    }

    /**
     * 读卡交易记录
     * @param sPinCode              PIN码
     * @param nTransRecordLength    读取记录的最大条数
     * @param cardTransRecords      卡交易记录列表
     * @return serviceCode=0 无错误
     */
    public ServiceStatus readCardTransactionRecord(String sPinCode, int nTransRecordLength, List<CardTransactionRecord> cardTransRecords) {
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                // Records are added to the caller's list by the service, up to nTransRecordLength
                // entries as the parameter describes; the list must not be null.
                boolean ret = mServiceControl.readCardTransactionRecord(sPinCode, nTransRecordLength, cardTransRecords);
                if (ret) {
                    serviceStatus.setServiceCode(0);
                } else {
                    serviceStatus.setServiceCode(-1);
                }
                serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * 读卡消费记录
     * @param nConsumeRecordLength  读取记录的最大条数
     * @param cardConsumeRecords    卡消费记录列表
     * @return serviceCode=0 无错误
     */
    public ServiceStatus readCardConsumeRecord(int nConsumeRecordLength, List<CardConsumeRecord> cardConsumeRecords) {
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                // Fills the caller's list like readCardTransactionRecord, but no PIN is passed.
                boolean ret = mServiceControl.readCardConsumeRecord(nConsumeRecordLength, cardConsumeRecords);
                if (ret) {
                    serviceStatus.setServiceCode(0);
                } else {
                    serviceStatus.setServiceCode(-1);
                }
                serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * 读卡持卡人记录
     * @param sPinCode              PIN码
     * @param cardOwner             持卡人信息
     * @return serviceCode=0 无错误
     */
    public ServiceStatus readCardOwnerRecord(String sPinCode, CardOwner cardOwner) {
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                // cardOwner is an output object filled by the service.
                boolean ret = mServiceControl.readCardOwnerRecord(sPinCode, cardOwner);
                if (ret) {
                    serviceStatus.setServiceCode(0);
                } else {
                    serviceStatus.setServiceCode(-1);
                }
                serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * 发送透传命令
     * @param isCard                 是否加密
     * @param bCommandType           命令字
     * @param sInApdu                发送的指令
     * @param sInApduLen             发送指令的长度
     * @param sOutApdu               返回的指令
     * @return serviceCode=0 无错误
     */
    public ServiceStatus transCommand(boolean isCard, byte bCommandType, byte[] sInApdu, int sInApduLen, byte[] sOutApdu) {
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl == null) {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
                return serviceStatus;
            }
            // len is the service's result: any value from zero up counts as success and is not
            // kept. The response data is read from sOutApdu, which the caller must size.
            int len = mServiceControl.transCommand(isCard, bCommandType, sInApdu, sInApduLen, sOutApdu);

            if (len >= 0) {
                serviceStatus.setServiceCode(0);
            } else {
                // A negative result becomes the service code unchanged, so callers see the lower
                // layer's own error number rather than -1.
                serviceStatus.setServiceCode(len);
            }
            serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return serviceStatus;
    }

    /**
     * 向卡发送指令并且获取返回的数据
     * @param sInApdu           需要发送的数据
     * @return 需要返回的数据
     */
    public String cardCommand(String sInApdu) {
        if (null == mServiceControl) {
            return null;
        }
		// The boolean selects the card channel here and the ESAM channel in esamCommand. A null
		// result means no service or a failed exchange.
		return mServiceControl.cosCommand(true, sInApdu);
    }

    /**
     * 向ESAM发送指令并且获取返回的数据
     * @param sInApdu           需要发送的数据
     * @return 需要返回的数据
     */
    public String esamCommand(String sInApdu) {
        if (null == mServiceControl) {
            return null;
        }
		return mServiceControl.cosCommand(false, sInApdu);
    }

    /**
     * 释放设备资源
     */
    public void releaseLocalContext() {
        try {
            if (mServiceControl != null) {
                // Closes the service but keeps the ServiceControl object, so a later call still
                // reaches it.
                mServiceControl.closeService();
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
    }

    /**
     * 获得连接状态
     * @return 连接状态，服务未初始化时为 CONNECT_IDLE
     */
    public ConnectStatus getConnectStatus() {
        // Default returned when no service exists or getConnectStatus throws.
        ConnectStatus connectStatus = ConnectStatus.CONNECT_IDLE;
		try {
			if (mServiceControl != null) {
				connectStatus =  mServiceControl.getConnectStatus();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        return connectStatus;
    }

	/**
	 * 设置超时时间
	 * @param bSecond 超时时间
	 */
	public void setTimeOutSecond(int bSecond) {
		try {
			if (mServiceControl != null) {
				// Forwarded only when a service exists; without one the value is dropped and not
				// applied later.
				mServiceControl.setTimeOutSecond(bSecond);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入SN号
	 * @param sInSN SN号
	 * @return serviceCode=0 无错误
	 */
	public ServiceStatus writeSn(String sInSN) {
		ServiceStatus serviceStatus = new ServiceStatus();
		try {
			if (mServiceControl != null) {
				// Success or failure comes from the boolean result, and the info text from the
				// global status in both cases.
				boolean bRet = mServiceControl.writeSn(sInSN);
				if (bRet) {
					serviceStatus.setServiceCode(0);
				} else {
					serviceStatus.setServiceCode(-1);
				}
				serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
			} else {
				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceStatus;
	}

	/**
	 * 选择ESAM
	 * @param sEsamNo ESAM编号
	 * @return serviceCode=0 无错误
	 */
	public ServiceStatus selectEsamNo(byte sEsamNo) {
		ServiceStatus serviceStatus = new ServiceStatus();
		try {
			if (mServiceControl != null) {
				// Same result mapping as writeSn: code 0 or -1, with the global error string as
				// info.
				boolean bRet = mServiceControl.selectEsamNo(sEsamNo);
				if (bRet) {
					serviceStatus.setServiceCode(0);
				} else {
					serviceStatus.setServiceCode(-1);
				}
				serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
			} else {
				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceStatus;
	}

	/**
	 * 握手函数
	 * @param bMode 模式
	 * @return serviceCode=0 无错误
	 */
	public ServiceStatus doShakeHands(byte bMode) {
		ServiceStatus serviceStatus = new ServiceStatus();
		try {
			if (mServiceControl != null) {
				// bMode is passed unchanged to the service.
				boolean bRet = mServiceControl.doShakeHands(bMode);
				if (bRet) {
					serviceStatus.setServiceCode(0);
				} else {
					serviceStatus.setServiceCode(-1);
				}
				serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
			} else {
				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceStatus;
	}

	/**
	 * 获取搜索到的结果
	 * @param aDevices 附近的蓝牙设备
	 * @param aTimeout 扫描时间
	 * @return serviceCode=0 无错误
	 */
	public ServiceStatus getScanResult(List<Device> aDevices, long aTimeout) {
		ServiceStatus serviceStatus = new ServiceStatus();
		try {
			if (mServiceControl != null) {
				// The service fills aDevices during a scan of aTimeout. Only the success path gets
				// a fixed info text; failure carries the global error string.
				boolean bRet = mServiceControl.getScanResult(aDevices, aTimeout);
				if (bRet) {
					serviceStatus.setServiceCode(0);
					serviceStatus.setServiceInfo("搜索到设备");
				} else {
					serviceStatus.setServiceCode(-1);
					serviceStatus.setServiceInfo(BleApi.gRetStatus.getErrString());
				}
			} else {
				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceStatus;
	}

	/**
	 * 打开蓝牙设备
	 * @param readerName 设备名称
	 * @return 错误/状态码
	 */
	public int OpenReader(String readerName) {
		FunctionStatus mStatus = FunctionStatus.FAIL;
		try {
			// A null or empty name is rejected with 0x10004 before any connect attempt.
			if (readerName == null || readerName.isEmpty()) {
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				// Makes a single attempt with no retry, unlike connectDevice. The status is reset
				// to 0 only on SUCCESS; otherwise the connect attempt's status is returned, or
				// 0x10000 if it left none.
				mStatus = mServiceControl.connectDevice(readerName);
				if (FunctionStatus.SUCCESS == mStatus) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else if (BleApi.gRetStatus.getStatus() == 0) {
					BleApi.gRetStatus.setStatus(0x10000, 0);
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception is reported as 0x10000, overwriting any status set before it.
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 关闭蓝牙设备
	 * @return 返回0
	 */
	public int CloseReader() {
		// Always returns 0, even without a service or when the disconnect throws.
		try {
			if (null != mServiceControl) {
				mServiceControl.disconnectDevice();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 查询蓝牙设备的状态
	 * @return 非负值 设备状态，否则为错误代码
	 */
	public int QryReaderState() {
		try {
			if (null != mServiceControl) {
				// A non-negative device state is returned directly. On failure, or without a
				// service, the method returns the global status instead, using the same
				// keep-or-set-0x10000 rule as the other int methods.
				int iRet = mServiceControl.QryObuState();
				if(iRet >= 0) {
					return iRet;
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 硬复位
	 * @param cIccID 模块
	 * @return 错误/状态码
	 */
	public int ModuleReset(byte cIccID) {
		try {
			if (null != mServiceControl) {
				// Reports success by resetting the global status to 0; a failure keeps a nonzero
				// lower-layer status, or sets 0x10000 if the service left none.
				boolean isOk = mServiceControl.ModuleReset(cIccID);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 开灯控制
	 * @param iNums 闪烁次数
	 * @param iChnNo LED编号
	 * @return 错误/状态码
	 */
	public int sendLightNums(int iNums, int iChnNo) {
		try {
			if (null != mServiceControl) {
				// Out-of-range requests are clamped to defaults, not rejected: a count outside 1
				// to 100 becomes 10, and a channel other than 0 or 1 becomes 0. For example, iNums
				// 0 with iChnNo 3 flashes channel 0 ten times.
				if (iNums <= 0 || iNums > 100) {
					iNums = 10;
				}
				if (iChnNo < 0 || iChnNo > 1) {
					iChnNo = 0;
				}
				// Fixed 1000 passed as the timing argument; callers cannot change it through this
				// method.
				int iSetTime = 1000;
				// Both values fit in a byte after clamping (at most 100 and 1), so the casts keep
				// them intact.
				boolean isOk = mServiceControl.flashLight((byte) iChnNo, (byte) iNums, iSetTime);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 读设备系统信息
	 * @param pSysInfo 系统信息
	 * @return 错误/状态码
	 */
	public int QryReaderInfo(ObuInfoBasic pSysInfo) {
		try {
			// A null output object is rejected with 0x10004; otherwise the service fills pSysInfo
			// in place.
			if (null == pSysInfo) {
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				boolean isOk = mServiceControl.QryReaderInfo(pSysInfo);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 系统信息检测
	 * @param dcpCheck 待校验的数据
	 * @param iLen 数据长度
	 * @return 错误/状态码
	 */
	public int CheckReader(byte[] dcpCheck, int iLen) {
		try {
			// The buffer must hold at least 40 bytes and iLen must be exactly 40. A null array
			// throws inside the try and ends as 0x10000.
			if (dcpCheck.length < 40 || iLen != 40) { // 8随机数+32 MD5数据
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			byte[] bRand = new byte[8];
			byte[] bMd5 = new byte[32];
			System.arraycopy(dcpCheck, 0, bRand, 0, 8);
			System.arraycopy(dcpCheck, 8, bMd5, 0, 32);
			// Both parts are turned into text with the platform default charset before use.
			String xsRand = new String(bRand);
			String xsMd5 = new String(bMd5);

			if (null != mServiceControl) {
				// The device computes its MD5 text for the random part, and the result must equal
				// the supplied 32 characters exactly, including letter case. A mismatch gives
				// 0x10010, while a null answer follows the usual keep-or-set-0x10000 rule.
				String xsAuthMd5 = mServiceControl.getAuthMd5(xsRand);
				if(xsAuthMd5 != null) {
					if(xsAuthMd5.equals(xsMd5)) {
						BleApi.gRetStatus.setStatus(0, 0);
					} else { // 校验错误码
						BleApi.gRetStatus.setStatus(0x10010, 0); 
					}
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 生成RSA密钥对
	 * @param type 密钥类型
	 * @return 错误/状态码
	 */
	public int GenRsaKey(int type) {
		try {
			if (null != mServiceControl) {
				// type is passed through unchecked; the outcome follows the same status rule as
				// the other int methods.
				boolean isOk = mServiceControl.GenRsaKey(type);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 将证书保存到设备端
	 * @param xsCertData 证书数据
	 * @return 错误/状态码
	 */
	public int SaveCert(String xsCertData) {
		try {
			// Null or empty certificate text is rejected with 0x10004 before reaching the device.
			if (xsCertData == null || xsCertData.isEmpty()) {
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				boolean isOk = mServiceControl.SaveCert(xsCertData);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 读取设备端证书
	 * @return 返回证书
	 */
	public String GetCert() {
		// Null is returned when there is no service, on failure, or on exception. Only a
		// successful read resets the status to 0, and an exception leaves the status untouched.
		String xsCert = null;
		try {
			if (null != mServiceControl) {
				xsCert = mServiceControl.GetCert();
				if(xsCert != null) {
					BleApi.gRetStatus.setStatus(0, 0);
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xsCert;
	}

	/**
	 * 获取公钥
	 * @param bPubkey 公钥
	 * @return 错误/状态码
	 */
	public int GetPubkey(byte[] bPubkey) {
		try {
			// The caller's buffer must be at least 128 bytes. A null buffer throws and ends as
			// 0x10000.
			if (bPubkey.length < 128) { 
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				String xsKey = mServiceControl.GetDevPubkey();
				if(xsKey != null) {
					MyUtil.writeLog(xsKey);
					MyUtil.writeLog("xsKey len = " + xsKey.length());
					// The hex key is decoded and copied from offset 0. If the decoded key is
					// longer than bPubkey, arraycopy throws and the result is 0x10000.
					byte[] bKey = MyUtil.hexToBin(xsKey);
					System.arraycopy(bKey, 0, bPubkey, 0, bKey.length);
					MyUtil.writeLog("pubkey len = " + bKey.length);
					
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 公钥加密
	 * @param xsData 待加密的数据
	 * @param iLen 待加密数据的长度
	 * @param bRst 加密后的结果
	 * @return 错误/状态码
	 */
	public int PubkeyEncypt(byte[] xsData, int iLen, byte[] bRst) {
		try {
			// Rejects null arrays, an output under 128 bytes, or an iLen longer than the input,
			// all with 0x10004.
			if (xsData == null || bRst == null || bRst.length < 128 || xsData.length < iLen) {
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				// Only the first iLen bytes are hex-encoded and sent, and the decoded reply is
				// copied into bRst from index 0.
				String data = MyUtil.binToHex(xsData, 0, iLen);
				String rst = mServiceControl.PubkeyEncypt(data);
				if(rst != null) {
					byte[] bKey = MyUtil.hexToBin(rst);
					System.arraycopy(bKey, 0, bRst, 0, bKey.length);
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 私钥解密
	 * @param bRst 待解密的数据
	 * @param iRstLen 待解密的数据长度
	 * @param bDecry 解密后的数据，首字节为长度
	 * @return 错误/状态码
	 */
	public int PrikeyDecypt(byte[] bRst, int iRstLen, byte[] bDecry) {
		try {
			// The ciphertext length must be exactly 128 and the input array at least that long.
			if (bDecry == null || bRst == null || bRst.length < iRstLen || iRstLen != 128) {
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				String data = MyUtil.binToHex(bRst, 0, iRstLen);
				String decry = mServiceControl.PrikeyDecypt(data);
				if(decry != null) {
					byte[] bdecry = MyUtil.hexToBin(decry);
					// The output is length-prefixed, so bDecry needs room for one more byte than
					// the plaintext. For example, 16 decrypted bytes give bDecry[0] = 16 with the
					// data in indices 1 to 16.
					bDecry[0] = (byte) bdecry.length;
					System.arraycopy(bdecry, 0, bDecry, 1, bdecry.length);
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 私钥签名
	 * @param bData 签名数据
	 * @param iLen 签名数据长度
	 * @param bSign 签名结果
	 * @return 错误/状态码
	 */
	public int GetDataSign(byte[] bData, int iLen, byte[] bSign) {
		try {
			// bSign must hold at least 128 bytes, and iLen may not exceed the input length.
			if (bSign == null || bData == null || bData.length < iLen || bSign.length < 128) {
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				// The first iLen bytes go to the device as hex text, and the hex signature is
				// decoded into bSign from index 0.
				String data = MyUtil.binToHex(bData, 0, iLen);
				String sign = mServiceControl.PrikeySign(data);
				if(sign != null) {
					byte[] bsign = MyUtil.hexToBin(sign);
					System.arraycopy(bsign, 0, bSign, 0, bsign.length);
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 公钥验签
	 * @param bData 需要验签的数据
	 * @param iLen 验签数据长度
	 * @param bSign 签名
	 * @param iSignLen 签名长度
	 * @return 错误/状态码
	 */
	public int PubkeyVerify(byte[] bData, int iLen, byte[] bSign, int iSignLen) {
		try {
			// The signature length must be exactly 128, and both arrays must cover their stated
			// lengths.
			if (bSign == null || bData == null || bData.length < iLen || bSign.length < iSignLen || iSignLen != 128) {
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				// Data and signature are both hex-encoded before going to the service; a false
				// verification result is reported as a failure status.
				String srcdata = MyUtil.binToHex(bData, 0, iLen);
				String signdata = MyUtil.binToHex(bSign, 0, iSignLen);
				boolean isOk = mServiceControl.PubkeyVerify(srcdata, signdata);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 发送APDU指令
	 * @param iCardType 通道号
	 * @param pInApdu 需要发送的APDU指令
	 * @param pOutApdu 指令响应的命令
	 * @return 错误/状态码
	 */
	public int SendReaderApdu(byte iCardType, String pInApdu, String[] pOutApdu) {
		try {
			// pOutApdu is a one-element holder: the response is written to index 0, and a null
			// response there counts as failure.
			if (pInApdu == null || pOutApdu == null) {
				BleApi.gRetStatus.setStatus(0x10004, 0);
				return BleApi.gRetStatus.getStatus();
			}
			if (null != mServiceControl) {
				// iCardType selects the channel through the byte overload of cosCommand, unlike
				// the boolean form used by cardCommand and esamCommand.
				pOutApdu[0] = mServiceControl.cosCommand(iCardType, pInApdu);
				if(pOutApdu[0] != null) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 设置卡片自动检测
	 * @param bEnable 是否开始检测
	 * @param iDetFreqms 检测间隔(毫秒)
	 * @param check 回调，监听卡片状态
	 * @return 错误/状态码
	 */
	public int startCardCheckListener(boolean bEnable, int iDetFreqms, OnCardCheckListener check) {
		try {
			// An interval outside 1000 to 120000 ms becomes 2000; for example, 500 is replaced by
			// 2000. The clamping runs even when bEnable is false.
			if ((iDetFreqms < 1000) || (iDetFreqms > 120 * 1000)) {
				iDetFreqms = 2000;
			}
			if (null != mServiceControl) {
				boolean isOk = mServiceControl.checkCard(bEnable, iDetFreqms, check);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}
	
	/**
	 * 设置拆卸动作检测
	 * @param bEnable 启用/停止检测标志
	 * @param check 回调，拆卸信息监听
	 * @return 错误/状态码
	 */
	public int startObuActionListener(boolean bEnable, OnObuActionListener check) {
		try {
			if (null != mServiceControl) {
				// The listener and flag go to the service's checkTamper. Without a service the
				// listener is not registered and 0x10000 is returned.
				boolean isOk = mServiceControl.checkTamper(bEnable, check);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 设置闪灯提示检测
	 * @param check 回调，闪灯信息监听
	 * @return 错误/状态码
	 */
	public int startObuFlashLedListener(OnObuFlashLedListener check) {
		try {
			if (null != mServiceControl) {
				// Registers the listener through checkFlash; unlike the other listener setters,
				// this one has no enable flag.
				boolean isOk = mServiceControl.checkFlash(check);
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}
	
	/**
	 * 通知设备端创建文件
	 * @return 错误/状态码
	 */
	public int CreateFile() {
		try {
			if (null != mServiceControl) {
				// Takes no arguments; the outcome follows the shared status rule.
				boolean isOk = mServiceControl.CreateFile();
				if(isOk) {
					BleApi.gRetStatus.setStatus(0, 0);
				} else {
					if(BleApi.gRetStatus.getStatus() == 0) {
						BleApi.gRetStatus.setStatus(0x10000, 0);
					}
				}
			} else {
				BleApi.gRetStatus.setStatus(0x10000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BleApi.gRetStatus.setStatus(0x10000, 0);
		}
		return BleApi.gRetStatus.getStatus();
	}

	/**
	 * 蓝牙外部认证
	 * @param pInRand 随机数 
	 * @param iLen  随机数长度
	 * @param pMacrst 外部返回结果 
	 * @param iMaclen 外部返回结果长度
	 * @return 错误/状态码
	 */
	public int extAuthDev(String pInRand, int iLen, String pMacrst, int iMaclen) {
		// Goes straight to BleApi without checking mServiceControl, and returns BleApi's own
		// result rather than gRetStatus.
		return BleApi.extAuthDev(pInRand, iLen, pMacrst, iMaclen);
	}

	/**
	 * 蓝牙内部认证
	 * @param before 长度
	 * @param random 随机数
	 * @param mac   MAC
	 * @return 错误/状态码
	 */
	public int intAuthDev(int before, String random, String mac) {
		// Both the random value and the MAC are written to the log before the call.
		MyUtil.writeLog("ObuInterface-random："+random);
		MyUtil.writeLog("ObuInterface-mac："+mac);
		return BleApi.intAuthDev(before, random, mac);
	}
	
	/**
	 * 写明文蓝牙认证密钥
	 * @param pInkey 写入的密钥
	 * @param ikeyLen 写入密钥长度
	 * @return 错误/状态码
	 */
	public int writeKey(String pInkey, int ikeyLen) {
		// Passes the key and its length to BleApi unchanged; no length check is made here.
		return BleApi.writeKey(pInkey, ikeyLen);
	}

	/**
	 * CPU卡复位
	 * @return 正确返回true
	 */
	public boolean iccReset() {
		// Calls BleApi directly, so it does not depend on initialization.
		return BleApi.IccReset();
	}
	
	/**
	 * 获取SDK的版本号
	 * @return SDK版本号
	 */
	public String SdkVersion(){
		// A fixed string held in this class, not read from the device or from BleApi (compare
		// readVersion).
		return "Ble-SDK-V1.3.26";
	}

	/**
	 * 断开蓝牙、释放资源
	 * @return 成功或者失败
	 */
	public boolean disconnectBluetooth() {
		boolean isOk = false;
		try {
			// The return value reflects only BleApi's disconnect. closeServiceNoPower runs only
			// when that succeeded and a service exists, and an exception leaves the result false.
			isOk = BleApi.bluetoothDisconnect();
			if(isOk && null != mServiceControl) {
				mServiceControl.closeServiceNoPower();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOk;
	}
}
