package unnamed;

public abstract interface Encryptor
{
  public abstract String encrypt(String paramString1, String paramString2);
}
