/*
 * Contract for turning a text into an encoded ciphertext under a caller-supplied secret.
 */
package unnamed;

public abstract interface Encryptor
{
  public abstract String encrypt(String secret, String text);
}
