/*
 * Static helpers for an Android app: a buttonless alert, an encryptor-derived value built from
 * this app's package name, bundle-to-query encoding, WebView cookie removal and an
 * installed-package check. The methods share no state and can be called in any order.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.URLEncoder;

public final class AppUtils {

    @SuppressWarnings("unused")
    private static boolean initialized = false;

    public static void showAlert(Context context, String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.create().show();
    }

    /**
     * Returns "" when context is null or when getting or running the encryptor throws. Otherwise
     * it passes the app ID and this app's package name to the encryptor picked by
     * EncryptorProvider.version.
     */
    public static String getPackageParam(String appID, Context context) {
        String result = "";
        try {
            if (context != null) {
                String packageName = context.getPackageName();
                Encryptor encryptor = EncryptorProvider.getEncryptor(EncryptorProvider.version);
                result = encryptor.encrypt(appID, packageName);
            }
        } catch (final Exception e) {
        }

        return result;
    }

    public static String bundleToQuery(Bundle params) {
        if (params == null)
            return "";
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Example: a bundle holding a="x y" and n=5 gives "a=x+y&n=5", and an empty bundle gives
        // "".
        for (String key : params.keySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            // Values that are not strings are written as their text. Keys are joined in the
            // bundle's iteration order.
            sb.append(URLEncoder.encode(key) + "="
                    + URLEncoder.encode(String.valueOf(params.get(key))));
        }
        return sb.toString();
    }

    public static void clearCookies(Context context) {
        //Remove cookies in all WebView instances
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }
    
    public static boolean isPackageInstalled(String packagename, Context context) {
    	boolean result = false;
        PackageManager pm = context.getPackageManager();
        try {
        	// A null or empty name falls back to a fixed default package, so the lookup never runs
        	// on an empty name.
        	if (packagename == null || "".equals(packagename)) {
        		packagename = "me.zing.vn";
        	}
            PackageInfo info = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            if (info != null) {
            	result = true;
            } else {
            	result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        } 
        return result;
    }

}
