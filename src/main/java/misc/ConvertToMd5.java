/*
 * Returns the MD5 digest of a string's bytes, in the platform default charset, as 32 lowercase hex
 * characters.
 */
package misc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConvertToMd5 {
    public static String md5(String password) {
        MessageDigest md = null;
        String content = "";
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());
            byte byteData[] = md.digest();
            // Signum 1 makes the digest a positive number, and toString(16) drops leading zeros.
            content = new BigInteger(1,byteData).toString(16);
            // Pads back to 32 characters: a digest whose first byte is 0x0a gives 31 hex digits,
            // so one "0" is added.
            while (content.length() < 32) {
                content = "0" + content;
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the method returns an empty string.
            e.printStackTrace();
        }
        return content;
    }
}
