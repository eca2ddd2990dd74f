/*
 * Sends one hit's parameters as a POST through the shared HttpRequester and discards any
 * exception, so a failed send is simply lost.
 */
package unnamed;

import com.android.zing.ZME_RequestMethodEnum;

import java.util.Map;

final class HitPoster
{
  private static final ZME_RequestMethodEnum method = ZME_RequestMethodEnum.POST;
  /**
   * Copied once when this class is initialized, so changing ZmeManager.debugEnabled later has no
   * effect here.
   */
  private static final boolean logEnabled = ZmeManager.debugEnabled;

  public static void post(String url, Map<String, String> params)
  {
    try {
      HttpRequester.getInstance().request(url, method, params, logEnabled);
      return;
    }
    catch (Exception localException)
    {
    }
  }
}
