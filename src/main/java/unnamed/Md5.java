/*
 * Computes the MD5 of a string as a 32-character lowercase hex string, which is used for AES key
 * material and hit signatures.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5
{
  static final String md5(String text)
  {
    try
    {
      MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, and a null text throws NullPointerException,
      // which this method does not catch.
      localMessageDigest.update(text.getBytes());
      byte[] digest = localMessageDigest.digest();
      StringBuffer localStringBuffer = new StringBuffer();
      for (int i = 0; i < digest.length; i++) {
        // Masking with 0xFF maps a negative byte to 0–255, and padding keeps two digits: byte 0x0A
        // becomes "a", then "0a".
        String str = Integer.toHexString(digest[i] & 0xFF);
        while (str.length() < 2)
          str = "0" + str;
        localStringBuffer.append(str);
      }
      return localStringBuffer.toString();
    } catch (NoSuchAlgorithmException localException) {
      // Returns "" when MD5 is unavailable.
      localException.printStackTrace();
    }return "";
  }
}
