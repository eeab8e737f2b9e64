/*
 * Implements a framed protobuf exchange over a BLE GATT link. recvProtoFrame collects incoming
 * chunks into one frame with an 8-byte header, and recvProtoProcess acts on the header's command
 * id: it answers 10001 and 10003 requests and hands 10002 payloads to GdProtocol or JxProtocol.
 * Outgoing payloads pass through buildDataFrame and buildProtoFrame, which add the header, split
 * the frame into 20-byte chunks and write each one with bleSendData. All state is static and
 * shared, including the head object, so replies reuse the magic, version and sequence values from
 * the last parsed header. setHandle must come first, because bleSendData fails while the gatt is
 * null.
 */
package com.lannovio.bluetooth.manage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.protobufBle.protobuf.BleProbuf;

import java.util.Date;
import java.util.UUID;

public class ProtoBufProtocol {
	
	private static int maxDataLen = 200;
	/**
	 * Set only by setHandle; while it is null, every bleSendData call returns false.
	 */
	static BluetoothGatt mBluetoothGatt = null;
	private static boolean bRecvECIAuthReq = false;
	private static boolean bRecvECIInitReq = false;
	private static boolean bRecvECIDataReq = false;
	/**
	 * True only when the last 10002 request carried the EDDT_wxWristBand type; if the type is
	 * absent or different it becomes false.
	 */
	public static boolean bJsapi = false;

	/**
	 * Installs a new gatt and clears the handshake flags and any partly received frame, so bytes
	 * from an earlier connection are never joined to new ones.
	 */
	public static void setHandle(BluetoothGatt mBtGatt) 
	{
		mBluetoothGatt = mBtGatt;
		bRecvECIAuthReq = false;
		bRecvECIInitReq = false;
		bRecvECIDataReq = false;
		mProtoBufDataLen = 0;		
	}
	public static boolean hasRecvAuthReq()
	{
		return bRecvECIAuthReq;
	}
	
	public static boolean hasRecvInitReq()
	{
		return bRecvECIInitReq;
	}
	
	public static boolean hasRecvDataReq()
	{
		return bRecvECIDataReq;
	}
	
	/**
	 * Clears the data-request flag, so hasRecvDataReq stays false until another 10002 frame sets
	 * it.
	 */
	public static void setRecvDataReqFlag()
	{
		bRecvECIDataReq = false;
	}
	/**
	 * Sending is allowed only after an init request has been answered and more than 1000 ms have
	 * passed since then. With mInitReqTime at t, a call at t+1000 returns false and a call at
	 * t+1001 returns true.
	 */
	public static boolean canSendData()
	{
		if(bRecvECIInitReq) {
			long now = System.currentTimeMillis();
			if(now - mInitReqTime > 1000) {
				return true;
			}
		}
		return false;
	}
	//////////////////////////////////////////////////////////////////////////
	private static byte[] bProtoBufData = new byte[512]; 
	private static int mProtoBufDataLen = 0;
	/**
	 * Before auth, a chunk can only start a frame if its first byte is 0xfe, and other chunks are
	 * dropped. Once bytes are buffered, any chunk is appended to them.
	 */
	public static byte[] recvProtoFrame(byte[] recvData){
		if(!bRecvECIAuthReq && recvData[0]!=(byte) 0xfe && mProtoBufDataLen==0){
			return null;
		}
		// The buffer must stay below 512 bytes. For example, 500 buffered plus 20 incoming gives
		// 520, so everything is discarded.
		if(mProtoBufDataLen+recvData.length >= 512){
			MyUtil.writeLog("overflow:("+mProtoBufDataLen+","+recvData.length+")");
			mProtoBufDataLen = 0;
			return null;
		}
		System.arraycopy(recvData, 0, bProtoBufData, mProtoBufDataLen, recvData.length);
		mProtoBufDataLen += recvData.length;
		if(mProtoBufDataLen < 8){
			return null;
		}
		
		head.bMagicNumber = bProtoBufData[0];
		head.bVer = bProtoBufData[1];
		Log.e("recvProtoFrame", "bMagicNumber："+ head.bMagicNumber);
		Log.e("recvProtoFrame", "bVer"+ head.bVer);
		// The header fields are big-endian. Masking with 0xff00 and 0xff undoes sign extension, so
		// the bytes 0x01,0x1c give 284.
		head.nLength = (bProtoBufData[2]<<8) & 0xff00;
		head.nLength |= bProtoBufData[3]&0xff;
		head.nCmdId = (bProtoBufData[4]<<8) &0xff00;
		head.nCmdId |= bProtoBufData[5]&0xff;
		head.nSeq  = (bProtoBufData[6]<<8) & 0xff00;
		head.nSeq |= bProtoBufData[7]&0xff;
		
		if(head.nLength < 8 || head.nLength > bProtoBufData.length){
			MyUtil.writeLog("invalid length:("+head.nLength+")");
			mProtoBufDataLen = 0;
			return null;
		}
		
		// The frame is complete. Any bytes past nLength in the same chunk are lost, because the
		// buffered length is reset to 0.
		if(mProtoBufDataLen >= head.nLength ){
			int pgklen = head.nLength - 8;
			byte[] data = new byte[pgklen];
			System.arraycopy(bProtoBufData, 8, data, 0, pgklen);
			MyUtil.writeLog("recvProtoFrame:"+MyUtil.binToHex(bProtoBufData, 0, head.nLength));
			mProtoBufDataLen = 0;
			// The buffer is already reset here, so a frame with a bad magic byte is dropped whole.
			if(head.bMagicNumber != (byte) 0xFE){
				return null;
			}
			return data;
		}
		return null;
	}
	
	private static BpFixHead head = new BpFixHead(); 
	private static long mInitReqTime = 0;
	/**
	 * Gate for 30001 chunks: bleSendData clears it before each write, and SendDataSuccess sets it
	 * again.
	 */
	private static boolean bSendDataSucc = true;
	/**
	 * Returns a nonzero JxProtocol broadcast command if the payload holds one; otherwise it
	 * returns 0, including when no frame is complete yet.
	 */
	public static int recvProtoProcess(byte[] recvData){
		BleProbuf.BaseResponse.Builder  BaseResBuilder = null;
		byte[] data = recvProtoFrame(recvData);
		if(data == null){
			return 0;
		}else{
			byte[] buf = null;
			
			System.out.println("recvProtoProcess: nCmdId = " + head.nCmdId);
			
			
			switch(head.nCmdId){
			case 10002: {
				// The flag is set before parsing, so it stays true even if the payload fails to
				// parse.
				bRecvECIDataReq = true;
				try {
					BleProbuf.SendDataRequest sendDataReq = BleProbuf.SendDataRequest.parseFrom(data);
					boolean has = sendDataReq.hasType();
					if(has){
						int type = sendDataReq.getType().getNumber();
						if(type == BleProbuf.EmDeviceDataType.EDDT_wxWristBand_VALUE){
							bJsapi = true;
						}
						else{
							bJsapi = false;
						}
					} else{
						bJsapi = false;
					}

					byte[] databuf = sendDataReq.getData().toByteArray();
					if(databuf==null)break;
					if(BleApi.mAreaFlag==2){
						GdProtocol.ringWrite(databuf, 0, databuf.length);
					}else{
						// When the command is nonzero it is returned at once and the payload is
						// not written to the ring buffer.
						int command = JxProtocol.getBroadCastCommand(databuf);
						if(command==0)
							JxProtocol.ringWrite(databuf, 0, databuf.length);
						else
							return command;
					}
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			break;
			case 10003:	{
				// The flag is dropped while the reply goes out and raised again afterward with a
				// fresh timestamp, so canSendData's one-second wait starts after the reply has
				// been sent.
				bRecvECIInitReq = false;
				try {
					// The parsed request is discarded; a parse failure is only logged, and the OK
					// reply is still sent.
					BleProbuf.InitRequest.parseFrom(data);
				} catch (InvalidProtocolBufferException e1) {
					e1.printStackTrace();
				}
				BleProbuf.InitResponse.Builder  InitResBuilder =BleProbuf.InitResponse.newBuilder();
				BaseResBuilder = BleProbuf.BaseResponse.newBuilder();
				BaseResBuilder.setErrCode(0);
				BaseResBuilder.setErrMsg("OK");
				InitResBuilder.setBaseResponse(BaseResBuilder);
				InitResBuilder.setUserIdHigh(0);
				InitResBuilder.setUserIdLow(0);
				InitResBuilder.setChalleangeAnswer(0);
				BleProbuf.InitResponse InitRes = InitResBuilder.build();
				buf = InitRes.toByteArray();
				// Only the command id changes, so the reply keeps the request's sequence number.
				head.nCmdId = 20003;
				buildProtoFrame(buf);
				
				bRecvECIInitReq = true;
				mInitReqTime = System.currentTimeMillis();
				MyUtil.writeLog("receive init req");
				}
				break;
			case 10001:	{
				// As with init, the auth flag is false while the reply is built and becomes true
				// only after buildProtoFrame returns.
				bRecvECIAuthReq = false;
				try {
					BleProbuf.AuthRequest.parseFrom(data);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
				BleProbuf.AuthResponse.Builder AuthResBuilder = BleProbuf.AuthResponse.newBuilder();
				 BaseResBuilder = BleProbuf.BaseResponse.newBuilder();
				BaseResBuilder.setErrCode(0);
				BaseResBuilder.setErrMsg("OK");
				String aesSessionKey = "";
				ByteString aesSession = ByteString.copyFrom(aesSessionKey.getBytes());
				AuthResBuilder.setAesSessionKey(aesSession);
				AuthResBuilder.setBaseResponse(BaseResBuilder);
				BleProbuf.AuthResponse AuthRes =AuthResBuilder.build();
				buf = AuthRes.toByteArray();
				head.nCmdId = 20001;
				buildProtoFrame(buf);
				
				bRecvECIAuthReq = true;
				MyUtil.writeLog("receive auth req");
				
			}
			break;
			}
		}
		return 0;
	}
	//////////////////////////////////////////////////////////////////////////
	private static byte[] bLastFrameData = new byte[512]; 
	private static int mLastFrameDataLen = 0;
	private static long mLastSendTime = 0;
	/**
	 * Wraps the payload in a RecvDataPush of type EDDT_manufatureSvr and sends it as command 30001
	 * with sequence 0. Magic and version come from the last received header.
	 */
	public static boolean buildDataFrame(byte[] data){		
		BleProbuf.RecvDataPush.Builder  RecvDataBuilder = BleProbuf.RecvDataPush.newBuilder();
		BleProbuf.BasePush.Builder BaseBuilder = BleProbuf.BasePush.newBuilder();
		RecvDataBuilder.setBasePush(BaseBuilder);
		RecvDataBuilder.setData(ByteString.copyFrom(data));
		RecvDataBuilder.setType(BleProbuf.EmDeviceDataType.EDDT_manufatureSvr);
		BleProbuf.RecvDataPush RecvData = RecvDataBuilder.build();
		byte[] buf = RecvData.toByteArray();
		head.nCmdId = 30001;
		head.nSeq = 0;
		Log.i("buildDataFrame", "buf："+MyUtil.binToHex(buf, 0, buf.length) );
		return buildProtoFrame(buf);
	}
	public static boolean buildProtoFrame(byte[] data) {
		// BLE writes are split into 20-byte frames
		int frameLen = 20;
		if(data==null)
			return false;
		// The payload must be at most 512 bytes, the size of bLastFrameData, or this copy throws.
		mLastFrameDataLen = data.length;
		System.arraycopy(data, 0, bLastFrameData, 0, mLastFrameDataLen);

		head.nLength = 8+data.length;
		byte[] sendBuf =new byte[head.nLength];
		Log.i("ProtoBufProtocol", "bMagicNumber："+ head.bMagicNumber);
		Log.i("ProtoBufProtocol", "bVer："+ head.bVer);
		Log.i("ProtoBufProtocol", "nCmdId："+ head.nCmdId);
		Log.i("ProtoBufProtocol", "nSeq："+ head.nSeq);
		sendBuf[0] = head.bMagicNumber;
		sendBuf[1] = head.bVer;
		sendBuf[2] = (byte) ((head.nLength>>8)&0xff);
		sendBuf[3] = (byte) (head.nLength&0xff);
		sendBuf[4] = (byte) ((head.nCmdId>>8)&0xff);
		sendBuf[5] = (byte) (head.nCmdId&0xff);
		sendBuf[6] = (byte) ((head.nSeq>>8)&0xff);
		sendBuf[7] = (byte) (head.nSeq&0xff);
		System.arraycopy(data, 0, sendBuf, 8, data.length);
		
		// pgknum is only logged. For example, a 45-byte payload gives nLength 53, which makes 3
		// chunks of 20, 20 and 13 bytes.
		int pgknum = head.nLength/frameLen;
		if(head.nLength%frameLen != 0)pgknum++;

		System.out.println("pgk_len = " + head.nLength);
		System.out.println("pgknum = " + pgknum);
		
		mLastSendTime = (new Date()).getTime();
		
		
		int sendLen = head.nLength;
		int dataPointer = 0;
		do{
			int pgklen = sendLen>=frameLen ? frameLen : sendLen;
			byte[] frameBuf = new byte[pgklen];
			System.arraycopy(sendBuf, dataPointer, frameBuf, 0, pgklen);
			dataPointer += pgklen;
			sendLen -= pgklen;
			// Stops at the first chunk that fails; chunks written before it have already gone out.
			if(!bleSendData(frameBuf, head.nCmdId))return false;
		}while(sendLen>0);
		
		return true;
	}
	
	/**
	 * Sets the flag that bleSendData polls before each 30001 chunk.
	 */
	public static void SendDataSuccess()
	{
		bSendDataSucc = true;
	}
	
	@SuppressLint("NewApi")
	@TargetApi(18)
	static private boolean bleSendData(byte[] data,int nCmdId) {
		if(data==null){
			return false;
		}
		
		if(mBluetoothGatt == null){
			MyUtil.writeLog("Ble Disconnected");
			return false;
		}
		
		// Waits for the previous 30001 chunk to be confirmed, polling at most 32 times with
		// MyUtil.delayms(5), then writes anyway.
		if(nCmdId == 30001) {
			int count = 0;
			while(!bSendDataSucc){
				MyUtil.delayms(5);
				if(count++>30)break;
			}
		}
		System.out.println("data.len="+data.length);
		bSendDataSucc = false;
		String kServiceUUID = "0000FEE7-0000-1000-8000-00805F9B34FB";
		String kUUIDWriteCommand = "0000FEC7-0000-1000-8000-00805F9B34FB";
		UUID kUUIDDeviceCommand = UUID.fromString(kServiceUUID);
		UUID writeUUID = UUID.fromString(kUUIDWriteCommand);
		
		BluetoothGattService gattService = mBluetoothGatt.getService(kUUIDDeviceCommand);
		if (gattService == null)return false;
		BluetoothGattCharacteristic  btWriteGattChar = gattService.getCharacteristic(writeUUID);
		if(btWriteGattChar == null)return false;
		
		Log.e("ProtoBufProtocol",MyUtil.binToHex(data, 0, data.length) );
		btWriteGattChar.setValue(data);
		
		MyUtil.writeLog("send:"+MyUtil.binToHex(data, 0, data.length));
		if(mBluetoothGatt == null) return false;
		// The result of writeCharacteristic is not checked, so true means only that the chunk was
		// handed to the gatt.
		mBluetoothGatt.writeCharacteristic(btWriteGattChar);
		// Chunks other than 30001 skip the confirmation wait and get a fixed 30 ms pause instead.
		if(nCmdId != 30001) MyUtil.delayms(30);				
		return true; 
	}
}
