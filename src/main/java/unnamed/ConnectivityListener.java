/*
 * Receives one boolean on each connectivity change; true means the active network is connected.
 */
package unnamed;

public abstract interface ConnectivityListener
{
  public abstract void onConnectivityChanged(boolean connected);
}
