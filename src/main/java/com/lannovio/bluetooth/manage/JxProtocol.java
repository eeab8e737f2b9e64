/*
 * Implements a framed request and reply exchange over a byte ring buffer. Each request is split
 * into frames that start with 0x33, carry an index byte counting the frames still to come and end
 * with an XOR checksum, and each frame goes out through ProtoBufProtocol.buildDataFrame. Reply
 * bytes pushed in through ringWrite are put back together by recvBleFrame. doCommand lets one
 * exchange run at a time through a busy flag, and doTrannelCommand sends, receives and resends
 * once on timeout. The command builders put a leading command byte in front of each body and
 * accept only a reply with the matching response byte and a zero status byte; the device helpers
 * build TLV bodies on top of them. The ring, the timeout, mAckStatus and the busy flag are static
 * and shared by every call.
 */
package com.lannovio.bluetooth.manage;

public class JxProtocol {
    /**
     * Upper bound in bytes on one request or one reassembled reply; buildBleFrame rejects longer
     * requests, and recvBleFrame fails with -3 once the copied payload would pass it.
     */
    private static int maxDataLen = 1200; //命令数据缓存
    private static int maxFrameLen = 100; //最大的负载长度
    /**
     * 95 payload bytes per frame, so a 1200-byte request splits into 13 frames: 12 full ones of 95
     * bytes and one of 60.
     */
    private static int maxFrameDataLen = maxFrameLen - 5;//每一帧最大可传送的数据长度
    /**
     * Receive timeout in milliseconds for the first frame of a reply; setParameter can replace it,
     * and recvBleFrame drops to 1500 ms between later frames.
     */
    private static int mBleRecvTimeout = 5 * 1000;  //接收命令等待超时时间
    /**
     * Holds incoming bytes pushed through ringWrite until recvBleFrame reads them; buildBleFrame
     * clears it before every send so leftover bytes are not taken as the new reply.
     */
    private static RingBuf ring = new RingBuf();
    private static int mPackageSn = 0;//帧序列
    /**
     * Set to 0xFF at the start of each receive and replaced by the second byte of a complete
     * reply, which doTrannelCommand reports as status.
     */
    public static byte mAckStatus = 0x00;//接收命令的执行结果
    /**
     * Set by doCommand for the length of each exchange, so a second caller waits or gives up with
     * -10.
     */
    private static boolean bDoCommand = false;//是否在执行命令

    /**
     * Resets the busy flag so the next doCommand proceeds without waiting.
     */
    public static void clearBusyFlag() {
        bDoCommand = false;
    }

    public static void setParameter(int[] parameter) {
        // Values from 1000 to 10000 ms are taken as given; anything else, including 0, sets 2000
        // ms rather than keeping the previous value or the 5000 ms default. The array must hold at
        // least one element.
        if (parameter[0] >= 1000 && parameter[0] <= 10000) {
            mBleRecvTimeout = parameter[0];
        } else {
            mBleRecvTimeout = 2 * 1000;
        }
    }

    public static void initRing() {
        ring.initRing();
    }

    public static void ringWrite(byte[] data, int start, int len) {
        ring.ringWrite(data, start, len);
    }

    private static int ringSize() {
        return ring.ringSize();
    }

    private static int ringRead(byte[] data, int start, int len) {
        return ring.ringRead(data, start, len);
    }

    private static byte GetBcc(byte[] data, int len) {
        // XOR of bytes 1 to len-1, so the 0x33 header byte is left out; e.g. bytes 33 80 01 C0
        // give 0x80^0x01^0xC0 = 0x41.
        byte uCRC = 0;
        for (int i = 1; i < len; i++) {
            uCRC ^= data[i];
        }
        return uCRC;
    }

    /**
     * Keeps calling recvBleFrame until it returns a reply length or -2; other results such as -3
     * or an empty reply of 0 start a new attempt, until mBleRecvTimeout has passed since the first
     * call, then -2 is returned with status 65538.
     */
    public static int recvFrame(byte[] data) {
        int timeout = mBleRecvTimeout;
        int ret = -1;

        byte pgkSN = (byte) mPackageSn;//期望收到的帧序列

        long time1 = System.currentTimeMillis();
        while (true) {
            ret = recvBleFrame(pgkSN, data);
            if (ret > 0)
                return ret;

            if (ret == -2)
                return ret;

            long time2 = System.currentTimeMillis();
            if (time2 - time1 > timeout) {
                BleApi.gRetStatus.setStatus(65538, 0);
                return -2;
            }
        }
    }

    /**
     * Rebuilds one reply from the ring, frame by frame: 0x33, an index byte (bit 7 marks the first
     * frame, the low seven bits count the frames still to come), a length byte, the payload and a
     * checksum. Returns the payload total when the frame with index 0 arrives, -2 on timeout, or
     * -3 on a length, sequence or overflow error.
     */
    public static int recvBleFrame(byte pgkSN, byte[] data) {
        // 259 bytes is enough for the three header bytes, a 255-byte payload and the checksum.
        byte[] frameBuf = new byte[Math.max(maxFrameLen, 4 + 0xFF)];

        int pgklen = 0; //负载数据长度
        int pgkindex = 1;//帧序列号
        int oldpgkindex = 0;
        int pgkIndexFlag = 0;

        int dataPointer = 0;//数据指针
        boolean bExistFirstFrame = false; //是否存在第一条帧

        int timeout = mBleRecvTimeout;;
        long time1 = System.currentTimeMillis();
        mAckStatus = (byte) 0xFF;
        while (true) {
            if (ringRead(frameBuf, 0, 1) > 0) {
                // Any byte other than 0x33 is dropped on its own, so the loop finds its place
                // again at the next header.
                if (frameBuf[0] == 0x33) { //非 0x33报文丢弃
                    //读取帧序号和长度
                    while (true) {
                        if (ringSize() >= 3) {
                            // Reads three bytes: the index, the length and one more, which lands
                            // in frameBuf[3] as the first payload byte, or as the checksum when
                            // the length is 0.
                            if (ringRead(frameBuf, 1, 3) != 3) {
                                MyUtil.writeLog("R:LenErr1");
                                BleApi.gRetStatus.setStatus(65548, 0);
                                return -3;
                            }
                            pgklen = (frameBuf[2] & 0xff);
                            break;
                        }

                        MyUtil.delayms(30);
                        long time3 = System.currentTimeMillis();
                        if (time3 - time1 > timeout) {
                            MyUtil.writeLog("R:Timeout2");
                            BleApi.gRetStatus.setStatus(65538, 0);
                            return -2;
                        }
                    }

                    //读取负载数据
                    while (true) {
                        if (ringSize() >= pgklen) {
                            // The remaining pgklen bytes go to offset 4, which completes the
                            // payload at 3..2+pgklen and puts the checksum at 3+pgklen.
                            if (ringRead(frameBuf, 4, pgklen) != pgklen) {
                                MyUtil.writeLog("R:LenErr2");
                                BleApi.gRetStatus.setStatus(65548, 0);
                                return -3;
                            }
                            break;
                        }

                        MyUtil.delayms(30);
                        long time3 = System.currentTimeMillis();
                        if (time3 - time1 > timeout) {
                            MyUtil.writeLog("R:Timeout3");
                            BleApi.gRetStatus.setStatus(65538, 0);
                            return -2;
                        }
                    }

                    MyUtil.writeLog("recv frame:" + MyUtil.binToHex(frameBuf, 0, 3 + pgklen));

                    //校验CRC
                    byte checkSum = GetBcc(frameBuf, 3 + pgklen);
                    // A mismatch is recorded as status 65549 and logged, and the frame is still
                    // handled by the steps below.
                    if (frameBuf[3 + pgklen] != checkSum) {
                        //帧校验和失败
                        BleApi.gRetStatus.setStatus(65549, 0);
                        MyUtil.writeLog("receive checksum err:(" + checkSum + "," + frameBuf[3 + pgklen] + ")");
                    }

                    //解析帧头
                    pgkindex = frameBuf[1] & 0x7f;
                    // A first frame restarts the rebuild: the data pointer goes back to 0, so a
                    // reply sent again from its start replaces any partial one.
                    if ((frameBuf[1] & 0x80) == 0x80) {
                        pgkIndexFlag = 0;
                        oldpgkindex = frameBuf[1] & 0x7f;
                        bExistFirstFrame = true;
                        dataPointer = 0;
                    } else {
                        // Later frames are compared with the previous index, which counts down:
                        // after 0x82 (index 2), index 1 is the next frame, a repeated 2 is a
                        // resend that is skipped, and 0 is a gap that fails with -3. While the
                        // previous index is 0, the earlier classification is kept.
                        if (oldpgkindex != 0) {
                            if (oldpgkindex == pgkindex) {
                                pgkIndexFlag = 1; //重发帧
                            } else {
                                if (oldpgkindex == pgkindex + 1) {
                                    pgkIndexFlag = 0; //正常下一帧
                                } else {
                                    pgkIndexFlag = 2; //丢帧
                                }
                            }
                        }
                        oldpgkindex = pgkindex;
                    }

                    if (pgkIndexFlag == 0) {
                        // Fails before copying once the total would pass 1200 bytes, so data must
                        // hold at least maxDataLen bytes.
                        if (dataPointer + pgklen > maxDataLen) {
                            MyUtil.writeLog("R:LenErr3");
                            BleApi.gRetStatus.setStatus(65548, 0);
                            return -3;
                        }
                        //拷贝当前帧负载数据到数据区
                        System.arraycopy(frameBuf, 3, data, dataPointer, pgklen);
                        dataPointer += pgklen;
                    } else if (pgkIndexFlag == 2) {
                        //丢包
                        MyUtil.writeLog("lost packet!");
                        BleApi.gRetStatus.setStatus(65548, 0);
                        return -3;
                    }
                    MyUtil.delayms(30);
                    // After any handled frame the next one has only 1500 ms, counted from now,
                    // instead of the full receive timeout.
                    timeout = 1500;//后续帧超时时间
                    time1 = System.currentTimeMillis();

                    //判断是否结束
                    if (pgkindex == 0) {
                        if (!bExistFirstFrame) {
                            System.out.println("receive Package SN err");
                            BleApi.gRetStatus.setStatus(65548, 0);
                            return -3;
                        }

                        mAckStatus = data[1];//接收命令的执行结果
                        MyUtil.writeLog("recv data:" + MyUtil.binToHex(data, 0, dataPointer));
                        System.out.println("recvBleFrame: len = " + dataPointer);
                        return dataPointer;
                    } else {
                        continue; //继续接收剩余帧
                    }
                }
            } else {
                // Empty ring: poll again after 100 ms.
                MyUtil.delayms(100);
            }
            long time3 = System.currentTimeMillis();
            if (time3 - time1 > timeout) {
                MyUtil.writeLog("R:Timeout1");
                BleApi.gRetStatus.setStatus(65538, 0);
                return -2;
            }
        }
    }

    /**
     * Splits data into frames of at most 95 bytes and hands each one to
     * ProtoBufProtocol.buildDataFrame in order; e.g. len 200 gives 3 frames, 0x82 with 95 bytes,
     * 0x01 with 95 and 0x00 with 10. Returns false only for a length of 0 or over 1200, with
     * status 65540.
     */
    private static boolean buildBleFrame(byte[] data, int len) {
        byte[] frameBuf = null;
        int pgklen = 0;//负载数据长度
        int pgknum = 0; //帧总数
        int pgkindex = 1;//帧序列号
        int dataPointer = 0;
        int sendLen = 0;

        //清空缓存
        initRing();

        if (len == 0 || len > maxDataLen) {
            BleApi.gRetStatus.setStatus(65540, 0);
            return false;
        }

        //计算帧总数
        pgknum = len / maxFrameDataLen;
        // Rounds up: 190 bytes is exactly 2 frames, 191 needs 3.
        if (len % maxFrameDataLen != 0)
            pgknum++;
        sendLen = len;
        while (true) {
            //计算负载数据长度
            if (sendLen > maxFrameDataLen)
                pgklen = maxFrameDataLen;
            else
                pgklen = sendLen;
            //分配空间
            frameBuf = new byte[pgklen + 4];
            //构建帧数据
            frameBuf[0] = 0x33;
            if (pgkindex == 1)
                frameBuf[1] = (byte) ((pgknum - pgkindex) & 0x7F | 0x80);//首帧最高位置1
            else
                frameBuf[1] = (byte) ((pgknum - pgkindex) & 0x7F);//后续帧
            frameBuf[2] = (byte) (pgklen & 0xFF);
            System.arraycopy(data, dataPointer, frameBuf, 3, pgklen);

            dataPointer += pgklen;
            sendLen -= pgklen;

            //计算校验和
            frameBuf[3 + pgklen] = GetBcc(frameBuf, 3 + pgklen);
            MyUtil.writeLog("send frame:" + MyUtil.binToHex(frameBuf, 0, frameBuf.length));

            // The request flag is set before each frame; if hasRecvDataReq reports true after a
            // frame that is not the last, the remaining frames are not sent and true is still
            // returned.
            ProtoBufProtocol.setRecvDataReqFlag();
            //发送帧
            ProtoBufProtocol.buildDataFrame(frameBuf);
            if (sendLen <= 0) {
                //发送结束返回成功
                return true;
            } else {
                if (ProtoBufProtocol.hasRecvDataReq()) {
                    return true;//收到对方请求，不再继续发送
                }
            }
            pgkindex++;
        }
    }

    /**
     * Sends a frame built by the caller without change after checking it: -1 for 0 or at least 100
     * bytes or a length byte other than len-4, -4 without the 0x33 header, -3 for a bad checksum,
     * -2 when an awaited reply fails, else 0. The reply contents are not passed back.
     */
    public static int doTestCommand(byte[] data) {
        byte[] databuf = new byte[maxDataLen];
        int len = data.length;

        if (len >= maxFrameLen || len == 0)
            return -1;

        //检查命令头
        if (data[0] != 0x33)
            return -4;

        //检查长度
        if (data[2] != (byte) (len - 4))
            return -1;
        //检查校验和
        if (data[len - 1] != GetBcc(data, len - 1))
            return -3;

        //发送帧
        ProtoBufProtocol.buildDataFrame(data);

        // An index byte whose low seven bits are not zero means more frames follow, so no reply is
        // awaited for this one. Bit 7 only marks the first frame.
        if ((data[1] & 0x7F) != 0) {
            return 0;
        }

        len = recvFrame(databuf);
        if (len <= 0) {
            return -2;
        }

        return 0;
    }

    /**
     * Sends the request and waits for the reply, sending once more only if the first receive ended
     * with -2; other results, including -3 and 0, are returned without a resend. On success the
     * reply is copied into resData, and status 65544 carries the reply's second byte.
     */
    private static int doTrannelCommand(byte[] reqData, int reqDataLen, byte[] resData) {
        // A reqDataLen of 1200 is refused here, though buildBleFrame would accept it.
        if (reqData.length < reqDataLen || reqDataLen >= maxDataLen) {
            BleApi.gRetStatus.setStatus(65540, 0);
            return -1;
        }

        int result = 0;
        byte[] data = new byte[maxDataLen];
        for (int i = 0; i < 2; i++) {
            boolean ret = buildBleFrame(reqData, reqDataLen);
            if (!ret) {
                return -1; //发送数据失败
            }

            result = recvFrame(data);//接收数据
            if (result != -2) {
                break;
            }
            MyUtil.writeLog("resend command");
        }
        if (result <= 0)
            return result;

        // resData must hold the whole reply; a shorter array gives -1 with status 65540 and
        // nothing is copied.
        if (resData.length < result) {
            BleApi.gRetStatus.setStatus(65540, 0);
            return -1;
        }

        System.arraycopy(data, 0, resData, 0, result);
        BleApi.gRetStatus.setStatus(65544, mAckStatus & 0xFF);
        return result;
    }

    /**
     * While another exchange holds the busy flag, waits in 100 ms steps; the seventh check, after
     * six pauses of about 600 ms in all, returns -10 with status 65551.
     */
    public static int doCommand(byte[] reqData, int reqDataLen, byte[] resData) {
        int count = 0;
        while (bDoCommand) {
            if (count++ > 5) {
                BleApi.gRetStatus.setStatus(65551, 0);
                MyUtil.writeLog("doCommand:busy, wait 500ms");
                return -10;
            }
            MyUtil.delayms(100);
        }

        // The flag is released after the exchange returns, whether it succeeded or failed.
        bDoCommand = true;
        int result = doTrannelCommand(reqData, reqDataLen, resData);
        bDoCommand = false;

        return result;
    }

    /**
     * Sends the single command byte 0xC0 and accepts only a reply starting with 0xB0 and a zero
     * status byte; the whole 1200-byte reply buffer is returned, so callers read it at fixed
     * offsets.
     */
    public static byte[] doInitCommand() {
        byte[] reqData = new byte[1];
        byte[] resData = new byte[maxDataLen];
        int reqDataLen = 1;

        reqData[0] = (byte)0xC0;
        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return null;
        if (resData[0] != (byte) 0xB0)
            return null;
        if (resData[1] != 0)
            return null;
        return resData;
    }

    /**
     * Builds a 516-byte request: 0xC1, the block number, 512 data bytes with any unused tail
     * filled with 0xFF, then crc16 low byte first. E.g. a 500-byte block is followed by 12 bytes
     * of 0xFF, and crc16 0x1234 is sent as 34 12. Success needs reply 0xB1 with zero status.
     */
    public static boolean doUpdateBlock(byte BlockNum, byte[] BlockData, int crc16) {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];
        int reqDataLen = 516;
        int index = 0;

        reqData[index++] = (byte)0xC1;
        reqData[index++] = BlockNum;
        System.arraycopy(BlockData, 0, reqData, index, BlockData.length);
        index += BlockData.length;
        for (int i = BlockData.length; i < 512; i++) {
            reqData[index++] = (byte)0xFF;
        }
        reqData[index++] = (byte)(crc16 & 0xFF);
        reqData[index++] = (byte)((crc16>>8) & 0xFF);

        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return false;
        if (resData[0] != (byte) 0xB1)
            return false;
        if (resData[1] != 0)
            return false;
        return true;
    }

    /**
     * Request layout: 0xC2, the channel in the low four bits with bit 7 set when encrypted, the
     * TLV length low byte first, then the TLV. The reply must start with 0xB2 and a zero status,
     * and its bytes 3 and 4 give a little-endian data length that must not be 0.
     */
    public static byte[] doModuleCommand(byte channel, boolean bEncryption, byte[] tlv, int tlvLen) {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];
        int reqDataLen = 4 + tlvLen;

        reqData[0] = (byte)0xC2;
        if (bEncryption) {
            reqData[1] = (byte) ((channel & 0x0F) | 0x80);//bit8 0:不加密 1:加密
        } else {
            reqData[1] = (byte) ((channel & 0x0F));//bit8 0:不加密 1:加密
        }
        reqData[2] = (byte)(tlvLen & 0xFF);
        reqData[3] = (byte)((tlvLen >> 8) & 0xFF);
        System.arraycopy(tlv, 0, reqData, 4, tlvLen);

        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return null;
        if (resData[0] != (byte) 0xB2)
            return null;
        if (resData[1] != 0)
            return null;
        // The mask after the shift undoes sign extension: bytes 0x10 and 0x81 give 0x8110 = 33040.
        int data_len = (resData[3] & 0xFF) | ((resData[4] << 8)&0xFF00);
        if (data_len == 0)
            return null;
        return resData;
    }

    /**
     * Sends 0xC3, type, the content length low byte first, then the content; reqDataLen is 4 plus
     * the content length, so content must stay under 1196 bytes.
     */
    public static boolean doDataIssue(byte type, byte[] content) {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];
        int reqDataLen = 4 + content.length;

        reqData[0] = (byte)0xC3;
        reqData[1] = type;
        reqData[2] = (byte)(content.length & 0xFF);
        reqData[3] = (byte)((content.length >> 8) & 0xFF);
        System.arraycopy(content, 0, reqData, 4, content.length);

        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return false;
        if (resData[0] != (byte) 0xB3)
            return false;
        if (resData[1] != 0)
            return false;
        return true;
    }

    /**
     * Same layout as the module command but with no channel byte: 0xC5, the TLV length low byte
     * first, then the TLV. The reply must start with 0xB5 and a zero status and is returned whole.
     */
    public static byte[] doManufacturerCommand(byte[] tlv, int tlvLen) {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];
        int reqDataLen = 3 + tlvLen;

        reqData[0] = (byte)0xC5;
        reqData[1] = (byte)(tlvLen & 0xFF);
        reqData[2] = (byte)((tlvLen >> 8) & 0xFF);
        System.arraycopy(tlv, 0, reqData, 3, tlvLen);

        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return null;
        if (resData[0] != (byte) 0xB5)
            return null;
        if (resData[1] != 0)
            return null;
        return resData;
    }

    /**
     * Two-byte request of 0xCC and time; success needs reply 0xBC with zero status.
     */
    public static boolean doLinkHold(byte time) {
        byte[] reqData = new byte[2];
        byte[] resData = new byte[maxDataLen];
        int reqDataLen = 2;

        reqData[0] = (byte)0xCC;
        reqData[1] = time;

        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return false;
        if (resData[0] != (byte) 0xBC)
            return false;
        if (resData[1] != 0)
            return false;
        return true;
    }

    /**
     * Single byte 0xCD; success needs reply 0xBD with zero status.
     */
    public static boolean doLinkDisconnect() {
        byte[] reqData = new byte[1];
        byte[] resData = new byte[maxDataLen];
        int reqDataLen = 1;

        reqData[0] = (byte)0xCD;

        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return false;
        if (resData[0] != (byte) 0xBD)
            return false;
        if (resData[1] != 0)
            return false;
        return true;
    }

    /**
     * Passes offsets 32 and 43 of the init reply to byteToString; null when the init command
     * fails.
     */
    public static String readVersion() {
        final int iVerOffset = 32;
        final int iVerLen = 11;

        byte[] data = doInitCommand();
        if (data == null)
            return null;

        String sVer = MyUtil.byteToString(data, iVerOffset, iVerOffset + iVerLen);
        return sVer;
    }

    /**
     * Sent through the manufacturer command; the TLV's second byte, 3, counts the bytes after it.
     * The result is reply byte 8 with bit 7 cleared, and 0 on any failure, so a failure gives the
     * same value as a reading of 0.
     */
    public static byte getElectricity() {
        int index = 0;
        byte[] tlv = new byte[5];

        tlv[index++] = (byte) 0x80;
        tlv[index++] = 3;
        tlv[index++] = 1;
        tlv[index++] = 1;
        tlv[index++] = 3;

        byte[] resData = doManufacturerCommand(tlv, index);
        if (resData == null)
            return 0;

        byte electricity = (byte) (resData[8] & 0x7F);
        return electricity;
    }

    /**
     * Same request as getElectricity with a last byte of 2; reply offsets 8 and 16 are passed to
     * byteToString.
     */
    public static String readDeviceSn() {
        int index = 0;
        byte[] tlv = new byte[5];

        tlv[index++] = (byte) 0x80;
        tlv[index++] = 3;
        tlv[index++] = 1;
        tlv[index++] = 1;
        tlv[index++] = 2;

        byte[] resData = doManufacturerCommand(tlv, index);
        if (resData == null)
            return null;

        String sDeviceId = MyUtil.byteToString(resData, 8, 16);
        return sDeviceId;
    }

    /**
     * Same request with a last byte of 4, read from the same reply offsets as readDeviceSn.
     */
    public static String readSeId() {
        int index = 0;
        byte[] tlv = new byte[5];

        tlv[index++] = (byte) 0x80;
        tlv[index++] = 3;
        tlv[index++] = 1;
        tlv[index++] = 1;
        tlv[index++] = 4;

        byte[] resData = doManufacturerCommand(tlv, index);
        if (resData == null)
            return null;

        String sSeId = MyUtil.byteToString(resData, 8, 16);
        return sSeId;
    }

    /**
     * Appends 2, the byte count and the converted bytes to the request header, then sets byte 1 to
     * the count of bytes after it; e.g. if stringToByte yields 3 bytes, index ends at 10 and byte
     * 1 becomes 8. Any accepted reply counts as success.
     */
    public static boolean writeDeviceSn(String sDeviceSn) {
        int len = 16 + sDeviceSn.length();
        byte[] bin = MyUtil.stringToByte(sDeviceSn);
        int index = 0;
        byte[] tlv = new byte[len];

        tlv[index++] = (byte) 0x80;
        tlv[index++] = 3;
        tlv[index++] = 1;
        tlv[index++] = 1;
        tlv[index++] = 5;
        tlv[index++] = 2;
        tlv[index++] = (byte)bin.length;
        System.arraycopy(bin, 0, tlv, index, bin.length);
        index += bin.length;
        tlv[1] = (byte) (index - 2);
        byte[] resData = doManufacturerCommand(tlv, index);
        if (resData == null)
            return false;

        return true;
    }

    /**
     * Builds the TLV with ledNo, then 2, 1, action, and only for action 2 also 3, 1, flashNum;
     * byte 1 becomes 6 without the flash count or 9 with it. Sent unencrypted on channel 3, and a
     * reply byte 9 of 1 counts as failure.
     */
    public static boolean doLedDisplay(byte ledNo, byte action, byte flashNum) {
        int index = 0;
        byte[] tlv = new byte[32];

        tlv[index++] = (byte) 0x80;
        tlv[index++] = 3;
        tlv[index++] = 1;
        tlv[index++] = 1;
        tlv[index++] = ledNo;
        tlv[index++] = 2;
        tlv[index++] = 1;
        tlv[index++] = action;
        if (action == 2) {
            tlv[index++] = 3;
            tlv[index++] = 1;
            tlv[index++] = flashNum;
        }
        tlv[1] = (byte) (index - 2);
        byte[] resData = doModuleCommand((byte) 3, false, tlv, index);
        if (resData == null)
            return false;
        if (resData[9] == 1)
            return false;

        return true;
    }

    /**
     * Same layout as doLedDisplay with 0 in the fifth byte, then 4, 1, showId; only showId 5 adds
     * 5, the content length and the content. E.g. 10 content bytes give index 20 and byte 1 = 18.
     * Content must fit the 128-byte array, so it can be at most 118 bytes.
     */
    public static boolean doLcdDisplay(byte showId, byte[] showContent) {
        int index = 0;
        byte[] tlv = new byte[128];

        tlv[index++] = (byte) 0x80;
        tlv[index++] = 3;
        tlv[index++] = 1;
        tlv[index++] = 1;
        tlv[index++] = 0;
        tlv[index++] = 4;
        tlv[index++] = 1;
        tlv[index++] = showId;
        if (showId == 5) {
            tlv[index++] = 5;
            tlv[index++] = (byte) showContent.length;
            System.arraycopy(showContent, 0, tlv, index, showContent.length);
            index += showContent.length;
        }
        tlv[1] = (byte) (index - 2);
        byte[] resData = doModuleCommand((byte) 3, false, tlv, index);
        if (resData == null)
            return false;
        if (resData[9] == 1)
            return false;

        return true;
    }

    /**
     * Same layout as doLedDisplay with beeperNo and beepNum, sent on channel 4.
     */
    public static boolean doBeeper(byte beeperNo, byte action, byte beepNum) {
        int index = 0;
        byte[] tlv = new byte[32];

        tlv[index++] = (byte) 0x80;
        tlv[index++] = 3;
        tlv[index++] = 1;
        tlv[index++] = 1;
        tlv[index++] = beeperNo;
        tlv[index++] = 2;
        tlv[index++] = 1;
        tlv[index++] = action;
        if (action == 2) {
            tlv[index++] = 3;
            tlv[index++] = 1;
            tlv[index++] = beepNum;
        }
        tlv[1] = (byte) (index - 2);
        byte[] resData = doModuleCommand((byte) 4, false, tlv, index);
        if (resData == null)
            return false;
        if (resData[9] == 1)
            return false;

        return true;
    }

    /**
     * Maps channel 0, 1 and 2 to 1, 8 and 2, which go to doModuleCommand as its channel; any other
     * channel gives null. Returns data_len reply bytes from offset 5 as hex, or null when the
     * length is 0 or above 1195, the number of bytes after offset 5 in the 1200-byte reply.
     */
    public static String doCosCommand(byte channel, boolean bEncryption, byte[] tlv) {
        byte module;
        if (channel == 0) {
            module = 1;
        } else if (channel == 1) {
            module = 8;
        } else if (channel == 2) {
            module = 2;
        } else {
            return null;
        }

        byte[] resData = doModuleCommand(module, bEncryption, tlv, tlv.length);
        if (resData == null)
            return null;

        int data_len = (resData[3] & 0xFF) | ((resData[4] << 8)&0xFF00);
        if (data_len == 0 || data_len > resData.length - 5)
            return null;

        String response = MyUtil.binToHex(resData, 5, data_len);
        return response;
    }

    /**
     * Maps module 0, 1 and any other value to 1, 3 and 2 and sends it as the last TLV byte; byte 1
     * is 6, the count of bytes after it. Returns the whole manufacturer reply or null.
     */
    public static byte[] doModuleReset(byte module) {
        byte channel = 1;
        if (module == 0) {
            channel = 1;
        } else if (module == 1) {
            channel = 3;
        } else {
            channel = 2;
        }

        // 不同的模块直接在接口里面用channel区分
        int index = 0;
        byte[] tlv = new byte[16];
        tlv[index++] = (byte) 0x80;//命令
        tlv[index++] = 6;
        tlv[index++] = 1;
        tlv[index++] = 1;
        tlv[index++] = 6;//属性
        tlv[index++] = 3;
        tlv[index++] = 1;
        tlv[index++] = channel;
        byte[] resData = doManufacturerCommand(tlv, index);
        if (resData == null) {
            return null;
        }

        return resData;
    }

    /**
     * Matches a single-frame message: header 0x33, index byte exactly 0x80 (first and only frame),
     * and 0xB4 at offset 3. Returns the next byte plus 1 so that a match is non-zero, e.g. 0x05
     * gives 6. Bytes are signed, so 0x80 to 0xFF give -127 to 0, and data needs at least 5 bytes.
     */
    public static int getBroadCastCommand(byte[] data) {
        if (data[0] != 0x33)
            return 0;
        if (data[1] != (byte) 0x80)
            return 0;
        if (data[3] != (byte) 0xB4)
            return 0;
        return data[4]+1;
    }
}
