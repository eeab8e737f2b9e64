/*
 * Issues and checks a three-level RSA certificate chain (root, channel, device) and runs
 * challenge–response authentication with a device reached through BleApi and AuthApi. The static
 * keys and certificates below are shared state: GenRootCert, GenChannelCert and GenDeviceCert
 * create them and save them under bleFilePath and keyFilePath, and getAllCert loads them back.
 * Every authenObu method therefore calls getAllCert before its exchange. IssuedReader builds the
 * whole chain, prepares files on the module with hex command batches and writes keys and
 * certificates into them. readIssueFile reads them back, checks each certificate against the
 * module's CA public key, then runs an encrypt/decrypt round trip. Result messages collect in
 * readSB.
 */
package com.android.cert;

import com.android.recharge.DES;
import com.android.recharge.HMAC;
import com.android.recharge.RSASignature;
import com.android.recharge.RSAUtils;
import com.android.recharge.SHA1;
import com.lannovio.bluetooth.manage.AuthApi;
import com.lannovio.bluetooth.manage.BleApi;
import com.lannovio.bluetooth.manage.ConfigFile;
import com.lannovio.bluetooth.manage.MyUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class GdCert {
	/**
	 * Set by getAllCert from root.cer, or by IssuedReader; stays null until one of them has run.
	 */
	static X509Certificate rootCert = null; // 根证书
	static X509Certificate channelCert; // 渠道证书
	static X509Certificate devCert; // 终端证书
	/**
	 * Filled by readKeys(true) or GenRootCert; getChannelCer and getDeviceCer verify with it, and
	 * with it still null they skip the signature check.
	 */
	static RSAPublicKey rootPubKey = null; // 根证书公钥
	/**
	 * Signs every certificate this class generates; GenDeviceCert and GenChannelCert return null
	 * while it is null. Cq_authenObu also signs its E1 with it.
	 */
	static RSAPrivateKey rootPriKey = null; // 根证书私钥
	static RSAPublicKey devPubKey; // 终端公钥
	static RSAPublicKey channelPubKey; // 渠道公钥
	static RSAPrivateKey channelPriKey; // 渠道私钥
	/**
	 * Directory prefix joined directly to file names such as root.cer and sn + ".cer", so it must
	 * end with a path separator.
	 */
	static String bleFilePath = "/mnt/sdcard/";
	// 密钥文件放在应用私有目录，打开服务时设置
	public static String keyFilePath = null;
	// 发行时装载的主控密钥和PIN，由发行方设置
	public static String issueKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	/**
	 * Sent as hex after a fixed command prefix in IssuedReader, which loads it, and in
	 * readIssueFile, which presents it before the decrypt step, so both must use the same value.
	 */
	public static String issuePin = "080906050303";
	/**
	 * Shared across calls: only readIssueFile clears it, so messages from other methods pile up
	 * until then.
	 */
	public static StringBuffer readSB = new StringBuffer();

	/**
	 * Each message goes to readSB followed by CRLF and also to the log.
	 */
	public static void appendSB( String str )
	{
		readSB.append(str + "\r\n");		
		MyUtil.writeLog( str );
	}
	/**
	 * Writes the DER encoding to bleFilePath + cerName and returns false on any I/O or encoding
	 * error; the Gen* callers ignore that result.
	 */
	private static boolean writeCer( String cerName, X509Certificate x509Cert )
	{
		try 
		{
			FileOutputStream fos = new FileOutputStream( bleFilePath + cerName);
			fos.write( x509Cert.getEncoded() );
			fos.flush();
			fos.close();
			return true;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (CertificateEncodingException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when the file cannot be read or parsed. A null checkKey makes loadCertificate
	 * return the parsed certificate without a signature check.
	 */
	private static X509Certificate readCer( String cerName, RSAPublicKey checkKey )
	{
		byte[] cer = ConfigFile.readBinFile( bleFilePath + cerName );
		if( cer == null ) return null;
		return loadCertificate( cer, checkKey );
	}

	/**
	 * Loaded with no check key because getAllCert reads the root certificate before readKeys(true)
	 * has set rootPubKey.
	 */
	private static X509Certificate getRootCer()
	{
		return readCer("root.cer", null );
	}
	/**
	 * Verified against rootPubKey, so readKeys(true) must run first; with rootPubKey still null
	 * the check is skipped.
	 */
	private static X509Certificate getChannelCer()
	{
		return readCer("channel.cer", rootPubKey );
	}
	/**
	 * Device certificates are stored per serial number, for example serial 0011223344556677 in
	 * file 0011223344556677.cer under bleFilePath.
	 */
	private static X509Certificate getDeviceCer( String sn )
	{
		String filename = sn + ".cer";
		return readCer( filename, rootPubKey );
	}
	/**
	 * The cast assumes the certificate carries an RSA key; any other key type throws
	 * ClassCastException here.
	 */
	private static RSAPublicKey getCertPubKey( X509Certificate x509Cert )
	{
		return (RSAPublicKey) x509Cert.getPublicKey();	
	}

	/**
	 * Java-serialises the chosen key pair into two .dat files under keyFilePath. keyFilePath must
	 * be set first, because concatenating a null prefix yields a path starting with "null".
	 * Returns false if either write fails.
	 */
	public static boolean saveKeys( boolean bRootKey )
	{
		String pubfile = null;
		String prifile = null;
		
		if( bRootKey ){
			pubfile = keyFilePath + "rootPubKey.dat";
			prifile = keyFilePath + "rootPriKey.dat";
		}
		else{
			pubfile = keyFilePath + "channelPubKey.dat";
			prifile = keyFilePath + "channelPriKey.dat";
		}
		
		// 保存公钥
		try {
			// The public key is written first; the private key file is only written if this step
			// succeeds.
			ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream(  pubfile ) );
			if( bRootKey )
				oos.writeObject( rootPubKey );
			else
				oos.writeObject( channelPubKey );
			oos.close();

			// 保存私钥
			oos = new ObjectOutputStream( new FileOutputStream(  prifile ) );
			if( bRootKey )
				oos.writeObject( rootPriKey );
			else
				oos.writeObject( channelPriKey );

			oos.flush();
			oos.close();
			return true;
		} 
		catch (IOException e) 
		{
			System.err.println( "保存密钥失败!" );
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Inverse of saveKeys: deserialises the pair back into the static fields. Returns false on I/O
	 * errors and on class or cast errors, which the second catch handles.
	 */
	public static boolean readKeys( boolean bRootKey )
	{	
		String pubfile = null;
		String prifile = null;

		if( bRootKey ){
			pubfile = keyFilePath + "rootPubKey.dat";
			prifile = keyFilePath + "rootPriKey.dat";
		}
		else{
			pubfile = keyFilePath + "channelPubKey.dat";
			prifile = keyFilePath + "channelPriKey.dat";
		}

		// 读取密钥文件
		try 
		{
			ObjectInputStream ois = new ObjectInputStream( new FileInputStream( pubfile ) );
			if( bRootKey )
				rootPubKey = (RSAPublicKey) ois.readObject();
			else
				channelPubKey = (RSAPublicKey) ois.readObject();
			// The private key is read only after the public key has loaded, so a failure here can
			// leave the public key field updated but not the private one.
			ois = new ObjectInputStream( new FileInputStream( prifile ) );
			if( bRootKey )
				rootPriKey = (RSAPrivateKey) ois.readObject();
			else
				channelPriKey = (RSAPrivateKey) ois.readObject();
			ois.close();
			return true;
		} 
		catch (IOException e) 
		{
			System.err.println( "读取密钥失败！" );
			e.printStackTrace();
		}catch (Exception e) 
		{
			e.printStackTrace();
		} 
		return false;
		
	}
	/**
	 * Fills keyInfo with at most seven lines of bleFilePath + sn + ".txt", so the array needs at
	 * least seven slots. From each line it drops every character before the first digit or
	 * lowercase a–f letter. For example "N=9f01" becomes "9f01", and a line with no such character
	 * becomes "".
	 */
	private static boolean getDeviceKey( String sn, String[] keyInfo )
	{
		String filename = bleFilePath + sn + ".txt";
		FileReader fr;
		try {
			fr = new FileReader( filename );
			if( fr == null ) return false;
			BufferedReader br = new BufferedReader( fr );
			if( br == null ) {
				try{
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
			String line;
			int index = 0;
			try {
				while ((line = br.readLine()) != null) {
					char ch;
					int i;
					for( i=0; i<line.length(); i++ ) {
						ch = line.charAt( i );
						if( (ch>='0' && ch <= '9') || (ch>='a' && ch<='f') )
							break;
					}
					keyInfo[index++] = line.substring(i);
					if( index >= 7 ) break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try { 
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return true;
	}

	/**
	 * Asks the module for its public key and signs a device certificate for it with the root
	 * private key, saving it as sn + ".cer". Returns null if the root key is missing or the
	 * command fails.
	 */
	public static X509Certificate GenDeviceCert( String sn )
	{
		if( rootPriKey == null ) return null;
		
		String[] commands = new String[1];
		commands[0] = "80CE121100";
		
		// One command is sent and its response replaces commands[0]. After the status check, hex
		// characters 4 to 259 of the response (256 characters, a 128-byte modulus) go to
		// getPubKey, which accepts exactly that length.
		int status = BleApi.samCommand( 1, commands );
		if( status != 0 ) return null;
		status = BleApi.judgeResp( 1, commands );
		if( status != 36864 ) return null;
		
		// 获取到终端公钥
		devPubKey = getPubKey( commands[0].substring( 4, 260 ) );
		// devPubKey is also stored in the static field, so later code in the same session sees the
		// newly issued key.
		BaseCert cert = new BaseCert();
		X509Certificate x509Cert = cert.generateCert( sn, devPubKey, rootPriKey );
		String certName = sn + ".cer";
		writeCer( certName, x509Cert );
		return x509Cert;
	}
		
	/**
	 * Makes a new channel key pair on every call, overwrites the channel .dat files and
	 * channel.cer, and signs the certificate with the current root private key.
	 */
	public static X509Certificate GenChannelCert( )
	{
		if( rootPriKey == null ) return null;	

		// 生成渠道密钥对
		HashMap<String, Object> map = null;		 
		try 
		{
			// If key generation throws, map stays null and the next line throws
			// NullPointerException.
			map = RSAUtils.getKeys();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		channelPubKey = (RSAPublicKey) map.get("public");
		channelPriKey = (RSAPrivateKey) map.get("private");
		
		// 保存渠道密钥
		saveKeys( false );
		
		// 生成渠道证书
		BaseCert cert = new BaseCert();
		X509Certificate x509Cert = cert.generateCert( "ZhongX", channelPubKey, rootPriKey );
		String certName = "channel.cer";
		writeCer( certName, x509Cert );
		return x509Cert;
	}

	/**
	 * Self-signed: the same new pair gives both the subject key and the signing key. A new root
	 * pair cannot verify certificates signed by an earlier root key, so IssuedReader builds the
	 * channel and device certificates only after this step.
	 */
	public static X509Certificate GenRootCert( )
	{		
		HashMap<String, Object> map = null;
		 
		try 
		{
			map = RSAUtils.getKeys();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		rootPubKey = (RSAPublicKey) map.get("public");
		rootPriKey = (RSAPrivateKey) map.get("private");
		
		// The root keys are saved before the certificate, so the .dat files can be newer than
		// root.cer if writeCer fails.
		saveKeys( true );
		
		BaseCert cert = new BaseCert();

		X509Certificate x509Cert = cert.generateCert( "ZhongX", rootPubKey, rootPriKey );
		String certName = "root.cer";
		writeCer( certName, x509Cert );
		return x509Cert;
	}
	
	/**
	 * The order matters: root certificate (not verified), root keys, channel certificate verified
	 * with rootPubKey, channel keys, serial from the device, then the device certificate verified
	 * with rootPubKey and its public key. The first failure returns false, and fields set before
	 * it keep their new values.
	 */
	public static boolean getAllCert()
	{
		rootCert = getRootCer();
		if( rootCert == null ) return false;
		
		if( !readKeys( true ) ) return false;
		
		channelCert = getChannelCer();
		if( channelCert == null ) return false;
		if( !readKeys( false ) ) return false;
		
		String sn = BleApi.readSn();
		if( sn == null ) return false;

		devCert = getDeviceCer( sn );
		if( devCert == null ) return false;

		devPubKey = getCertPubKey( devCert );
		if( devPubKey == null ) return false;

		return true;
	}
	/**
	 * Variant that sends the channel certificate with auth_C1, receives the device certificate
	 * over the link and verifies it with rootPubKey instead of using the stored file.
	 */
	public static boolean Gd_authenObu_old()
	{
		if( !getAllCert() ) return false;
		
		boolean bRight;
		
		bRight = AuthApi.auth_C0();
		if( !bRight ) return false;
		
		// 生成8字节随机数
		byte[] Rnd1 = MyUtil.hexToBin( AuthApi.getRnd1() );
		// Rnd2 is 32 bytes, but only its first 8 come from the random long; the other 24 stay
		// zero.
		SecureRandom random = new SecureRandom();
		long rand = random.nextLong();
		byte[] Rnd2 = new byte[32];
		System.arraycopy( MyUtil.longToBytes( rand ), 0, Rnd2, 0, 8 );
		// 读取证书
		byte[] certData = null;		
		try {
			certData = channelCert.getEncoded();
		} catch (CertificateEncodingException e2) {
			e2.printStackTrace();
		}
		
		// The channel certificate travels as hex of its DER bytes, and Rnd2 as 64 hex characters.
		bRight = AuthApi.auth_C1( (byte)1, MyUtil.binToHex(certData, 0, certData.length ), MyUtil.binToHex( Rnd2, 0, 32 ) );
		if( !bRight ) return false;

		// 获取设备证书
		certData = MyUtil.hexToBin( AuthApi.getDevCert() );
		// The certificate from the device replaces the one getAllCert loaded, so H3 below is
		// computed over this one.
		devCert = loadCertificate( certData, rootPubKey);
		if( devCert == null ) return false;
		devPubKey = getCertPubKey( devCert );
		if( devPubKey == null ) return false;

		// 服务端读取签名和口令
		byte[] S1 = MyUtil.hexToBin( AuthApi.getS1() );
		byte[] E1 = MyUtil.hexToBin( AuthApi.getE1() );
		// Rnd3 = Rnd1 (32 bytes) followed by Rnd2 (32 bytes); a Rnd1 shorter than 32 bytes makes
		// the copy throw.
		byte[] Rnd3 = new byte[64];
		System.arraycopy( Rnd1, 0, Rnd3, 0, 32 );
		System.arraycopy( Rnd2, 0, Rnd3, 32, 32 );
		
		MyUtil.writeLog( "authenObu: Rnd3 = " + MyUtil.binToHex(Rnd3, 0, 64 ) );

		// The device must have signed Rnd3 with the private key matching devPubKey; otherwise the
		// exchange stops before any key is used.
		bRight = RSASignature.doCheck(devPubKey, Rnd3, S1);
		if( !bRight ) {
			MyUtil.writeLog( "authenObu: 终端公钥验证S1失败！" );
			return false;
		}

		// 解密口令
		byte[] M1 = RSAUtils.decryptData( channelPriKey, E1 );
		// The decrypted block holds filler bytes ending in the first zero byte, and the 16-byte
		// session key starts right after it. For example [02, 5A, 7C, 00, k0…k15] gives i = 3 and
		// M1_start = 4. With no zero byte, M1_start = length + 1 and the key copy below throws.
		int i=0;
		while( i<M1.length && M1[i]!=0 ) i++;
		int M1_start = i+1;
		
		MyUtil.writeLog( "authenObu: M1 = " + MyUtil.binToHex( M1, M1_start, M1.length-M1_start )  );
		
		// 获得H2,H3
		byte[] H2 = null;
		try {
			// H2 and H3 are 20-byte SHA-1 digests of the to-be-signed parts of the channel and
			// device certificates, which binds both certificates into T1.
			H2 = new SHA1().getDigestOfBytes( channelCert.getTBSCertificate() );
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}
		
		MyUtil.writeLog( "authenObu: H2 = " + MyUtil.binToHex( H2, 0, 20 )  );

		byte[] H3 = null;
		try {
			H3 = new SHA1().getDigestOfBytes( devCert.getTBSCertificate() );
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}
		
		MyUtil.writeLog( "authenObu: H3 = " + MyUtil.binToHex( H3, 0, 20 )  );

		// T1 layout: bytes 0–63 Rnd3, 64–83 H2, 84–103 H3, 104–231 S1, 232–359 E1, 360 in total.
		// S1 and E1 must each be at least 128 bytes.
		byte[] T1 = new byte[360];
		System.arraycopy( Rnd3, 0, T1, 0, 64 );
		System.arraycopy( H2, 0, T1, 64, 20 );
		System.arraycopy( H3, 0, T1, 84, 20 );
		System.arraycopy( S1, 0, T1, 104, 128 );
		System.arraycopy( E1, 0, T1, 232, 128 );

		MyUtil.writeLog( "authenObu: T1 = " + MyUtil.binToHex( T1, 0, 360 )  );

		byte[] H4 = new SHA1().getDigestOfBytes( T1 );
		MyUtil.writeLog( "authenObu: H4 = " + MyUtil.binToHex( H4, 0, 20 )  );

		// D1 = H4 (20 bytes) followed by the 6-byte label "SERVER", 26 bytes, which is the HMAC
		// input for F1.
		byte[] D1 = new byte[26];
		String label = "SERVER";
		System.arraycopy( H4, 0, D1, 0, 20 );
		System.arraycopy( label.getBytes(), 0, D1, 20, 6 );
		
		MyUtil.writeLog( "authenObu: D1 = " + MyUtil.binToHex( D1, 0, 26 )  );

		// 生成F1
		byte[] key = new byte[16];
		// The 16 key bytes taken after the separator key every HMAC below (F1, Check_F2 and F3).
		System.arraycopy( M1, M1_start, key, 0, 16 );
		byte[] F1 = null;
		try {
			F1 = HMAC.encodeHmacSHA( D1, key );
			MyUtil.writeLog( "authenObu: F1 = " + MyUtil.binToHex( F1, 0, F1.length )  );
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Only the first 20 bytes of F1 are sent, as 40 hex characters.
		bRight = AuthApi.auth_C2( MyUtil.binToHex( F1, 0, 20 ) );
		if( !bRight ) return false;
	
		// 获得终端HMAC
		label = "CLIENT";
		// D1 is reused: the same H4 prefix with "CLIENT" overwriting the 6 label bytes, so the
		// expected F2 differs from F1 only by label.
		System.arraycopy( H4, 0, D1, 0, 20 );
		System.arraycopy( label.getBytes(), 0, D1, 20, 6 );
		
		byte[] Check_F2 = null;
		try {
			Check_F2 = HMAC.encodeHmacSHA( D1, key );
			MyUtil.writeLog( "authenObu: Check_F2 = " + MyUtil.binToHex( Check_F2, 0, Check_F2.length )  );
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// MessageDigest.isEqual compares the computed and received HMACs byte by byte over their
		// full length, without stopping at the first difference.
		if( !MessageDigest.isEqual( Check_F2, MyUtil.hexToBin( AuthApi.getF2() ) ) ) {
			MyUtil.writeLog( "authenObu: 终端HMAC验证F2失败！" );
			return false;
		}
		
		// 获得终端根密钥
		byte[] D2 = new byte[67];
		// D2 = "KEY" (3 bytes), Rnd1 (32) and Rnd2 (32), 67 bytes, used as the HMAC input for F3.
		label = "KEY";
		System.arraycopy( label.getBytes(), 0, D2, 0, 3 );
		System.arraycopy( Rnd1, 0, D2, 3, 32 );
		System.arraycopy( Rnd2, 0, D2, 35, 32 );

		byte[] F3 = null;
		try {
			F3 = HMAC.encodeHmacSHA( D2, key );
			MyUtil.writeLog( "authenObu: F3 = " + MyUtil.binToHex( F3, 0, F3.length )  );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
		
	/**
	 * Same derivation as Gd_authenObu_old, but no certificates are exchanged. auth_C3 carries only
	 * Rnd2, and devCert and devPubKey come from the files getAllCert loaded, so that file must
	 * match the device's current key.
	 */
	public static boolean Gd_authenObu()
	{	
		if( !getAllCert() ) return false;
		
		boolean bRight;
		
		bRight = AuthApi.auth_C0();		
		if( !bRight ) return false;
	
		// 生成8字节随机数
		byte[] Rnd1 = MyUtil.hexToBin( AuthApi.getRnd1() );
		SecureRandom random = new SecureRandom();
		long rand = random.nextLong();
		byte[] Rnd2 = new byte[32];
		// As in the other variant, only the first 8 of the 32 Rnd2 bytes are random.
		System.arraycopy( MyUtil.longToBytes( rand ), 0, Rnd2, 0, 8 );

		bRight = AuthApi.auth_C3( (byte)1, MyUtil.binToHex( Rnd2, 0, 32 ) );
		if( !bRight ) return false;

		byte[] S1 = MyUtil.hexToBin( AuthApi.getS1() );
		byte[] E1 = MyUtil.hexToBin( AuthApi.getE1() );
		AuthApi.getSN();
		
		byte[] Rnd3 = new byte[64];
		System.arraycopy( Rnd1, 0, Rnd3, 0, 32 );
		System.arraycopy( Rnd2, 0, Rnd3, 32, 32 );
		
		MyUtil.writeLog( "authenObu: Rnd3 = " + MyUtil.binToHex(Rnd3, 0, 64 ) );

		// Rnd3 here is also Rnd1 followed by Rnd2, so the device signs the same 64-byte layout as
		// in the older flow.
		bRight = RSASignature.doCheck(devPubKey, Rnd3, S1);
		if( !bRight ) {
			MyUtil.writeLog( "authenObu: 终端公钥验证S1失败！" );
			return false;
		}

		// 解密口令
		byte[] M1 = RSAUtils.decryptData( channelPriKey, E1 );
		int i=0;
		while( i<M1.length && M1[i]!=0 ) i++;
		int M1_start = i+1;
		
		MyUtil.writeLog( "authenObu: M1 = " + MyUtil.binToHex( M1, M1_start, M1.length-M1_start )  );
		
		// 获得H2,H3
		byte[] H2 = null;
		try {
			H2 = new SHA1().getDigestOfBytes( channelCert.getTBSCertificate() );
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}
				
		MyUtil.writeLog( "authenObu: H2 = " + MyUtil.binToHex( H2, 0, 20 )  );

		byte[] H3 = null;
		try {
			H3 = new SHA1().getDigestOfBytes( devCert.getTBSCertificate() );
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}
		
		MyUtil.writeLog( "authenObu: H3 = " + MyUtil.binToHex( H3, 0, 20 )  );

		byte[] T1 = new byte[360];
		System.arraycopy( Rnd3, 0, T1, 0, 64 );
		System.arraycopy( H2, 0, T1, 64, 20 );
		System.arraycopy( H3, 0, T1, 84, 20 );
		System.arraycopy( S1, 0, T1, 104, 128 );
		System.arraycopy( E1, 0, T1, 232, 128 );

		MyUtil.writeLog( "authenObu: T1 = " + MyUtil.binToHex( T1, 0, 360 )  );

		// H4 is the SHA-1 of the 360-byte T1 and is the shared prefix of both HMAC inputs below.
		byte[] H4 = new SHA1().getDigestOfBytes( T1 );
		MyUtil.writeLog( "authenObu: H4 = " + MyUtil.binToHex( H4, 0, 20 )  );

		byte[] D1 = new byte[26];
		String label = "SERVER";
		System.arraycopy( H4, 0, D1, 0, 20 );
		System.arraycopy( label.getBytes(), 0, D1, 20, 6 );
		
		MyUtil.writeLog( "authenObu: D1 = " + MyUtil.binToHex( D1, 0, 26 )  );

		// 生成F1
		byte[] key = new byte[16];
		System.arraycopy( M1, M1_start, key, 0, 16 );
		byte[] F1 = null;
		try {
			F1 = HMAC.encodeHmacSHA( D1, key );
			MyUtil.writeLog( "authenObu: F1 = " + MyUtil.binToHex( F1, 0, F1.length )  );
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		bRight = AuthApi.auth_C2( MyUtil.binToHex( F1, 0, 20 ) );
		if( !bRight ) return false;
	
		// 获得终端HMAC
		label = "CLIENT";
		System.arraycopy( H4, 0, D1, 0, 20 );
		System.arraycopy( label.getBytes(), 0, D1, 20, 6 );
		
		byte[] Check_F2 = null;
		try {
			Check_F2 = HMAC.encodeHmacSHA( D1, key );
			MyUtil.writeLog( "authenObu: Check_F2 = " + MyUtil.binToHex( Check_F2, 0, Check_F2.length )  );
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Authentication succeeds only when the device's F2 equals the HMAC over H4 and "CLIENT"
		// with the decrypted key.
		if( !MessageDigest.isEqual( Check_F2, MyUtil.hexToBin( AuthApi.getF2() ) ) ) {
			MyUtil.writeLog( "authenObu: 终端HMAC验证F2失败！" );
			return false;
		}
		
		// 获得终端根密钥
		byte[] D2 = new byte[67];
		label = "KEY";
		System.arraycopy( label.getBytes(), 0, D2, 0, 3 );
		System.arraycopy( Rnd1, 0, D2, 3, 32 );
		System.arraycopy( Rnd2, 0, D2, 35, 32 );

		byte[] F3 = null;
		try {
			F3 = HMAC.encodeHmacSHA( D2, key );
			MyUtil.writeLog( "authenObu: F3 = " + MyUtil.binToHex( F3, 0, F3.length )  );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * A separate exchange: the device signs its 8-byte serial followed by the 16-byte Rnd1. This
	 * side then creates a work key, a MAC key and Rnd2, encrypts them for the device and signs the
	 * ciphertext. The result of auth_C7 is the return value.
	 */
	public static boolean Cq_authenObu()
	{	
		if( !getAllCert() ) return false;
		
		boolean bRight;
		
		bRight = AuthApi.auth_C6();		
		if( !bRight ) return false;
	
		byte[] S1 = MyUtil.hexToBin( AuthApi.getS1() );
		byte[] Rnd1 = MyUtil.hexToBin( AuthApi.getRnd1() );
		String sCur_sn = AuthApi.getSN();

		byte[] Rnd3 = new byte[24];
		// The serial must be hex that decodes to at least 8 bytes (16 hex characters), or the copy
		// throws.
		System.arraycopy( MyUtil.hexToBin( sCur_sn ), 0, Rnd3, 0, 8 );
		System.arraycopy( Rnd1, 0, Rnd3, 8, 16 );
		
		bRight = RSASignature.doCheck(devPubKey, Rnd3, S1);
		if( !bRight ) {
			MyUtil.writeLog( "authenObu: 终端公钥验证S1失败！" );
			return false;
		}

		// 生成随机数和工作密钥、MAC密钥
		SecureRandom random = new SecureRandom();
		byte[] sessionKeys = new byte[32];
		random.nextBytes( sessionKeys );
		// The 32 random bytes split into two 16-byte keys: bytes 0–15 become workKey and bytes
		// 16–31 become macKey.
		String workKey = MyUtil.binToHex( sessionKeys, 0, 16 );
		String macKey = MyUtil.binToHex( sessionKeys, 16, 16 );
		long rand = random.nextLong();
		byte[] Rnd2 = new byte[16];
		System.arraycopy( MyUtil.longToBytes( rand ), 0, Rnd2, 0, 8 );
		
		// Layout: work key at 0–15, MAC key at 16–31, Rnd2 at 32–47, where only 32–39 are random
		// and 40–47 stay zero.
		Rnd3 = new byte[48];
		System.arraycopy( MyUtil.hexToBin( workKey ), 0, Rnd3, 0, 16 );
		System.arraycopy( MyUtil.hexToBin( macKey ), 0, Rnd3, 16, 16 );
		System.arraycopy( Rnd2, 0, Rnd3, 32, 16 );
		
		byte[] E1 = RSAUtils.encryptData( devPubKey, Rnd3 );	
		// S2 is a signature over the encrypted block E1, not over the plaintext keys.
		byte[] S2 = RSASignature.sign(rootPriKey, E1);
		
		bRight = AuthApi.auth_C7( E1, S2 );
		
		return bRight;
	}
		
	/**
	 * Parses DER bytes with the standard X.509 CertificateFactory, logs validity dates, subject,
	 * issuer and algorithm, and checks the signature over the TBS bytes when caRsaKey is given. A
	 * parse error or a failed check returns null and adds a message to readSB.
	 */
	public static X509Certificate loadCertificate( byte[] content, RSAPublicKey caRsaKey )
	{
		X509Certificate x509Cert = null;

		try
		{
			InputStream cerIn = new ByteArrayInputStream( content );
			CertificateFactory fac =CertificateFactory.getInstance("X.509");
			x509Cert = (X509Certificate) fac.generateCertificate(cerIn);
			cerIn.close();

			// 验证证书
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd"); 
			MyUtil.writeLog("beforeDate:" + dateformat.format(x509Cert.getNotBefore()));  
			MyUtil.writeLog("afterDate:" + dateformat.format(x509Cert.getNotAfter())); 

			MyUtil.writeLog( "subject:" + x509Cert.getSubjectDN().getName() );   
			MyUtil.writeLog( "Issue:" + x509Cert.getIssuerDN().getName() );
			MyUtil.writeLog( "sigalg:" + x509Cert.getSigAlgName() );		

			byte[] sign = x509Cert.getSignature();
			byte[] tbs = x509Cert.getTBSCertificate();

			// A null key means the caller wants the certificate parsed but not verified, as for
			// the self-signed root.
			if( caRsaKey == null )
				return x509Cert;

			boolean bRight;
			bRight = RSASignature.doCheck(caRsaKey, tbs, sign);
			if( bRight )
				return x509Cert;
			appendSB( "平台公钥验证证书失败！" ); 
			return null;

		} catch( Exception e ) {
			System.out.println( "解析证书出错！" ) ;
			appendSB( "解析证书出错！" ); 
		} 
		return null;
	}
	/**
	 * Builds a public key from a 256-hex-character (128-byte) modulus and returns null for any
	 * other length. The "00" prefix makes a 129-byte array whose first byte is zero. The exponent
	 * bytes 01 00 01 give 65537, the value readPubKey requires.
	 */
	private static RSAPublicKey getPubKey( String key_N )
	{
		if( key_N == null || key_N.length() != 256 ) return null;
		
		String sModules = "00" + key_N;
		byte[] modules = MyUtil.hexToBin( sModules );
		byte[] exponent = new byte[3];
		exponent[0] = 1;
		exponent[1] = 0;
		exponent[2] = 1;
		
		RSAPublicKey publicKey = RSAUtils.genRSAPublicKey( modules, exponent );
		return publicKey;
	}

	/**
	 * Selects the module file by the bytes at offsets 2 and 3 of bigIntToBytes(fileId), then
	 * writes a 2-byte length header plus the DER, as hex, in chunks. Returns false on a null
	 * certificate or on any command failure.
	 */
	public static boolean writeCer( int fileId, X509Certificate x509Cert )
	{
		String[] commands = new String[2];
		
		byte[] bin1 = MyUtil.bigIntToBytes( fileId );  //fileid
		MyUtil.writeLog( "writeCer fileid = " + fileId  );

		if( x509Cert == null ) return false;
		commands[0] = "00A4000002" + MyUtil.binToHex( bin1, 2, 2 );
		int status = BleApi.samCommand( 1, commands );
		if( status != 0 ) return false;
		status = BleApi.judgeResp( 1, commands );
		if( status != 36864 ) return false;

		// 读取证书
		byte[] certData = null;
		
		try {
			certData = x509Cert.getEncoded();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		
		// The header holds certData.length in the bytes at offsets 2 and 3 of bigIntToBytes;
		// readCer(int) reads it back as the body length.
		byte[] bin0 = MyUtil.bigIntToBytes( certData.length );
		String sCertData = MyUtil.binToHex( bin0, 2, 2 ) + MyUtil.binToHex( certData, 0, certData.length );

		int index = 0;
		int temp = sCertData.length();
		int len = 0;
		
		// Chunks are at most 494 hex characters (247 bytes). A 600-byte DER gives 1204 characters:
		// chunks of 494, 494 and 216 at byte offsets 0, 247 and 494, with length bytes 247, 247
		// and 108.
		while( temp > 0 )
		{
			if( temp < 494 )
				len = temp;
			else
				len = 494;
			System.out.println( "len = " + len );
			System.out.println( "index = " + index );
			System.out.println( "temp = " + temp );

			// The index counts hex characters, so shifting right by one turns it into the byte
			// offset in the file.
			bin1 = MyUtil.bigIntToBytes( index>>1 );
			byte[] bin2 = MyUtil.intToBytes( len>>1 );
			commands[0] = "00D6" + MyUtil.binToHex( bin1, 2, 2 ) + MyUtil.binToHex( bin2, 0, 1 ) + sCertData.substring( index, index+len );
			status = BleApi.samCommand( 1, commands );
			if( status != 0 ) return false;
			status = BleApi.judgeResp( 1, commands );
			if( status != 36864 ) return false;

			index += len;
			temp -= len;
		}
		return true;

	}
	/**
	 * Reads what writeCer(int, …) wrote: selects the file, reads the 2-byte length header, then
	 * reads the body from offset 2 in chunks of up to 120 bytes. Returns the body as hex without
	 * the header, or null on a failed command or a zero length.
	 */
	public static String readCer( int fileId ) 
	{
		String[] commands = new String[6];
		
		byte[] bin1 = MyUtil.bigIntToBytes( fileId );  //short fileid
		MyUtil.writeLog( "readCer fileid = " + fileId  );

		commands[0] = "00A4000002" + MyUtil.binToHex( bin1, 2, 2 );
		commands[1] = "00B0000002";
		int status = BleApi.samCommand( 2, commands );
		if( status != 0 ) return null;
		status = BleApi.judgeResp( 2, commands );
		if( status != 36864 ) return null;
		
		bin1 = MyUtil.hexToBin( commands[1] );
		// The big-endian 16-bit length is masked so a high first byte is not sign-extended: bytes
		// 01 2C give 300.
		int total = (bin1[0]<<8) & 0xFF00 | (bin1[1] & 0x00FF);
		int len;
		int index = 2;
		String cer = null;
		byte[] bin2 = null;
		boolean bBegin = true;
		MyUtil.writeLog( "cer total = " + total  );
		// For total 300 the reads start at offsets 2, 122 and 242 with lengths 120, 120 and 60.
		while( total > 0 )
		{
			if( total > 120 )
				len = 120;
			else
				len = total;
			bin1 = MyUtil.bigIntToBytes( index );
			bin2 = MyUtil.intToBytes( len );
			commands[0] = "00B0" + MyUtil.binToHex( bin1, 2, 2 ) + MyUtil.binToHex( bin2, 0, 1 );
			status = BleApi.samCommand( 1, commands );
			if( status != 0 ) return null;
			status = BleApi.judgeResp( 1, commands );
			if( status != 36864 ) return null;
			// The last 4 hex characters of each response are the status word and are dropped from
			// the certificate data.
			if( bBegin )
				cer = commands[0].substring(0, commands[0].length()-4 );
			else
				cer += commands[0].substring(0, commands[0].length()-4 );
			index += len;
			total -= len;
			bBegin = false;
		} 
		if( cer != null )
			MyUtil.writeLog( "get cer len = " + cer.length() );
		return cer;
	}
	
	/**
	 * Reads two records of a key file. The first holds the modulus; the second ends in the
	 * exponent, which starts at hex character 250 and must be "010001". Returns the modulus hex,
	 * or null on failure.
	 */
	public static String readPubKey( byte fileId )
	{
		String[] commands = new String[6];
		byte[] p2 = new byte[2];
		// For fileId 0x13: 0x13 << 3 = 0x98, OR 0x04 = 0x9C. This matches the 9C in IssuedReader's
		// writes, just as 0x14 gives A4.
		p2[0] = (byte) (fileId<<3 | 0x04);
		p2[1] = (byte) 0x80;
		commands[0] = "00B201" + MyUtil.binToHex( p2, 0, 2 );
		int status = BleApi.samCommand( 1, commands );
		if( status != 0 ) return null;
		status = BleApi.judgeResp( 1, commands );
		if( status != 36864 ) return null;
		String pubKey_N = commands[0].substring( 0,  commands[0].length()-4 );
		
		commands[0] = "00B202" + MyUtil.binToHex( p2, 0, 2 );
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ) return null;
		status = BleApi.judgeResp( 1, commands );
		if( status != 36864 ) return null;
		// IssuedReader fills the second record with 125 filler bytes (250 hex characters) before
		// the exponent, so character 250 is where the exponent begins.
		String pubKey_E = commands[0].substring( 250,  commands[0].length()-4 );		
		if( !pubKey_E.equals( "010001" ) ) return null;
	
		return pubKey_N;
	}
	
	/**
	 * Maps channel 1, 2 or any other id to certificate and key files 0x1C/0x14, 0x1D/0x15 or
	 * 0x1E/0x16. Returns 0 when the certificate verifies and contains the stored modulus, 36864
	 * when the certificate file is empty, and -1 on any other failure.
	 */
	private static int checkChannelCer( RSAPublicKey caRsaKey, int channelId )
	{
		byte cerFileId;
		byte pubKeyFileId;
		
		if( channelId == 1 ){
			cerFileId = 0x1C;
			pubKeyFileId = 0x14; 
		}
		else if( channelId == 2 ){
			cerFileId = 0x1D;
			pubKeyFileId = 0x15;
		}
		else {
			cerFileId = 0x1E;
			pubKeyFileId = 0x16;
		}

		String cer1 = readCer( cerFileId );
		if( cer1 == null ) {
			// readCer returns null either on a failed command or on a zero length. If the last
			// status is still 36864 the null came from an empty file, which counts as an absent
			// certificate rather than an error.
			if( BleApi.getSwStatus() != 36864 )
				return -1;
			appendSB( "渠道证书" + channelId + "不存在" );		
			return 36864;
		}
		byte[] content = MyUtil.hexToBin( cer1 );
		X509Certificate x509Cert = loadCertificate( content, caRsaKey );
		if( x509Cert == null ) {
			appendSB( "渠道证书" + channelId + "错误！" );		
			return -1;
		}
		
		String pubKey1 = readPubKey( pubKeyFileId );
		if( pubKey1 == null ) {
			if( BleApi.getSwStatus() == 27267 ) 
				appendSB( "渠道证书" + channelId + "不存在" );		
			return -1;
		}

		// The match is a plain substring search: the modulus hex must appear inside the
		// certificate's hex with the same letter case.
		if( cer1.indexOf( pubKey1 ) < 0 ) {
			appendSB( "渠道证书" + channelId + "与渠道公钥比对失败" );	
			return -1;
		}
		else
			return 0;
	}
	/**
	 * Returns the 16 characters right after the first "CN=" in the subject name, or null if there
	 * is none. Fewer than 16 characters after it make substring throw.
	 */
	private static String getCerSn( X509Certificate x509Cert )
	{
		String subject = x509Cert.getSubjectDN().getName();
		String sn_head = "CN=";
		int index = subject.indexOf( sn_head );
		if( index < 0 ) return null;
		index += sn_head.length();
		String sDeviceId = subject.substring( index, index + 16 );
		appendSB( "终端证书SN：" + sDeviceId );	
		return sDeviceId;
	}
	
	/**
	 * Clears readSB, selects the module files and checks the chain in order: CA key against CA
	 * certificate, three channel certificates, device certificate and key, serial against the
	 * certificate CN, then an encrypt/decrypt round trip. Returns 0 on success, a non-zero BleApi
	 * status, or -1.
	 */
	public static int readIssueFile()
	{
		String[] commands = new String[6];
		String response = null;
		
		readSB.delete( 0, readSB.length() );
		
		commands[0] = "00A40000023F00";
		commands[1] = "00B0950018";
		int status = BleApi.samCommand( 2, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 2, commands );
		if( status != 36864 ) return status;
		
		MyUtil.writeLog( "进入3F00目录成功！读取15文件成功！" );
		
		commands[0] = "00A4000002DF0A";
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 1, commands );
		if( status != 36864 ) return status;
		MyUtil.writeLog( "进入DF0A目录成功！" );

		// The CA modulus comes from key file 0x13, where IssuedReader stores the root public key.
		String ca_pubKey = readPubKey( (byte) 0x13 );
		if( ca_pubKey == null ) {
			if( BleApi.getSwStatus() == 27267 ) 
				appendSB( "CA公钥不存在" );
			return -1;
		}
		
		String ca_cer = readCer( 0x1A );
		if( ca_cer == null ) {
			if( BleApi.getSwStatus() == 36864 ) 
				appendSB( "CA证书不存在" );
			return -1;
		}

		if( ca_cer.indexOf( ca_pubKey ) < 0 ) {
			appendSB( "CA证书和CA公钥比对失败" );
			return -1;
		}
		else {
			appendSB( "CA证书和CA公钥比对成功！" );
		}	
		
		// Channel and device certificates are verified with the key read from the module, not with
		// rootPubKey from the local files.
		RSAPublicKey caRsaKey = getPubKey( ca_pubKey );
		status = checkChannelCer( caRsaKey, 1 );
		// 36864 from checkChannelCer means an empty certificate file and is allowed; only other
		// non-zero values stop the check.
		if( status != 0 && status != 36864 ) return status;
		if( status == 0 )
			appendSB( "渠道证书1验证成功！" );
		status = checkChannelCer( caRsaKey, 2 );
		if( status != 0 && status != 36864 ) return status;
		if( status == 0 )
			appendSB( "渠道证书2验证成功！" );
		status = checkChannelCer( caRsaKey, 3 );
		if( status != 0 && status != 36864 ) return status;
		if( status == 0 )
			appendSB( "渠道证书3验证成功！" );

		String dev_cer = readCer( 0x1B );
		if( dev_cer == null ) {
			if( BleApi.getSwStatus() == 36864 ) 
				appendSB( "终端证书不存在" );
			return -1;
		}
		byte[] content = MyUtil.hexToBin( dev_cer );
		X509Certificate x509Cert = loadCertificate( content, caRsaKey );
		if( x509Cert == null ) {
			appendSB( "设备证书错误！" );
			return -1;
		}
		
		String dev_pubKey = readPubKey( (byte) 0x12 );
		if( dev_pubKey == null ) {
			if( BleApi.getSwStatus() == 27267 ) 
				appendSB( "终端公钥不存在" );
			return -1;
		}
		
		if( dev_cer.indexOf( dev_pubKey ) < 0 ) {
			appendSB( "设备证书和设备公钥比对失败" );
			return -1;
		}
		else {
			appendSB( "设备证书验证成功！" );
		}	
		
		String sn = BleApi.readSn();
		if( sn == null ) {
			appendSB( "终端SN读取失败" );
			return -1;
		}
		MyUtil.writeLog( "设备SN：" + sn );	
		
		String cer_sn = getCerSn( x509Cert );
		// A null cer_sn makes equals return false, so a subject without "CN=" fails the serial
		// check.
		if( !sn.equals( cer_sn ) ) {
			appendSB( "设备SN校验失败" );	
			return -1;
		}
		appendSB( "设备SN校验正确！" );
		
		// A fixed 8-byte test value goes through the device's first operation; its response,
		// without the status word, is the input to the second.
		String data = "1122334455667788";
		commands[0] = "80C6001208" + data;
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 1, commands );
		if( status != 36864 ) return status;
		response = commands[0].substring( 0, commands[0].length()-4 );
		
		commands[0] = "0020000006" + issuePin;
		// Both commands go in one batch: the PIN first, then the reverse operation. The check
		// passes only if it returns the original 16 hex characters.
		commands[1] = "80C8001180" + response;
		status = BleApi.samCommand( 2, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 2, commands );
		if( status != 36864 ) return status;
		response = commands[1].substring( 0, commands[1].length()-4 );
		if( !data.equals( response ) ) {
			appendSB( "终端公私钥加解密失败！" );	
			return -1;
		}
		appendSB( "终端公私钥加解密成功！" );	
		
		return 0;
	}
	
	/**
	 * Issues a device from nothing: new root and channel keys and certificates, authentication
	 * with issueKey, erasing and rebuilding the module file structure, then a device certificate
	 * for the module's key. Finally the root and channel moduli and all three certificates go into
	 * module files. Returns 0, a BleApi status, or -1.
	 */
	public static int IssuedReader( String sn )
	{
		String[] commands = new String[6];
		String response = null;		
		
		rootCert = GenRootCert();
		if( rootCert == null ) return -1;

		channelCert = GenChannelCert();
		if( channelCert == null ) return -1;
		
		System.out.println("IssuedReader:进入3F00目录,取随机数" );

		String sKey = issueKey;
		commands[0] = "00A40000023F00";
		commands[1] = "0084000008";

		int status = BleApi.samCommand( 2, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 2, commands );
		if( status != 36864 ) return status;

		System.out.println("IssuedReader:外部认证" );

		response = commands[1];
		// The first 16 hex characters of the challenge response are the 8 challenge bytes, which
		// are encrypted with triple DES under issueKey for the external authentication command.
		String sRand = response.substring( 0, 16 );
		String sData = DES.TripleDes( (byte) 0, (byte) 0, sRand, sKey );		
		commands[0] = "0082000008" + sData;

		status = BleApi.samCommand( 1, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 1, commands );
		if( status != 36864 ) return status;

		System.out.println("IssuedReader:擦除MF,创建KEY文件,装载主控密钥" );
		
		// The erase-and-create batch is tried at most three times. After the loop, status holds
		// the last attempt's result, and anything but 36864 aborts.
		for( int i=0; i<3; i++ ) {
			
			commands[0] = "800E000000";
			commands[1] = "80E00000073F007001FAFFFF";
			commands[2] = "80D4010015F9F0FAAA88" + sKey ;
			commands[3] = "80E0001507280040F0FAFFFF";

			status = BleApi.samCommand( 4, commands );
			if( status != 0 ) continue;
			status = BleApi.judgeResp( 4, commands );
			if( status != 36864 ) continue;
			else break;
		}
		if( status != 36864 ) return status;
	
		System.out.println("IssuedReader:写发行基本数据文件" );
		
		BaseCertData baseData = new BaseCertData();
		commands[0] = "00D6950018" + baseData.build15File();
		System.out.println( commands[0] );

		status = BleApi.samCommand( 1, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 1, commands );
		if( status != 36864 ) return status;

		System.out.println("IssuedReader:创建DF0A,装载密钥" );

		commands[0] = "80E0DF0A16382000FAFA95FFFF314554432E5359532E4444463041";
		commands[1] = "00A4000002DF0A";
		commands[2] = "80E00000073F007001FAFFFF";
		commands[3] = "80D4010015F9F0FAAA88" + sKey ;
		commands[4] = "80D4010015F6F0FAAA88" + sKey ;
		commands[5] = "80D401000BFAF0EFAA88" + issuePin;
		status = BleApi.samCommand( 6, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 6, commands );
		if( status != 36864 ) return status;

		System.out.println("IssuedReader:创建文件" );
		
		commands[0] = "80E0001107290540F0FA7FFF";
		commands[1] = "80E0001207290280F0FAFFFF";
		commands[2] = "80E0001307290280F0FAFFFF";
		commands[3] = "80E0001407290280F0FAFFFF";
		commands[4] = "80E0001507290280F0FAFFFF";
		commands[5] = "80E0001607290280F0FAFFFF";
		status = BleApi.samCommand( 6, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 6, commands );
		if( status != 36864 ) return status;

		commands[0] = "80E0001A07280400F0FAFFFF";
		commands[1] = "80E0001B07280400F0FAFFFF";
		commands[2] = "80E0001C07280400F0FAFFFF";
		commands[3] = "80E0001D07280400F0FAFFFF";
		commands[4] = "80E0001E07280400F0FAFFFF";
		status = BleApi.samCommand( 5, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 5, commands );
		if( status != 36864 ) return status;

		// 为终端生成证书
		devCert = GenDeviceCert( sn );
		// GenDeviceCert reads the module's public key, so it only runs after the key files above
		// have been created.
		if( devCert == null ) return -1;

		System.out.println("IssuedReader:写平台公钥文件0x13" );

		// 125 filler bytes become 250 hex characters, and with the 3-byte exponent the record
		// holds 128 bytes, matching where readPubKey looks for "010001".
		byte[] temp_bin = new byte[125];
		MyUtil.memset( temp_bin, 125);		
		// For a 1024-bit modulus with its top bit set, BigInteger.toByteArray returns 129 bytes
		// with a leading zero sign byte. Copying from offset 1 takes the 128 modulus bytes.
		byte[] keyData = rootPubKey.getModulus().toByteArray();		
		commands[0] = "00DC019C80" + MyUtil.binToHex( keyData, 1, 128);
		commands[1] = "00DC029C80" + MyUtil.binToHex( temp_bin, 0, 125 ) + "010001";
		
		status = BleApi.samCommand( 2, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 2, commands );
		if( status != 36864 ) return status;

		System.out.println("IssuedReader:装载平台证书0x1A" );
		
		// This is the writeCer(int, …) overload that writes to the module, unlike the file-based
		// writeCer used by the Gen* methods.
		boolean bRight = writeCer( 0x1A, rootCert );
		if( !bRight ) return -1;
		
		System.out.println("IssuedReader:写渠道公钥文件0x14" );
		
		keyData = channelPubKey.getModulus().toByteArray();
		// Record P2 A4 matches readPubKey(0x14), which checkChannelCer uses for channel 1.
		commands[0] = "00DC01A480" + MyUtil.binToHex( keyData, 1, 128 );
		commands[1] = "00DC02A480" + MyUtil.binToHex( temp_bin, 0, 125 ) + "010001";

		status = BleApi.samCommand( 2, commands );
		if( status != 0 ) return status;
		status = BleApi.judgeResp( 2, commands );
		if( status != 36864 ) return status;
		
		System.out.println("IssuedReader:装载渠道证书0x1C" );

		bRight = writeCer( 0x1C, channelCert );
		if( !bRight ) return -1;
		
		System.out.println("IssuedReader:装载设备证书0x1B" );

		// The device certificate goes into 0x1B, where readIssueFile reads it and compares its CN
		// with the device serial.
		bRight = writeCer( 0x1B, devCert );
		if( !bRight ) return -1;
		return 0;
	}

}
