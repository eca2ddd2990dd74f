package unnamed;

import com.android.zing.ZME_RequestMethodEnum;

import java.util.Map;

final class HitPoster
{
  private static final ZME_RequestMethodEnum method = ZME_RequestMethodEnum.POST;
  private static final boolean logEnabled = ZmeManager.debugEnabled;

  public static void post(String paramString, Map<String, String> paramMap)
  {
    try {
      HttpRequester.getInstance().request(paramString, method, paramMap, logEnabled);
      return;
    }
    catch (Exception localException)
    {
    }
  }
}
