/*
 * Builds and signs an X.509 v3 certificate with Bouncy Castle's generator, using a fixed issuer
 * name and a subject whose CN is the caller's sn, for the given public key. Any exception is
 * printed, and the method then returns null.
 */
package com.android.cert;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

//CA签发证书
public class BaseCert {
	private String CA_ROOT_ISSUER = "C=CN,ST=GD,L=GZ,O=RFID,OU=EXAMPLEORG,CN=GD_CAKC";
    /**
     * Ends in "CN=" so that generateCert can append sn as the common-name value.
     */
    private String CA_DEFAULT_SUBJECT = "C=CN,ST=GD,L=GZ,O=EXAMPLEORG,OU=EXAMPLEORG,CN=";
    
    private String CA_SHA = "SHA1WithRSA";
    private String CA_SM2 = "SM3WITHSM2";

    public X509Certificate generateCert(String sn, PublicKey pubKey, PrivateKey signPriKey) {
    	X509Certificate cert=null;
    	try {
    		// 创建CA证书生成器
    		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
    		// 设置证书序列号
    		long currTime = new Date().getTime();
    		// The serial number and notBefore come from the same millisecond reading, so they
    		// always match.
    		BigInteger serialNumber = BigInteger.valueOf(currTime);
    		certGen.setSerialNumber(serialNumber);
    		// 设置证书发放者身份
    		certGen.setIssuerDN(new X500Principal(CA_ROOT_ISSUER));
    		// 设置证书起始有效期
    		certGen.setNotBefore(new Date(currTime));
    		// 设置证书失效日期（10天后）
    		certGen.setNotAfter(new Date(currTime + 864000000L));

    		certGen.setSubjectDN(new X500Principal(CA_DEFAULT_SUBJECT+ sn ));
    		// 设置公钥
    		certGen.setPublicKey(pubKey);
    		// 设置证书签名算法
    		certGen.setSignatureAlgorithm(CA_SHA);
    		// 生成证书
    		cert = certGen.generateX509Certificate(signPriKey);
    	} catch (Exception e) {
			// Callers must check for a null certificate, because failures are only printed here.
			System.out.println(e.getClass() + e.getMessage());
		} 
    	return cert;    	
      }
}
