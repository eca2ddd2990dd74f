/*
 * Reads device identifiers (IMEI, Android ID and Wi-Fi MAC address) from Android system services
 * and swallows every failure, so callers get a default value instead of an exception. ZmeTracker
 * extends this class to reach these protected helpers.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

class DeviceInfo
{
  private static String logTag = "ZME";

  protected static String getImei(Context paramContext)
  {
    String str = "";
    try {
      str = readImei(paramContext);
    } catch (Exception localException) {
      Log.e(logTag, localException.getMessage());
    }
    return str;
  }

  private static String readImei(Context paramContext) {
    String str = "";
    try {
      // A missing permission or telephony service throws here and is ignored, which leaves ""; a
      // null returned by getDeviceId passes through unchanged.
      str = ((TelephonyManager)paramContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    } catch (Exception localException) {
    }
    return str;
  }

  protected static String getAndroidId(Context paramContext)
  {
    String str = "";
    try {
      str = Settings.Secure.getString(paramContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception localException) {
      Log.e(logTag, localException.getMessage());
    }
    return str;
  }

  protected static String getMacAddress(Context paramContext)
  {
    try {
      // Returns null on any failure, unlike the other two getters, which default to "".
      return ((WifiManager)paramContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    }
    catch (Exception localException) {
    }
    return null;
  }
}
