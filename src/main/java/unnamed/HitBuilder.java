package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

final class HitBuilder
{
  private static String baseUrl = "http://hits.example";
  private static String path = "/mzt/h";

  protected static String getUrl()
  {
    return baseUrl + path;
  }

  protected static Map<String, String> buildParams(String paramString, HitData paramHitData)
  {
    Map<String, String> localObject = new HashMap<>();
    localObject.put("mzt", paramHitData.mzt);
    localObject.put("at", paramHitData.at);
    localObject.put("act", paramHitData.act);
    localObject.put("appname", paramHitData.appName);
    localObject.put("platform", "android");
    localObject.put("ch", paramHitData.channel);
    localObject.put("ch1", paramHitData.channel1);
    localObject.put("ts", String.valueOf(paramHitData.timestamp));
    localObject.put("ver", "2.0");
    localObject.put("ir", paramHitData.ir);
    return signParams(paramString, localObject);
  }

  // "sig" is the MD5 of the key-sorted "key=value" pairs followed by paramString.
  private static Map<String, String> signParams(String paramString, Map<String, String> paramMap)
  {
    if (paramMap == null) {
      return null;
    }
    if (paramMap.containsKey("sig")) {
      paramMap.remove("sig");
    }
    Vector<String> localVector = new Vector<>(paramMap.keySet());
    Collections.sort(localVector);
    String localObject = "";
    for (int i = 0; i < localVector.size(); i++) {
      String key = localVector.get(i);
      String value = paramMap.get(key).toString();
      localObject = localObject + key + "=" + value;
    }
    localObject = localObject + paramString;
    localObject = Md5.md5(localObject);
    paramMap.put("sig", localObject);
    return paramMap;
  }
}
