package com.lannovio.bluetooth.manage;

/**
 * Fixed 8-byte head of a protobuf frame: magic, version, length, command id, sequence.
 */
public class BpFixHead {
	public byte bMagicNumber = (byte) 0xFE;
	public byte bVer = 1;
	public int nLength;
	public int nCmdId;
	public int nSeq;
}
