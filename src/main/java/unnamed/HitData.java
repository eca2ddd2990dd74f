/*
 * Mutable, package-private fields that are read and written directly; timestamp stays zero until
 * it is set.
 */
package unnamed;

// One usage hit; HitBuilder signs every value, so none starts null.
final class HitData
{
  String mzt = "";
  String at = "";
  String act = "";
  String appName = "";
  String channel = "";
  String channel1 = "";
  String ir = "";
  int timestamp;
}
