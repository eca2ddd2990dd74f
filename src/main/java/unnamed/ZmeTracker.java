/*
 * Builds and persists a device identifier and offers a one-call tracking entry point. readImei
 * returns the in-memory id, else the one saved in private SharedPreferences, else builds a new one
 * and saves it. The new id is a JSON description of the device, encrypted and prefixed with the
 * encryptor version. trackIntent hands the intent to ZME_IR, then sends a forced ping hit.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.android.zing.ZME_IR;

import org.json.JSONObject;

public final class ZmeTracker extends DeviceInfo
{
  /**
   * Set only by buildPersistentId; an id loaded from preferences is not copied here, so those
   * calls read preferences every time.
   */
  private static String cachedId = "";

  public static void trackIntent(Context paramContext, Intent paramIntent, String appname, String accessToken)
  {
    // Runs outside the try, so an exception here propagates and no hit is sent.
    ZME_IR.passIR(paramContext, paramIntent);
    try {
      // Forced, so the hourly limit never blocks it, and it still restarts that interval.
      ZmeManager.getInstance(paramContext).sendWithAction(paramContext, appname, accessToken, ZmeManager.pingAction, true);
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
    // Returns the stored encrypted device id, not a raw IMEI.
    String str = paramContext.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-pi-1", null);
    if (str == null) {
      str = buildPersistentId(paramContext);
      // Only a non-empty id is saved; an empty result is returned and the build is tried again on
      // the next call.
      if ((str != null) && (str != "")) {
        SharedPreferences.Editor editor = paramContext.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).edit();
        editor.putString("zme-pi-1", str);
        // commit writes to storage on the calling thread.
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
    String value = "";
    if ((cachedId == null) || (cachedId == "")) {
      // value is reused: first for the IMEI, then the serial, then the JSON, then the final id.
      value = getImei(paramContext);
      String androidId = getAndroidId(paramContext);
      try {
        JSONObject localJSONObject = new JSONObject();
        localJSONObject.put("ver", "2.0");
        localJSONObject.put("imei", value);
        localJSONObject.put("id", androidId);
        localJSONObject.put("pl", "android");
        try {
          localJSONObject.put("br", Build.BRAND);
          localJSONObject.put("de", Build.DEVICE);
          localJSONObject.put("os", Build.VERSION.RELEASE);
          localJSONObject.put("mac", getMacAddress(paramContext));
          localJSONObject.put("pkg", paramContext.getPackageName());
          try {
            Class localClass = Class.forName("android.os.SystemProperties");
            // Reads a system property by reflection on SystemProperties; any failure stores the
            // string "null".
            value = (String)localClass.getMethod("get", new Class[] { String.class }).invoke(localClass, new Object[] { "ril.serialnumber" });
          } catch (Exception localException2) {
            value = "null";
          }
          localJSONObject.put("sr", value);
        } catch (Exception localException1) {
        }
        // If any Build, MAC or package step above throws, the remaining device fields are left
        // out, but ts and encryption still happen.
        localJSONObject.put("ts", (int)(System.currentTimeMillis() / 1000L));
        value = localJSONObject.toString();
        // The result has the form version|ciphertext, for example "1|" followed by the Base64
        // text, encrypted with the fixed secret "MZT".
        value = EncryptorProvider.version + "|" + EncryptorProvider.getEncryptor(EncryptorProvider.version).encrypt("MZT", value);
        cachedId = value;
      } catch (Exception localException3) {
      }
    }
    // If JSON building or encryption throws, cachedId is unchanged and this returns its current
    // value, "" on the first build.
    return cachedId;
  }
}
