/*
 * Entry point for sending tracking hits: a process-wide singleton that registers a connectivity
 * receiver and builds one HitData per call from the device id, an encrypted at value and a
 * timestamp. It accepts at most one hit per hour unless a send is forced, and hands hits to
 * HitDispatcher. onConnectivityChanged sets the dispatcher's connected flag, which decides whether
 * queued hits are actually sent.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.zing.ZME_IR;

public class ZmeManager
        implements ConnectivityListener
{
    /**
     * Turns on the debug logs here, and HitPoster reads it once when HitPoster is initialized.
     */
    protected static boolean debugEnabled = false;
    public static String defaultAction = "1";
    public static String secondaryAction = "2";
    /**
     * Action codes go into the act parameter; ZmeTracker.trackIntent sends pingAction.
     */
    public static String pingAction = "69";
    private static int minIntervalSeconds = 3600;
    private static String tag = "ZME_MZT_ServiceManager";
    private static ZmeManager instance;
    private HitDispatcher dispatcher;
    private Context context;
    private ConnectivityReceiver receiver;
    /**
     * Seconds since the epoch of the last accepted send, truncated to int; 0 means none yet, so
     * the first call is never skipped.
     */
    private int lastSendTime = 0;

    /**
     * Only the first caller's context is kept; contexts from later calls are ignored.
     */
    public static ZmeManager getInstance(Context paramContext)
    {
        if (instance == null) {
            instance = new ZmeManager(paramContext);
        }
        return instance;
    }

    private ZmeManager(Context paramContext) {
        this(paramContext, HitDispatcher.getInstance(paramContext));
    }

    @Override
    public void finalize()
    {
        // Unregisters the receiver when this object is collected; any exception, such as a
        // receiver that was never registered, is ignored.
        if ((this.context != null) && (this.receiver != null))
            try {
                this.context.getApplicationContext().unregisterReceiver(this.receiver);
                this.receiver = null;
                return;
            }
            catch (Exception localException)
            {
            }
    }

    private ZmeManager(Context paramContext, HitDispatcher paramHitDispatcher)
    {
        this.context = paramContext;
        this.dispatcher = paramHitDispatcher;
        // The receiver is given this manager as its ConnectivityListener.
        this.receiver = new ConnectivityReceiver(this);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (this.context != null)
            try {
                // Registered on the application context so it outlives the calling activity. If
                // registration fails, the dispatcher never gets a connected signal from here.
                this.context.getApplicationContext().registerReceiver(this.receiver, localIntentFilter);
                return;
            }
            catch (Exception localException)
            {
            }
    }

    /**
     * Unforced send with the default action.
     */
    public final void send(Context context, String appname, String at)
    {
        sendWithAction(context, appname, at, defaultAction, false);
    }

    public final void sendWithAction(Context context, String appname, String at, String action, boolean forceSend)
    {
        int now = (int)(System.currentTimeMillis() / 1000L);

        // mzt is the stored device id from ZmeTracker, built once and persisted.
        String mzt = ZmeTracker.readImei(context);
        String ir = ZME_IR.getir(context);

        if (appname == null)
            appname = "";
        if (action == null)
            action = "";
        if (at == null) {
            at = "";
        }
        // Hits within the minimum interval are dropped unless forced.
        if ((this.lastSendTime != 0) && (now - this.lastSendTime < minIntervalSeconds)) {
            if (debugEnabled) {
                Log.d(tag, "sh skipped with appname=" + appname + "-mzt=" + mzt + "-act=" + action + "-at=" + at);
            }

            // A forced call goes through anyway and restarts the interval. For example, with the
            // last send at 1000, now = 4599 gives 3599 < 3600 and an unforced call returns here,
            // while now = 4600 proceeds.
            if (!forceSend) {
                return;
            }
        }

        if (debugEnabled) {
            Log.d(tag, "sh with appname=" + appname + "-mzt=" + mzt + "-act=" + action + "-at=" + at + "-ir=" + ir);
        }
        HitData hitData = new HitData();

        // A non-empty at is AES-encrypted with appname as the secret; encrypt returns "" when it
        // fails internally.
        if ((at != null) && (at != "")) {
            try {
                Encryptor localEncryptor = EncryptorProvider.getEncryptor(EncryptorProvider.version);
                at = localEncryptor.encrypt(appname, at);
            }
            catch (Exception localException) {
            }
        }
        hitData.mzt = mzt;
        hitData.appName = appname;
        hitData.act = action;
        hitData.at = at;
        hitData.timestamp = now;
        hitData.ir = ir;
        try
        {
            // If no dispatcher is held, one is fetched using this call's context.
            if (this.dispatcher == null) {
                this.dispatcher = HitDispatcher.getInstance(context);
            }

            if (this.dispatcher != null)
                this.dispatcher.enqueue(hitData);
        }
        catch (Exception localException) {
            Log.e(ZmeManager.class.getName(), localException.getMessage(), localException);
        }

        // Set even when the full queue dropped the hit, so the interval still starts.
        this.lastSendTime = ((int)(System.currentTimeMillis() / 1000L));
    }

    @Override
    public final void onConnectivityChanged(boolean connected)
    {
        // With no dispatcher, the change is ignored.
        if (this.dispatcher != null) {
            Log.d(tag, "mThread dispatch with internet connected=" + String.valueOf(connected));
            this.dispatcher.setConnected(connected);
        }
    }
}
