/*
 * Adapts Apache HttpClient's SSLSocketFactory so it creates TLS sockets from its own SSLContext,
 * which holds the platform's default trust managers and no client key managers. Both createSocket
 * overrides bypass the superclass's context, so the KeyStore passed to the constructor reaches
 * only the superclass.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustAllSocketFactory extends SSLSocketFactory
{
  /**
   * Field initializers run before the constructor body, so this context exists before it is
   * initialized below.
   */
  private SSLContext sslContext = SSLContext.getInstance("TLS");

  public TrustAllSocketFactory(KeyStore paramKeyStore)
    throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
  {
    super(paramKeyStore);
    // Server certificates are checked against the system trust store.
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init((KeyStore) null);
    // Null key managers means no client certificate is offered; a null SecureRandom uses the
    // default source.
    this.sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
  }

  public final Socket createSocket(Socket socket, String host, int port, boolean autoClose)
    throws IOException, UnknownHostException
  {
    // Layers TLS over a socket that is already connected; autoClose decides whether closing the
    // TLS socket also closes the underlying one.
    return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
  }
  public final Socket createSocket() throws IOException {
    // Returns an unconnected TLS socket for the caller to connect later.
    return this.sslContext.getSocketFactory().createSocket();
  }
}
