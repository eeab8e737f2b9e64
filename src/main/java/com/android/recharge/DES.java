/*
 * Wraps native routines in DESJNILib behind hex-string methods. Each method turns its hex inputs
 * into bytes with MyUtil.hexToBin, allocates an output buffer, calls the native routine and
 * returns a hex slice of that buffer. The DES, 3DES and MAC calls treat a native result of 0 as
 * failure and return null. The SM4 and SM3 calls ignore the native result. The padding variants
 * append 0x80 and then zeros up to the block size (16 for SM4, 8 for 3DES), optionally after a
 * one-byte length prefix. On decryption they read that length byte back to strip the padding.
 */
package com.android.recharge;

import com.lannovio.bluetooth.manage.MyUtil;

public class DES {
	
	/**
	 * 三重DES计算MAC
	 * @param szTripleKey 三重密钥
	 * @param szInitData  初始向量
	 * @param szEnData    加密数据
	 * @return 8个十六进制字符的MAC，失败返回null
	 */
	public static String CalcTripleMac(String szTripleKey,String szInitData,String szEnData)
	{
		byte[] 	TripleKey 		= MyUtil.hexToBin(szTripleKey);
		byte[] 	InitData 		= MyUtil.hexToBin(szInitData);
		byte[] 	EnData 			= MyUtil.hexToBin(szEnData);
		// The buffer holds 24 bytes, but only the first 8 are hex-encoded into the result.
		byte[] 	MAC 			= new byte[24];

		int nEnDataLen = EnData.length;
		// The data length is passed separately because the native side takes raw arrays; a result
		// of 0 means failure.
		int result = DESJNILib.CalcTripleMac(TripleKey,InitData,nEnDataLen,EnData,MAC);
		if (result == 0) return null;

		String szMAC = MyUtil.binToHex(MAC, 0,8);
		
		return szMAC;
	}
	
	 /**
     * 单DES计算MAC
     * @param szSingleKey 单DES密钥
     * @param szInitData  初始向量
     * @param szEnData    加密数据
     * @return 8个十六进制字符的MAC，失败返回null
     */
	public static String CalcSingleMac(String szSingleKey,String szInitData,String szEnData)
	{
		byte[] 	SingleKey 		= MyUtil.hexToBin(szSingleKey);
		byte[] 	InitData 		= MyUtil.hexToBin(szInitData);
		byte[] 	EnData 			= MyUtil.hexToBin(szEnData);
		byte[] 	MAC 			= new byte[24];

		int nEnDataLen = EnData.length;
		int result = DESJNILib.CalcSingleMac(SingleKey,InitData,nEnDataLen,EnData,MAC);
		if (result == 0) return null;

		String szMAC = MyUtil.binToHex(MAC, 0,8);
		
		return szMAC;
	}
	
	//密钥分散
	public static String DesDiversify(String szIn,String szKey)
	{
		byte[] 	In 		= MyUtil.hexToBin(szIn);
		byte[] 	Key 	= MyUtil.hexToBin(szKey);
		int datalen = In.length;
		int keylen = Key.length;
		// The buffer is at least 128 bytes, or longer if either input is longer. The result is cut
		// to keylen bytes, so the diversified key has the input key's length; for example, a
		// 16-byte key gives 32 hex characters.
		byte[] 	Out 	= new byte[Math.max(128, Math.max(datalen, keylen))];
		
		int result = DESJNILib.DesDiversify(In, Out, datalen, Key, keylen);
		if (result == 0) return null;
		
		String szOut = MyUtil.binToHex(Out, 0,keylen);
		
		return szOut;	
	}
	
	//TripleDES 计算
    public static String TripleDes(byte bType,byte bMode,String szIn,String szKey)
    {
		byte[]  In    = MyUtil.hexToBin(szIn);
		byte[]  Key   = MyUtil.hexToBin(szKey);
		int datalen = In.length;
		int keylen = Key.length;
		// The buffer has one byte more than the input, and only datalen bytes are read back, so
		// the output has the same length as the input.
		byte[] 	Out 	= new byte[datalen+1];
		
		MyUtil.writeLog("TripleDes begin");
		MyUtil.writeLog("SzIn="+szIn);
		
		// A result of 0 from the native call means failure, and the method returns null.
		int result = DESJNILib.TripleDes(bType,bMode,In, Out, datalen, Key, keylen);
		if (result == 0) return null;
		
		String szOut = MyUtil.binToHex(Out, 0,datalen);
		
		MyUtil.writeLog("szOut="+szOut);
		MyUtil.writeLog("TripleDes end");
	
		return szOut;	
    }
    
    /**
     * SM4 ECB 加解密
     * @param szKey  密钥
     * @param nMode	模式
     * @param szInput 输入数据
     * @return    加解密数据
     */	
	public static String Sm4Ecb(String szKey,int nMode,String szInput)
	{
		byte[] pInput     	= MyUtil.hexToBin(szInput);
		byte[] pKey       	= MyUtil.hexToBin(szKey);
		int    nInputLen   	= pInput.length;
		// The buffer is at least 256 bytes. The native return value is not checked, and the
		// returned hex covers exactly as many bytes as the input.
		byte[] pOutput 	    = new byte[Math.max(256, nInputLen)];
		
		MyUtil.writeLog("Sm4Ecb begin");
		MyUtil.writeLog("SzIn="+szInput);
		
		DESJNILib.Sm4Ecb(pKey,nMode,pInput,nInputLen,pOutput);
		
		String szOut = MyUtil.binToHex(pOutput, 0,nInputLen);
		
		MyUtil.writeLog("szOut="+szOut);
		MyUtil.writeLog("Sm4Ecb end");
	
		return szOut;	
	}
	
	 /**
     * SM4 ECB 加解密 数据填充 
     * @param szKey  密钥
     * @param nMode	1 时先填充再计算，否则计算后去填充
     * @param szInput 输入数据
     * @param bAddLen  是否在最前面加长度（长度占1字节）
     * @return    加解密数据
     */	
	public static String Sm4EcbWithPadding(String szKey,int nMode,String szInput,boolean bAddLen)
	{
		byte[] pInput     	= MyUtil.hexToBin(szInput);
		byte[] pKey       	= MyUtil.hexToBin(szKey);
		int    nInputLen   	= pInput.length;
		// The extra 17 bytes hold the optional length byte plus up to 16 bytes of padding.
		int    nBufLen      = Math.max(256, nInputLen + 17);
		byte[] pOutput 	    = new byte[nBufLen];
		byte[] szData       = new byte[nBufLen];
		String szOut = null;
		
		MyUtil.writeLog("Sm4Ecb begin");
		MyUtil.writeLog("SzIn="+szInput);
		
		if(nMode == 1)
		{
			// Zero-filling first means every byte after the 0x80 marker is already a zero pad
			// byte.
			MyUtil.memset(szData,nBufLen);
			if(bAddLen)
			{
				// Only the low 8 bits of the length fit in the prefix byte, so inputs longer than
				// 255 bytes store a wrapped length.
				szData[0] = (byte)nInputLen;
				System.arraycopy(pInput,0,szData,1,nInputLen);
				nInputLen++;
			}
			else
				System.arraycopy(pInput,0,szData,0,nInputLen);
			
			// The 0x80 marker goes right after the data (after the prefix, if present), before the
			// length is rounded up.
			szData[nInputLen] = (byte)0x80;
			
			// The length is rounded up to a multiple of 16, and at least one byte is always added.
			// For example, 5 data bytes plus a prefix give 6, padded to 16. Exactly 16 bytes
			// become 32, because the marker starts a new block.
			int temp = nInputLen % 16;
			if(temp != 0)
				nInputLen += (16 - temp);
			else
				nInputLen += 16;
			
			MyUtil.writeLog("nInputLen="+nInputLen);
			MyUtil.writeLog("szData="+MyUtil.binToHex(szData,0,nInputLen));
			
			DESJNILib.Sm4Ecb(pKey,nMode,szData,nInputLen,pOutput);
			
			szOut = MyUtil.binToHex(pOutput, 0,nInputLen);			
		}
		else
		{
			// Decryption runs on the raw input, with no padding handling beforehand.
			DESJNILib.Sm4Ecb(pKey,nMode,pInput,nInputLen,pOutput);
			if(bAddLen)
			{
				// The first decrypted byte is the plaintext length. It must not exceed nInputLen −
				// 1 so the slice stays inside the decrypted data; a 32-byte ciphertext allows up
				// to 31. Without bAddLen, the 0x80 and zero padding stay in the returned hex.
				int nDataLen = pOutput[0] & 0xFF;
				if (nDataLen > nInputLen - 1) return null;
				nInputLen = nDataLen;
				szOut = MyUtil.binToHex(pOutput, 1,nInputLen);
				MyUtil.writeLog("datalen="+nInputLen);
			}
			else
				szOut = MyUtil.binToHex(pOutput, 0,nInputLen);
		}
		MyUtil.writeLog("szOut="+szOut);
		MyUtil.writeLog("Sm4Ecb end");
	
		return szOut;	
	}
	
	/**
     * SM4 CBC 加解密
     * @param szKey  密钥
     * @param nMode	模式
     * @param szIv 		初始向量
     * @param szInput 输入数据
     * @return    加解密数据
     */
	public static String Sm4Cbc(String szKey,int nMode,String szIv,String szInput)
	{
		byte[] pInput     	= MyUtil.hexToBin(szInput);
		byte[] pKey       	= MyUtil.hexToBin(szKey);
		byte[] pIv 			= MyUtil.hexToBin(szIv);
		int    nInputLen   	= pInput.length;
		// Works the same way as Sm4Ecb, with an IV passed through to the native CBC routine; the
		// native result is not checked.
		byte[] pOutput 	    = new byte[Math.max(256, nInputLen)];
		
		MyUtil.writeLog("Sm4Cbc begin");
		MyUtil.writeLog("SzIn="+szInput);
		
		DESJNILib.Sm4Cbc(pKey,nMode,pIv,pInput,nInputLen,pOutput);
		
		String szOut = MyUtil.binToHex(pOutput, 0,nInputLen);
		
		MyUtil.writeLog("szOut="+szOut);
		MyUtil.writeLog("Sm4Cbc end");
	
		return szOut;
	}

	 /**
     * SM4 CBC 加解密 数据填充
     * @param szKey  密钥
     * @param nMode	1 时先填充再计算，否则计算后去填充
     * @param szIv 初始向量
     * @param szInput 输入数据
     * @param bAddLen  是否在最前面加长度（长度占1字节）
     * @return    加解密数据
     */
	public static String Sm4CbcWithPadding(String szKey,int nMode,String szIv,String szInput,boolean bAddLen)
	{
		byte[] pIv 			= MyUtil.hexToBin(szIv);
		byte[] pInput     	= MyUtil.hexToBin(szInput);
		byte[] pKey       	= MyUtil.hexToBin(szKey);
		int    nInputLen   	= pInput.length;
		// Uses the same layout and padding rules as Sm4EcbWithPadding; only the native call
		// differs, taking the IV.
		int    nBufLen      = Math.max(256, nInputLen + 17);
		byte[] pOutput 	    = new byte[nBufLen];
		byte[] szData       = new byte[nBufLen];
		String szOut = null;
		
		MyUtil.writeLog("Sm4Cbc begin");
		MyUtil.writeLog("SzIn="+szInput);
		
		if(nMode == 1)
		{
			MyUtil.memset(szData,nBufLen);
			if(bAddLen)
			{
				szData[0] = (byte)nInputLen;
				System.arraycopy(pInput,0,szData,1,nInputLen);
				nInputLen++;
			}
			else
				System.arraycopy(pInput,0,szData,0,nInputLen);
			
			
			// The marker follows the data; bytes after it stay zero from the memset above.
			szData[nInputLen] = (byte)0x80;
			
			int temp = nInputLen % 16;
			if(temp != 0)
				nInputLen += (16 - temp);
			else
				nInputLen += 16;
			
			MyUtil.writeLog("nInputLen="+nInputLen);
			MyUtil.writeLog("szData="+MyUtil.binToHex(szData,0,nInputLen));
			
			// The IV is passed unchanged; chaining happens inside the native routine.
			DESJNILib.Sm4Cbc(pKey,nMode,pIv,szData,nInputLen,pOutput);
			
			szOut = MyUtil.binToHex(pOutput, 0,nInputLen);			
		}
		else
		{
			DESJNILib.Sm4Cbc(pKey,nMode,pIv,pInput,nInputLen,pOutput);
			if(bAddLen)
			{
				// The same length-byte check as the ECB variant, so that the slice cannot run past
				// the decrypted bytes.
				int nDataLen = pOutput[0] & 0xFF;
				if (nDataLen > nInputLen - 1) return null;
				nInputLen = nDataLen;
			    szOut = MyUtil.binToHex(pOutput, 1,nInputLen);
			    MyUtil.writeLog("datalen="+nInputLen);
			}
			else
				szOut = MyUtil.binToHex(pOutput, 0,nInputLen);
		}
		
		MyUtil.writeLog("szOut="+szOut);
		MyUtil.writeLog("Sm4Cbc end");
	
		return szOut;
	}	
	
    /**
     * SM4 CBC 填充后计算, 然后取最后一个密文块MAC
     * @param szKey  密钥
     * @param szIv 		初始向量
     * @param szInput 待计算Mac数据
     * @return    最后一个密文块的前4字节MAC
     */	
	public static String Sm4CbcMacWithPadding(String szKey,String szIv,String szInput)
	{
		// Always encrypts in mode 1 with padding and no length prefix, so the ciphertext is a
		// whole number of 16-byte blocks.
		String szOut = Sm4CbcWithPadding(szKey, 1, szIv, szInput, false);
		if (szOut == null) return null;
		
		// The last block is 32 hex characters, and its first 8 characters are 4 bytes. For
		// example, 20 input bytes pad to 32, giving 64 hex characters and index 32.
		int index = szOut.length() - 32;
		String szMAC = szOut.substring(index, index + 8);
		
		return szMAC;
	}
	
	/**
	 * SM3摘要算法
	 * @param szInput  待计算数据
	 * @return         hash十六进制字符串
	 */
    public static String SM3(String szInput)
    {
		byte[] pInput     	= MyUtil.hexToBin(szInput);
		int    nInputLen   	= pInput.length;
		// The buffer is sized to the 32-byte SM3 digest; the native return value is ignored.
		byte[] pOutput 	    = new byte[32];
		
		MyUtil.writeLog("SM3 begin");
		MyUtil.writeLog("SzIn="+szInput);
		
		DESJNILib.SM3(pInput,nInputLen,pOutput);
		
		String szOut = MyUtil.binToHex(pOutput, 0,32);
		
		MyUtil.writeLog("szOut="+szOut);
		MyUtil.writeLog("SM3 end");
	
		return szOut;
    }
    
	/**
     * 三重DES 加解密 数据填充
     * @param bType  0 时先填充再计算，否则计算后去填充
     * @param bMode  模式
     * @param szIn          数据
     * @param szKey         密钥
     * @param bAddLen  是否在最前面加长度
     * @return 计算结果，失败返回null
     */
	public static String TripleDesWithPadding(byte bType,byte bMode,String szIn,String szKey,boolean bAddLen)
	{
		byte[]  In    = MyUtil.hexToBin(szIn);
		byte[]  Key   = MyUtil.hexToBin(szKey);
		int datalen = In.length;
		int keylen = Key.length;
		byte[] 	Out 	= null;
		String szOut = null;
		
		MyUtil.writeLog("TripleDesWithPadding begin:"+bType);
		MyUtil.writeLog("SzIn="+szIn);
		
		if(bType == 0)
		{
			// The extra 9 bytes hold the optional length byte plus up to 8 bytes of 3DES padding.
			byte[] szData       = new byte[Math.max(256, datalen + 9)];
			
			MyUtil.memset(szData,szData.length);
			if(bAddLen)
			{
				szData[0] = (byte)datalen;
				System.arraycopy(In,0,szData,1,datalen);
				datalen++;
			}
			else
				System.arraycopy(In,0,szData,0,datalen);	
			
			
			szData[datalen] = (byte)0x80;
			
			// The length is rounded up to a multiple of 8, and at least one byte is always added.
			// For example, 10 bytes plus a prefix give 11, padded to 16, while exactly 8 bytes
			// give 16.
			int temp = datalen % 8;
			if(temp != 0)
				datalen += (8 - temp);
			else
				datalen += 8;
			
			Out = new byte[datalen+1];
					
			// The padded buffer is encrypted with the rounded length, not the original input
			// length.
			int result = DESJNILib.TripleDes(bType,bMode,szData, Out, datalen, Key, keylen);
			if (result == 0) return null;
			
			szOut = MyUtil.binToHex(Out, 0,datalen);
		}
		else
		{
			// Decryption uses the raw input length, and the output buffer gets one spare byte as
			// in TripleDes.
			Out = new byte[datalen+1];
			
			int result = DESJNILib.TripleDes(bType,bMode,In, Out, datalen, Key, keylen);
			if (result == 0) return null;
			
	    	if(bAddLen)
	    	{
	    		// The first decrypted byte gives the plaintext length. Anything larger than
	    		// datalen − 1 returns null rather than reading past the decrypted data.
	    		int plainlen = Out[0] & 0xFF;
	    		if (plainlen > datalen - 1) return null;
	    		datalen = plainlen;
	    		szOut = MyUtil.binToHex(Out, 1,datalen);
	    		MyUtil.writeLog("datalen="+datalen);
	    	}
	    	else
	    		szOut = MyUtil.binToHex(Out, 0,datalen);
		}
		
		MyUtil.writeLog("szOut="+szOut);
		MyUtil.writeLog("TripleDesWithPadding end");
	
		return szOut;	
	}

}
