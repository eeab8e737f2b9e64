/*
 * Encrypts and decrypts byte arrays with Triple DES in CBC mode without padding. Both public
 * methods build a new Cipher on each call and expand the 16-byte key to 24 bytes in K1 K2 K1 order
 * through getSecretKey. They also use the same eight-byte IV from getIV, so decryptCBC reverses
 * encryptCBC for the same key. Any failure is printed and reported as a null return.
 */
package etc.obu.util;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDES {

    /**
     * With NoPadding, the input length must be a multiple of the 8-byte DES block; otherwise
     * doFinal throws, and the catch turns that into a null result.
     */
    public final static String CIPHER_ALGORITHM_CBC = "DESede/CBC/NoPadding";

    public static byte[] encryptCBC(byte[] data, byte[] b_key) {

        byte[] c_ret = null;

        try {
            Cipher ci = Cipher.getInstance(CIPHER_ALGORITHM_CBC);
            ci.init(Cipher.ENCRYPT_MODE, getSecretKey(b_key),
                    new IvParameterSpec(getIV()));
            c_ret = ci.doFinal(data);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return c_ret;
    }

    public static byte[] decryptCBC(byte[] src, byte[] b_key) {

        byte[] c_ret = null;

        try {

            Cipher ci = Cipher.getInstance(CIPHER_ALGORITHM_CBC);
            ci.init(Cipher.DECRYPT_MODE, getSecretKey(b_key),
                    new IvParameterSpec(getIV()));
            c_ret = ci.doFinal(src);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return c_ret;
    }

    // 16字节密钥扩展为24字节 (K1 K2 K1)
    private static SecretKey getSecretKey(byte[] b_key) {

        SecretKey mys = null;

        try {
            byte[] b_fullKey = new byte[24];
            // Copies b_key.length bytes; with a 16-byte key the loop then writes key bytes 0 to 7
            // again at positions 16 to 23. A key over 24 bytes or under 8 bytes throws here, so
            // mys stays null and cipher init then fails.
            System.arraycopy(b_key, 0, b_fullKey, 0, b_key.length);
            for (int i = 0; i < 8; i++) {
                b_fullKey[16 + i] = b_key[i];
            }

            KeySpec mySpec = new DESedeKeySpec(b_fullKey);
            mys = SecretKeyFactory.getInstance("DESede").generateSecret(
                    mySpec);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mys;
    }

    private static byte[] encryptKey(byte[] b_sourcekey) {

        byte[] b_emptyKey = new byte[24];

        try {
            byte[] b_fullKey = new byte[24];
            // Builds the same K1 K2 K1 layout as getSecretKey, but always copies exactly 16 bytes
            // from the source.
            System.arraycopy(b_sourcekey, 0, b_fullKey, 0, 16);
            System.arraycopy(b_sourcekey, 0, b_fullKey, 16, 8);
            return b_fullKey;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return b_emptyKey;

    }

    private static byte[] getIV() {
        // Java zero-initialises new arrays, so every call returns eight zero bytes and encryption
        // of equal data under one key gives equal output.
        byte[] iv = new byte[8];
        return iv;
    }

}
