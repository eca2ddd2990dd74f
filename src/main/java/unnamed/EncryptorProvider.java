/*
 * Maps a requested version string to an Encryptor. Every version, including null (which falls back
 * to the current one), gets the shared AES instance.
 */
package unnamed;

public final class EncryptorProvider
{
  /**
   * Public and mutable; ZmeTracker also uses it as the prefix of the stored device id.
   */
  public static String version = "1";

  public static Encryptor getEncryptor(String requestedVersion)
  {
    if (requestedVersion == null)
      requestedVersion = version;
    Encryptor localEncryptor;
    if (version.equals(requestedVersion))
      localEncryptor = AesEncryptor.getInstance();
    else
      localEncryptor = AesEncryptor.getInstance();
    return localEncryptor;
  }
}
