package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.android.zing.ZME_IR;

import org.json.JSONObject;

public final class ZmeTracker extends DeviceInfo
{
  private static String cachedId = "";

  public static void trackIntent(Context paramContext, Intent paramIntent, String paramString1, String paramString2)
  {
    ZME_IR.passIR(paramContext, paramIntent);
    try {
      ZmeManager.getInstance(paramContext).sendWithAction(paramContext, paramString1, paramString2, ZmeManager.pingAction, true);
      return;
    }
    catch (Exception localException)
    {
    }
  }

  public static String readImei(Context paramContext)
  {
    if ((cachedId != null) && (cachedId != ""))
      return cachedId;
    if (paramContext == null) {
      return "";
    }
    String str = paramContext.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-pi-1", null);
    if (str == null) {
      str = buildPersistentId(paramContext);
      if ((str != null) && (str != "")) {
        SharedPreferences.Editor editor = paramContext.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).edit();
        editor.putString("zme-pi-1", str);
        editor.commit();
      }
      return str;
    }
    return str;
  }

  // Builds an encrypted JSON description of the device, cached for the process lifetime.
  private static String buildPersistentId(Context paramContext) {
    if (paramContext == null) {
      return "";
    }
    String str1 = "";
    if ((cachedId == null) || (cachedId == "")) {
      str1 = getImei(paramContext);
      String str2 = getAndroidId(paramContext);
      try {
        JSONObject localJSONObject = new JSONObject();
        localJSONObject.put("ver", "2.0");
        localJSONObject.put("imei", str1);
        localJSONObject.put("id", str2);
        localJSONObject.put("pl", "android");
        try {
          localJSONObject.put("br", Build.BRAND);
          localJSONObject.put("de", Build.DEVICE);
          localJSONObject.put("os", Build.VERSION.RELEASE);
          localJSONObject.put("mac", getMacAddress2(paramContext));
          localJSONObject.put("pkg", paramContext.getPackageName());
          try {
            Class localClass = Class.forName("android.os.SystemProperties");
            str1 = (String)localClass.getMethod("get", new Class[] { String.class }).invoke(localClass, new Object[] { "ril.serialnumber" });
          } catch (Exception localException2) {
            str1 = "null";
          }
          localJSONObject.put("sr", str1);
        } catch (Exception localException1) {
        }
        localJSONObject.put("ts", (int)(System.currentTimeMillis() / 1000L));
        str1 = localJSONObject.toString();
        str1 = EncryptorProvider.version + "|" + EncryptorProvider.getEncryptor(EncryptorProvider.version).encrypt("MZT", str1);
        cachedId = str1;
      } catch (Exception localException3) {
      }
    }
    return cachedId;
  }
}
