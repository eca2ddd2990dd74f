/*
 * Assembles the parameter map for one tracking hit from a HitData, adds fixed platform and version
 * fields, and signs the map. HitDispatcher's tasks post the signed map to the URL from getUrl.
 */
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

  /**
   * HitTask passes the hit's own appName as the signing secret.
   */
  protected static Map<String, String> buildParams(String secret, HitData paramHitData)
  {
    Map<String, String> params = new HashMap<>();
    params.put("mzt", paramHitData.mzt);
    params.put("at", paramHitData.at);
    params.put("act", paramHitData.act);
    params.put("appname", paramHitData.appName);
    params.put("platform", "android");
    params.put("ch", paramHitData.channel);
    params.put("ch1", paramHitData.channel1);
    // Seconds since the epoch, as set by ZmeManager when the hit was created.
    params.put("ts", String.valueOf(paramHitData.timestamp));
    params.put("ver", "2.0");
    params.put("ir", paramHitData.ir);
    return signParams(secret, params);
  }

  // "sig" is the MD5 of the key-sorted "key=value" pairs followed by secret.
  private static Map<String, String> signParams(String secret, Map<String, String> paramMap)
  {
    if (paramMap == null) {
      return null;
    }
    // Dropping an existing sig keeps it out of the signed string, so signing the same map twice
    // gives the same result.
    if (paramMap.containsKey("sig")) {
      paramMap.remove("sig");
    }
    Vector<String> keys = new Vector<>(paramMap.keySet());
    // Sorting makes the signature independent of HashMap order; for example, {at=x, act=1} signs
    // "act=1at=x" followed by the secret.
    Collections.sort(keys);
    String signed = "";
    for (int i = 0; i < keys.size(); i++) {
      String key = keys.get(i);
      // A null value throws NullPointerException here; HitTask catches it, so that hit is not
      // sent.
      String value = paramMap.get(key).toString();
      signed = signed + key + "=" + value;
    }
    signed = signed + secret;
    signed = Md5.md5(signed);
    paramMap.put("sig", signed);
    return paramMap;
  }
}
