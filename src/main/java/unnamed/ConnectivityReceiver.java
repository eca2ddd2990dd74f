/*
 * Bridges Android connectivity broadcasts to a ConnectivityListener. Each broadcast triggers a
 * fresh query of ConnectivityManager instead of reading the intent's extras, and the answer is
 * passed straight to the listener given at construction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells its listener, on each connectivity change, whether the active network is connected.
final class ConnectivityReceiver extends BroadcastReceiver
{
  private final ConnectivityListener listener;

  ConnectivityReceiver(ConnectivityListener paramConnectivityListener) {
    this.listener = paramConnectivityListener;
  }

  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    ConnectivityManager cm = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when there is no active network, and the next line reports
    // that case as disconnected.
    NetworkInfo info = cm.getActiveNetworkInfo();
    this.listener.onConnectivityChanged(info != null && info.isConnected());
  }
}
