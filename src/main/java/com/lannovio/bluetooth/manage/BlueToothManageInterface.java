/*
 * Declares the operations of a Bluetooth link to an OBU: discovery with a timeout, connecting by
 * address, handshake and version queries, raw command transfer, card reads and credit loading.
 */
package com.lannovio.bluetooth.manage;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CreditForLoadResult;

import java.util.List;

public interface BlueToothManageInterface {

	public boolean initialize();

	// bluetooth extend functions
	public boolean startDiscovery(long timeout);

	public boolean cancelDiscovery();

	public boolean connect(String address);

	public void disconnect();

	public void close();

	public String shakeHands();

	public String getVersion();

	public void setParameter(int[] isSet);

	/**
	 * The caller supplies both the parameter buffer with its length and the buffer that receives
	 * the result.
	 */
	public int transCommand(boolean throughBLE, byte commandtype,
			byte[] parameter, int parameterlen, byte[] result); // 发送命令

	public int ReadCardInfo(CpuCardInfo cardinfo);

	public String SdkVersion();

	public String getLinkDeviceName();

	public String getLinkDeviceMacAddress();

	/**
	 * Card operations return an int and pass their data back by filling the object or list the
	 * caller supplies.
	 */
	public int getCardInformation(CardInformation infoIn);

	public int loadCreditGetMac1(int orderAmount, String terminalNo,
			String pinCode, String procType, String keyIndex,
			CreditForLoadResult creditInfo);

	public int loadCreditWriteCard(String mac2, CreditForLoadResult mac2Result);

	public int readCardTransactionRecord(String pinCode, int count,
			List<CardTransactionRecord> cardTransactionRec); // 充值记录查询

	public int readCardConsumeRecord(int count,
			List<CardConsumeRecord> cardConsumeRec);// 消费记录查询

	public int readCardOwnerRecord(String pinCode,
			CardOwner cardownerRec);// 卡主信息读取记录查询
}
