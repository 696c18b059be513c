/*
 * Turns a key string into a 128-bit AES key and uses it to encrypt text into Base64 and to decrypt
 * Base64 back into text. Encrypt and decrypt both derive the key through sks, so the same key
 * string on both sides gives the same key bytes. Errors are caught inside each method rather than
 * thrown.
 */
package se.brisatra.quizkampen.helpers;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FeoCryptHelper {
    /**
     * Fills 16 key bytes by picking key-string bytes at index abs((len - i) % len) and adding i;
     * for "abc" the indices run 0, 2, 1, 0, 1, 2, 0. An empty key makes the modulo divide by zero,
     * which is caught, so null is returned.
     */
    public static SecretKeySpec sks(String strKey) {
        SecretKeySpec sks = null;
        final int keyLen = 128;
        try {
            int byteKeyLen = keyLen / 8;
            String pkgN = strKey;
            byte pknBytes [] = pkgN.getBytes();
            int byteLen = pknBytes.length;
            byte bytes[] = new byte[byteKeyLen];
            for (int i = 0; i < byteKeyLen; i++) {
                int index = Math.abs((byteLen - i) % byteLen);
                bytes[i] = (byte) ((pknBytes[index] + i) % 256);
            }
            sks = new SecretKeySpec(bytes, "AES");
        } catch (Exception e) {
        }
        return sks;
    }

    public static String encrypt(String string, String key) {
        SecretKeySpec sks = sks(key);
        byte[] encodedBytes = null;
        try {
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, sks);
            encodedBytes = c.doFinal(string.getBytes());
        } catch (Exception e) {
        }
        return Base64Helper.encodeToString(encodedBytes, Base64.DEFAULT);
    }

    public static String decrypt(String string, String key) {
        SecretKeySpec sks = sks(key);
        byte[] decodedBytes = null;
        try {
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, sks);
            byte[] stringBytes = Base64Helper.decode(string.getBytes(), Base64.DEFAULT);
            decodedBytes = c.doFinal(stringBytes);
        } catch (Exception e) {
        }
        // Any failure in decoding or decryption leaves decodedBytes null and yields an empty
        // string.
        String returnString = "";
        if( decodedBytes != null ){
            returnString = new String(decodedBytes);
        }
        return returnString;
    }


    /**
     * Applies n = n*n + 4n + 3 one hundred times starting from zero (0, 3, 24, 675, ...) in long
     * arithmetic, then pairs the result with l in a new model; the number does not depend on l.
     */
    public static FeoCryptObscureModel  nofChars(String l){
        long nofChars = 0;
        long i = 0;
        while(i < 100){
            nofChars = nofChars*nofChars+4*nofChars+3;
            ++i;
        }
        FeoCryptObscureModel a = new FeoCryptObscureModel(nofChars,l);
        return a;

    }

}
