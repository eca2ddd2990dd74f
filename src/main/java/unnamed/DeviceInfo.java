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
      str = ((TelephonyManager)paramContext.getSystemService("phone")).getDeviceId();
    } catch (Exception localException) {
    }
    return str;
  }

  protected static String getAndroidId(Context paramContext)
  {
    String str = "";
    try {
      str = Settings.Secure.getString(paramContext.getContentResolver(), "android_id");
    } catch (Exception localException) {
      Log.e(logTag, localException.getMessage());
    }
    return str;
  }

  protected static String getMacAddress2(Context paramContext)
  {
    String str = null;
    try {
      str = ((WifiManager)paramContext.getSystemService("wifi")).getConnectionInfo().getMacAddress();
      return str;
    }
    catch (Exception localException) {
    }
    return null;
  }
}
