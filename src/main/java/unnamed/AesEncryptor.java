/*
 * Encrypts a text with AES in CBC mode under a key and IV that both come from the MD5 hex digest
 * of a secret, and returns URL-friendly Base64. EncryptorProvider hands out the single lazily
 * created instance for every version.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesEncryptor
  implements Encryptor
{
  private static Encryptor instance = null;

  /**
   * Builds the instance on first call and returns that same object afterwards.
   */
  protected static Encryptor getInstance() {
    if (instance == null) {
      instance = new AesEncryptor();
    }
    return instance;
  }

  public AesEncryptor() {
  }

  // Key is the first 16 hex chars of MD5(secret), IV the last 16.
  @Override
  public final String encrypt(String secret, String text)
  {
    String digest = Md5.md5(secret);
    String key = digest;
    if (digest == null) key = "";
    else if (digest.length() >= 16) key = digest.substring(0, 16);
    String iv = digest;
    if (digest == null) iv = ""; else if (digest.length() >= 16) {
      iv = digest.substring(digest.length() - 16, digest.length());
    }
    // An MD5 hex digest has 32 ASCII characters, so the key is characters 0–15 and the IV is
    // characters 16–31, giving 16 bytes each: a 128-bit AES key and a full-block IV.
    byte[] keyBytes = key.getBytes();
    byte[] ivBytes = iv.getBytes();
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
      byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
      String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
      // Swapping '/' for '_' and '+' for '-' lets the result travel in URLs and form fields, and
      // NO_WRAP keeps it on one line.
      encoded = encoded.replace('/', '_');
      encoded = encoded.replace('+', '-');
      return encoded;
    } catch (Exception localException) {
      // Any failure, such as a key of the wrong length when the digest is shorter than 16
      // characters, is logged, and the method returns "" instead of null.
      Log.e("ZME_AES256", localException.getMessage());
    }
    return "";
  }
}
