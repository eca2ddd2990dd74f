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

  protected static Encryptor getInstance() {
    if (instance == null) {
      instance = new AesEncryptor();
    }
    return instance;
  }

  public AesEncryptor() {
  }

  // Key is the first 16 hex chars of MD5(paramString1), IV the last 16.
  @Override
  public final String encrypt(String paramString1, String paramString2)
  {
    String str2 = Md5.md5(paramString1);
    String str4 = str2;
    if (str2 == null) str4 = "";
    else if (str2.length() >= 16) str4 = str2.substring(0, 16);
    String str3 = str2;
    if (str2 == null) str3 = ""; else if (str2.length() >= 16) {
      str3 = str2.substring(str2.length() - 16, str2.length());
    }
    byte[] arrayOfByte = str4.getBytes();
    byte[] ivBytes = str3.getBytes();
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(arrayOfByte, "AES"), new IvParameterSpec(ivBytes));
      byte[] encrypted = cipher.doFinal(paramString2.getBytes("UTF-8"));
      String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
      encoded = encoded.replace('/', '_');
      encoded = encoded.replace('+', '-');
      return encoded;
    } catch (Exception localException) {
      Log.e("ZME_AES256", localException.getMessage());
    }
    return "";
  }
}
