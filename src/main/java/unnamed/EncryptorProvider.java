package unnamed;

public final class EncryptorProvider
{
  public static String version = "1";

  public static Encryptor getEncryptor(String paramString)
  {
    if (paramString == null)
      paramString = version;
    Encryptor localEncryptor;
    if (version.equals(paramString))
      localEncryptor = AesEncryptor.getInstance();
    else
      localEncryptor = AesEncryptor.getInstance();
    return localEncryptor;
  }
}
