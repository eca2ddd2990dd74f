/*
 * Runs the OAuth login for one app configuration: it checks the config, picks the server hosts,
 * and keeps the access token, its expiry time and the authorization code both in fields and in a
 * private SharedPreferences file. Login starts with authorizeWithSSO or authorize, which ask the
 * oauth2/sso endpoint on a worker thread whether an installed sign-on package should handle it. If
 * so, an activity is launched for result and the host must forward onActivityResult to
 * authorizeCallback; otherwise authorizeInternal reuses a stored code or opens the web login
 * dialog. Every outcome reaches the caller through the shared dialogListener field, often from a
 * worker thread, so two flows running at once overwrite each other's listener.
 */
package com.android.zing;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.zing.dialog.ZME_Dialog;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.lang.LanguageEnum;
import com.android.zing.lang.MultiLanguage;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.ZmeManager;
import unnamed.ZmeTracker;

public final class ZME_Base extends OAuthHelper
{    
	/**
	 * Request code passed to startActivityForResult in launchSsoActivity; authorizeCallback
	 * ignores every result whose request code differs from it.
	 */
	public static final int        ZINGME_APP_SSO_CODE = 9876;
	public static final String     SDKVERSION           = "4.02";
	public static final String     GRAPHAPI_VERSION    = "4.02";
	public static final String     CLIENT_GRAPHAPI_VERSION    = "android-" + GRAPHAPI_VERSION;
	public static final String     PLATFORM  = "android";
	/**
	 * These host fields are static but written by the constructor, so the most recently
	 * constructed instance decides the hosts for every instance and every request.
	 */
	public static String            DIALOG_BASE_URL;
	public static String            GRAPH_BASE_URL;
	public static String            PHOTOUPLOAD_BASE_URL;
	public static String            ZC_BASE_URL;
	public static String            SOCIAL_BASE_URL;
	String 	                        authorizationCode      = null;
	String		                    accessToken            = null;
	/**
	 * -99 means not yet loaded from preferences: authorizeWithSSO and isSessionValid reload token,
	 * expiry and code only while it holds this value. Other values are epoch milliseconds, or -1
	 * and -2, which the session check treats as expired.
	 */
	private long                    accessExpires          = -99;
	private String                  appname;
	String                          apiKey;
	String                          secretKey;
	private ZME_Environment         environment;
	boolean                         debug                  = false;
	private boolean                 fullscreen             = true;
	/**
	 * Single listener shared by every async step (SSO exchange, code exchange, web dialog);
	 * authorizeInternal may swap in a wrapper that restores the caller's listener once it fires.
	 */
	ZME_DialogListener              dialogListener;
	/**
	 * Saved by authorizeWithSSO so that authorizeCallback, which gets no state argument, can send
	 * it with the SSO exchange and hand it back in the completion bundle.
	 */
	private String                  state                  = "";
	/**
	 * Trace text appended by the token exchanges; it is only written to Logcat when debug is set.
	 */
	String                          log                    = "";
	/**
	 * sPk and sPi are filled on demand by isSessionValid and sent as the pk and mzt parameters of
	 * every request; the getters turn null into an empty string.
	 */
	private String                  sPk                    = "";
	private String                  sPi                    = "";
	private LanguageEnum            lang					= LanguageEnum.VI;
	
	/**
	 * Copies every setting from the config, then rejects a missing app name, API key or secret key
	 * with IllegalArgumentException before any host is set.
	 */
	public ZME_Base(ZME_Config zmeConfig) {
		appname = zmeConfig.mAppname;
		apiKey = zmeConfig.mApiKey;
		secretKey = zmeConfig.mSecretKey;
		environment = zmeConfig.mEnv;
		debug = zmeConfig.mIsDebug;
		fullscreen = zmeConfig.mFullscreen;
		lang = zmeConfig.lang;
		
		if (appname == null || TextUtils.isEmpty(appname)) {
			throw new IllegalArgumentException("You must specify your appname when instantiating a ZingMe object.");
		}
		if (apiKey == null || TextUtils.isEmpty(apiKey)) {
			throw new IllegalArgumentException("You must specify your mApiKey when instantiating a ZingMe object.");
		}
		if (secretKey == null || TextUtils.isEmpty(secretKey)) {
			throw new IllegalArgumentException("You must specify your mSecretKey when instantiating a ZingMe object.");
		}

		// A null environment makes this switch throw NullPointerException. Any environment value
		// other than the two named ones uses the development dialog and graph hosts together with
		// a non-empty social host.
		switch (environment) {
		case DEVELOPMENT:
			DIALOG_BASE_URL = "https://dev-oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://dev-graphapi-me.zing.vn/";
			PHOTOUPLOAD_BASE_URL = "https://"+GRAPH_BASE_URL.substring(8);
			SOCIAL_BASE_URL = "";
			break;

		case PRODUCTION:
			DIALOG_BASE_URL = "https://oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://graphapi-me.zing.vn/";
			PHOTOUPLOAD_BASE_URL = "https://"+GRAPH_BASE_URL.substring(8);
			SOCIAL_BASE_URL = GRAPH_BASE_URL;
			break;

		default:
			DIALOG_BASE_URL = "https://dev-oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://dev-graphapi-me.zing.vn/";
			PHOTOUPLOAD_BASE_URL = "https://"+GRAPH_BASE_URL.substring(8);
			SOCIAL_BASE_URL = "https://graphapi-me.zing.vn/";
			break;
		}
	}
	
	public final void setLanguage(LanguageEnum lang)
	{
		this.lang = lang;
	}
	
	public final LanguageEnum getCurrentLang()
	{
		return this.lang;
	}

	public final String getAuthorizationCode() {
		return authorizationCode;
	}
	
	public final String getAccessToken() {
		return accessToken;
	}
	
	public final long getAccessExpires() {
		return accessExpires;
	}
	
	/**
	 * Each setter updates the field and writes it under its own key in the "zme-sdk-1.0" file.
	 * commit() writes synchronously, so a later load from preferences sees the new value.
	 */
	public final void setAccessToken(Context context, String accessToken) {
		this.accessToken = accessToken;
		SharedPreferences sharedPreferences = context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("zme-at", accessToken);		
		editor.commit();
	}
	
	public final void setAuthorizationCode(Context context, String authorizationCode) {
		this.authorizationCode = authorizationCode;
		SharedPreferences sharedPreferences = context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("zme-ac", authorizationCode);	
		
		editor.commit();
	}
	
	public final void setAccessExpires(Context context, long accessExpires) {
		this.accessExpires = accessExpires;
		SharedPreferences sharedPreferences = context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("zme-ate", accessExpires);
		editor.commit();
	}

	/**
	 * Turns a lifetime in seconds into an absolute expiry in milliseconds: a lifetime of 3600
	 * gives now + 3,600,000. A lifetime of 0 or -1 is stored as -1.
	 */
	public final void setAccessExpiresIn(Context context, Long accessExpiresIn) {
		if (accessExpiresIn.longValue() == 0 || accessExpiresIn.longValue() == -1l) {
			setAccessExpires(context, -1l);
		} else {
			setAccessExpires(context, System.currentTimeMillis() + accessExpiresIn * 1000);
		}
	}
	
	public final String getAppname()
	{
		return this.appname;
	}
	
	/**
	 * Fast path: if isSessionValid reports a live session, the listener's onComplete is called at
	 * once on the calling thread, with only the state in the bundle, and the listener must then be
	 * non-null. Otherwise the listener and state are kept for authorizeCallback before any network
	 * work starts.
	 */
	public final void authorizeWithSSO(final Activity activity, final String state, final ZME_DialogListener listener)
	{
		if(accessExpires == -99)
		{
			this.accessToken = loadAccessToken(activity);
			this.accessExpires = loadAccessExpires(activity);
			this.authorizationCode = loadAuthorizationCode(activity);
		}
		
		if (isSessionValid(activity) == false)
		{
			this.dialogListener = listener;
			this.state=state;
			
			// Without an active connection only a toast is shown and the listener is never called.
			if(isNetworkAvailable(activity) == false)
			{
				Toast.makeText(activity, MultiLanguage.getInstance().lang_requireInternet(lang), Toast.LENGTH_SHORT).show();
			}
			else
			{				
				// The progress dialog is dismissed in the worker's finally block, so it closes on
				// success and on every error path alike.
				final ProgressDialog pdlg = new ProgressDialog(activity);
				pdlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				pdlg.setMessage(MultiLanguage.getInstance().lang_connectingZingMe(lang));
				pdlg.show();
				
				new Thread() 
				{
					@Override 
					public void run() 
					{
						// Looper.prepare gives this worker thread a Looper, which Android requires
						// before code running on the thread can create a Handler.
						Looper.prepare();
						boolean authorized = false;
						String url = DIALOG_BASE_URL + "oauth2/sso";
						Map<String, String> parameters = new HashMap<String, String>();
						
						parameters.put ("client_id", apiKey);
						parameters.put("action", "request_sso");
						parameters.put("platform", PLATFORM);
						parameters.put("sdkver", SDKVERSION);
						parameters.put("pk", getsPk());
						parameters.put("mzt", getsPi());
						
						// signMap is handed the map only after every field has been put in it.
						signMap(activity.getApplicationContext(), parameters);
						
						String singleSignonPkg = "";
						String logoURL = "";
						String appTitle = "";
						String checkSSOEnabled = "";
						try
						{
							// Every failure of this request reports to the listener on this worker
							// thread and returns, so neither SSO nor the dialog is started
							// afterwards.
							JSONObject json = (JSONObject) ZME_Connection.request(url, parameters);
							if (json != null) {
								singleSignonPkg = json.optString("zme_sso_check");
								checkSSOEnabled = json.optString("zme_sso_check_f");
								if(checkSSOEnabled == null) checkSSOEnabled = "";
								logoURL = json.optString("logoURL");
								appTitle = json.optString("appTitle");
								Log.d("ZME_Base", "pkg="+singleSignonPkg+"-logoURL="+logoURL+"-appTitle="+appTitle);
							} else {
								if (listener != null) {
									listener.onZmeError(new ZME_Error("Có lỗi xảy ra"));
								}
								return;
							}
						} 
						catch (ZME_Error e)
						{
							if (listener != null) {
								listener.onZmeError(e);
							}
							return;
						}
						catch (Exception e)
						{
							if (listener != null) {
								listener.onZmeError(new ZME_Error("Có lỗi xảy ra"));
							}
							return;
						}
						finally
						{
							pdlg.dismiss();
						}
						
						// When the server names no sign-on package, fall back to the Zing Me app
						if(singleSignonPkg == null || singleSignonPkg.equals(""))
						{
							singleSignonPkg = "me.zing.vn";
							checkSSOEnabled = "true";
						}
						
						// SSO is used only when the server's flag is exactly "true" and the named
						// package is installed; otherwise the web dialog runs on the UI thread,
						// told whether the package was present.
						final boolean supportsSso = AppUtils.isPackageInstalled(singleSignonPkg, activity);
						Log.d("ZME_Base", "i'm here with supportSSO="+supportsSso);
						if ("true".equals(checkSSOEnabled) && supportsSso)
						{
							Log.d("ZME_Base", "ZME_Utils.checkSSSO =>"+supportsSso);
							authorized = launchSsoActivity(singleSignonPkg, logoURL, appTitle, activity);
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									authorizeInternal(activity, new String[0], state, listener, supportsSso);
								}
							});
						}
						
						Log.d("ZME_Base", "return of singleSignOnStarted=>"+authorized);
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}.start();
			}
		} else {
			// The session is already valid, so no request is made and only the caller's state is
			// echoed back.
			Bundle values = new Bundle();
			if (state != null && !state.equals("")) {
				values.putString("state", state);
			}
			listener.onComplete(values);
		}
	}
	
	/**
	 * Opens the sign-on package's delegate activity by explicit class name, built as the package
	 * name followed by ".activity.DelegateApplicationActivity". It returns false only when
	 * ActivityNotFoundException is thrown; the answer comes back later through authorizeCallback.
	 */
	private static boolean launchSsoActivity(String pkg, String logo, String appTitle, final Activity activity)
	{
		boolean didLaunch = false;
		Bundle params = new Bundle();
		params.putInt("appId", 2222);
		params.putString("appName", "demo");
		params.putInt("type", 1);
		if(appTitle != null && !appTitle.equals(""))
		{
			params.putString("appTitle", appTitle);
		}

		if(logo != null && !logo.equals(""))
		{
			params.putString("logoURL", logo);
		}
		
		Intent intent = new Intent();
		if(pkg == null || pkg == "")
		{
			pkg = "me.zing.vn";
		}
		intent.setClassName(pkg, pkg + ".activity.DelegateApplicationActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(params);

		try {
			activity.startActivityForResult(intent, ZINGME_APP_SSO_CODE);
			didLaunch = true;
		} catch (ActivityNotFoundException e) {
			Log.d("ZME_Base", "exception", e);
			didLaunch = false;
		}

		return didLaunch;
	}
	
	/**
	 * Same as the four-argument form with no permissions, so no scope parameter is sent.
	 */
	public final void authorize(Activity activity, final String state, final ZME_DialogListener listener)
	{
		authorize(activity, new String[0], state, listener);
	}
	
	/**
	 * Unlike authorizeWithSSO, this always asks the server and never checks for an existing
	 * session. The SSO check only decides the "zme" flag sent to the dialog; no sign-on activity
	 * is launched from here.
	 */
	public final void authorize(final Activity activity, final String[] permissions, final String state, final ZME_DialogListener listener)
	{
		final ProgressDialog pdlg = new ProgressDialog(activity);
		pdlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pdlg.setMessage(MultiLanguage.getInstance().lang_connectingZingMe(lang));
		pdlg.show();
		
		new Thread() 
		{
			@Override 
			public void run() 
			{	
				Looper.prepare();
				String url = DIALOG_BASE_URL + "oauth2/sso";
				Map<String, String> parameters = new HashMap<String, String>();
				
				parameters.put ("client_id", apiKey);
				parameters.put("action", "request_sso");
				parameters.put("platform", PLATFORM);
				parameters.put("sdkver", SDKVERSION);
				parameters.put("pk", getsPk());
				parameters.put("mzt", getsPi());
				
				signMap(activity.getApplicationContext(), parameters);
				
				String packageName = "";
				try {
					JSONObject json = (JSONObject) ZME_Connection.request(url, parameters);
					if (json != null) {
						packageName = json.optString("zme_sso_check");
					}
					// An empty package name, from a null response or a missing field, is passed on
					// unchanged to the installed-package check.
					final boolean supportsSso = AppUtils.isPackageInstalled(packageName, activity);
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							authorizeInternal(activity, permissions, state, listener, supportsSso);
						}
					});
				} catch (ZME_Error e) {
					if (listener != null) {
						listener.onZmeError(e);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onZmeError(new ZME_Error("Có lỗi xảy ra"));
					}
				} finally {
					pdlg.dismiss();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();			
	}
	
	/**
	 * Must run on the UI thread, because it may open the web dialog; the worker threads in this
	 * class reach it through runOnUiThread. A stored code is tried first, and the fresh login
	 * dialog is only the fallback.
	 */
	final void authorizeInternal(final Activity activity, final String[] permissions, final String state, final ZME_DialogListener listener, final boolean supportsSso) 
	{
		// A session stored for another app name is dropped
		String appNameSSO = activity.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-appname", null);
    	// When no app name was ever stored, nothing is cleared and nothing is written here.
    	if(appNameSSO!=null)
    	{
    		if(appname.equals(appNameSSO)==false)
    		{
    			logout(activity);
    			SharedPreferences sharedPreferences = activity.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = sharedPreferences.edit();  
    			editor.putString("zme-appname", appname);
    			editor.commit();
    		}
    	}

		// The caller's listener becomes the shared one before any exchange starts, because every
		// callback below reads dialogListener.
		dialogListener = listener;
		String authorizationCode = this.authorizationCode;
		Log.d("ZME_Base", "authorize code: " + (authorizationCode != null && !authorizationCode.equals("") ? "present" : "none"));

		if (authorizationCode != null && !authorizationCode.equals(""))
		{
			try {
				// The code is exchanged on a worker thread, so an expired or revoked code comes back
				// here rather than as a thrown ZME_Error, and falls back to a fresh login.
				dialogListener = new ZME_DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						dialogListener = listener;
						if (listener != null) {
							listener.onComplete(values);
						}
					}

					@Override
					public void onZmeError(ZME_Error ex) {
						dialogListener = listener;
						if (ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_INVALID || ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED || ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_USER_HAD_LOGGED_OUT) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									logout(activity);
									requestAuthorization(activity, permissions, state, supportsSso);
								}
							});
						} else if (listener != null) {
							listener.onZmeError(ex);
						}
					}

					@Override
					public void onError(ZME_DialogError e) {
						if (listener != null) {
							listener.onError(e);
						}
					}

					@Override
					public void onCancel() {
						if (listener != null) {
							listener.onCancel();
						}
					}
				};
				// getAccessTokenFromCode only starts a thread and returns, so the result arrives
				// later through the wrapper listener set above.
				this.getAccessTokenFromCode(activity, authorizationCode, state);
				return;
			} catch (ZME_Error ex) {
				if (ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_INVALID || ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED || ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_USER_HAD_LOGGED_OUT)
				{
					logout(activity);
					requestAuthorization (activity, permissions, state, supportsSso);
				} else {
					if (dialogListener != null) {
						dialogListener.onZmeError(ex);
					}
					return;
				}
			}
		} 
		else
		{
			requestAuthorization (activity, permissions, state, supportsSso);
		}
	}
	
	/**
	 * Opens the web login at oauth2/authorize. Its result is a code, which is stored and then
	 * traded for a token, so login completes in two async steps that both report through
	 * dialogListener.
	 */
	private void requestAuthorization(final Context context, String[] permissions, final String state, boolean supportsSso) 
	{
		Bundle params = new Bundle();
		// Permissions are joined with commas: {"a","b"} becomes scope "a,b". An empty array adds
		// no scope at all.
		if (permissions.length > 0) {
			params.putString("scope", TextUtils.join(",", permissions));
		}
		if (state != null && !state.equals("")) {
			params.putString("state", state);
		}		
		
		params.putString("platform", PLATFORM);
		params.putString("sdkversion", SDKVERSION);
		// Sends the literal text "true" or "false" from the installed-package check.
		params.putString("zme", String.valueOf(supportsSso));
		
		params.putString("pk", getsPk());
		params.putString("mzt", getsPi());
		
		dialog(context, "oauth2/authorize", params, new ZME_DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// A missing code stays null, and that null is still stored, clearing any earlier
				// code in preferences.
				String authorizationCode = values.getString("code");
				
				if (authorizationCode != null) {
					authorizationCode = URLDecoder.decode(authorizationCode);
				}
				setAuthorizationCode(context, authorizationCode);

				Log.d("ZME_Base", "authorization code received: " + (ZME_Base.this.authorizationCode != null));

				try {
					getAccessTokenFromCode(context, authorizationCode, state);
				}
				catch (ZME_Error ex) {
					if (dialogListener != null) {
						dialogListener.onZmeError(ex);
					}
				}
			}

			@Override
			public void onError(ZME_DialogError e) {
				Log.d("ZME_Base", "Login failed onError: " + e);
				if (dialogListener != null) {
					dialogListener.onError(e);
				}
			}
			
			@Override
			public void onZmeError(ZME_Error e) {
				Log.d("ZME_Base", "Login failed onZmeError: " + e.getStackTrace().toString());
				if (dialogListener != null) {
					dialogListener.onZmeError(e);
				}
			}

			@Override
			public void onCancel() {
				Log.d("ZME_Base", "Login canceled");
				if (dialogListener != null) {
					dialogListener.onCancel();
				}
			}
		});
	}

	/**
	 * Besides returning the answer, this fills sPk and sPi on demand, loads stored values on first
	 * use, may start a code exchange that later fires dialogListener, and reports the token, or an
	 * empty string, to ZmeManager on every call.
	 */
	public final boolean isSessionValid(Context context)
	{
		if (context != null && (this.sPk == null || this.sPk == ""))
		{
			this.sPk = AppUtils.getPackageParam(getAppname(), context);
		}
		
		if (context != null && (this.sPi == null || this.sPi == ""))
		{
			this.sPi = ZmeTracker.readImei(context);
		}
		
		if(accessExpires == -99)
		{
			this.accessToken = loadAccessToken(context);
			this.accessExpires = loadAccessExpires(context);
			this.authorizationCode = loadAuthorizationCode(context);
		}
		
		// Valid means a token exists and the expiry is 0 or still ahead. With expiry = now +
		// 3,600,000 it is valid for an hour; after logout the stored -2 is never 0 and never
		// ahead, so it is invalid.
		boolean isValid = (getAccessToken() != null) && ((getAccessExpires() == 0) || (System.currentTimeMillis() < getAccessExpires()));
		// The exchange runs on its own thread, so this recheck reads whatever token is present at
		// that moment; any failure is swallowed here and the session is reported as it stands.
		if(isValid == false && getAuthorizationCode() != null)
		{
			try
			{
				this.getAccessTokenFromCode(context, getAuthorizationCode(), "");
				isValid = (getAccessToken() != null) && ((getAccessExpires() == 0) || (System.currentTimeMillis() < getAccessExpires()));
			}
			catch (ZME_Error e){}
			catch (Exception e){}
		}
		
		if(isValid)
		{
			ZmeManager.getInstance(context).send(context, getAppname(), accessToken); 
		}
		else
		{
			ZmeManager.getInstance(context).send(context, getAppname(), ""); 
		}
		
		if (debug)
		{
			Log.d("ZME_Base", ">>> ZME_Base : isSessionValid "+isValid+" => at=" + getAccessToken() + "|at_expires=" + getAccessExpires() + "|now=" + System.currentTimeMillis());
		}
		return isValid;
	}

	/**
	 * buildDialogUrl adds entries to the caller's bundle, so that bundle holds display, lang and
	 * the signing fields afterwards. Without the INTERNET permission an alert is shown and the
	 * listener is never called.
	 */
	public final void dialog(Context context, String action, Bundle parameters, ZME_DialogListener listener) {
		String endpoint = buildDialogUrl(context, parameters, action);
		Log.d("ZME_Base", "request URL for ZME_Base: " + endpoint);

		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
		{
			AppUtils.showAlert(context, "Error", MultiLanguage.getInstance().lang_requireInternet(lang));
			return;
		}
		// The four-argument ZME_Dialog constructor is used when fullscreen is set; the
		// five-argument one otherwise receives true as well.
		if (fullscreen) {
			new ZME_Dialog(context, endpoint, listener, lang).show();
		} else {
			new ZME_Dialog(context, endpoint, listener, true, lang).show();
		}
	}
	
	/**
	 * Must be called from the host activity's onActivityResult. Results for other request codes
	 * are ignored; an OK result without extras, or a result that is neither OK nor canceled, falls
	 * back to the web dialog.
	 */
	public final void authorizeCallback(final Activity activity, int requestCode, int resultCode, Intent data)
	{
		Log.d("ZME_Base", "requestCode="+requestCode+"-resultCode="+resultCode+"-");
		if (requestCode == ZINGME_APP_SSO_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{			
				final Bundle params = data != null ? data.getExtras() : null;
				if(params == null)
				{
					authorizeInternal(activity, new String[0], this.state, dialogListener, true);
				}
				else
				{
					String uid = params.getString("uid");
					String session = params.getString("session");
					final String sso_type = "1";
					// The SSO token joins uid and session with a pipe: uid "123" and session "abc"
					// give "123|abc". A missing extra becomes the text "null".
					final String sso_token = uid+"|"+session;
					final String state = this.state;
					
					final String appId = this.apiKey; 
					final String pk = this.getsPk();
					final String mzt = this.getsPi();
					
					// The values needed are copied into finals first, so the worker sends what was
					// current when the result arrived.
					new Thread() 
					{
						@Override 
						public void run() 
						{
							Looper.prepare();
							String url = DIALOG_BASE_URL + "oauth2/sso";
							Map<String, String> parameters = new HashMap<String, String>();
							
							parameters.put ("client_id", appId);
							parameters.put ("client_secret", secretKey);
							parameters.put("sso_token", sso_token);
							parameters.put("sso_type", sso_type);
							parameters.put("state", state);
							parameters.put("platform", PLATFORM);
							parameters.put("sdkver", SDKVERSION);
							parameters.put("pk", pk);
							parameters.put("mzt", mzt);
							
							signMap(activity.getApplicationContext(), parameters);
							
							try {		
								log += "AC: "+sso_token +"\n";
					        	log += "start to get AC/AT from SSO at "+new Date()+"\n";
					        	JSONObject json = (JSONObject) ZME_Connection.request(url, parameters);
					        	if (json != null)
					        	{
						        	// Token, expiry and code are stored in that order; a missing
						        	// key throws JSONException before the later ones are written.
						        	setAccessToken(activity, json.getString("access_token"));
									setAccessExpiresIn(activity, json.getLong("expires"));
									setAuthorizationCode(activity, json.getString("code"));
									log += "AT-SSO got from server: "+accessToken + "at "+new Date()+"\n";
									log += "AC-SSO got from server: "+authorizationCode + "at "+new Date()+"\n";
					        	}
					        	if (debug)
					        	{
					        		Log.d("ZME_Base", log);
					        	}
								
								Bundle values = new Bundle();
								if (state != null && !state.equals("")) {
									values.putString("state", state);
								}
								
								// The ZmeManager report is wrapped so that a failure there cannot
								// keep the listener from completing.
								if (dialogListener != null) {
									try {
										ZmeManager.getInstance(activity).sendWithAction(activity, getAppname(), getAccessToken(), ZmeManager.secondaryAction, true);
									} catch (Exception e) {}
									dialogListener.onComplete(values);
								}
							} 
							catch (JSONException ex)
							{
								// Each failure path clears only the in-memory code; the
								// preferences keep theirs unless logout runs for the listed error
								// codes.
								authorizationCode = "";
								if (dialogListener != null) {
					        		dialogListener.onZmeError(new ZME_Error("JSON decode error", -10001));
					        	}
							}
							catch (ZME_Error ex)
							{
								authorizationCode = "";
								if (ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_USER_HAD_LOGGED_OUT || ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED || ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_WRONG_VALIDATE_APLLICATION)
					        	{
									logout(activity);
					        	}
								
								if (dialogListener != null) {
					        		dialogListener.onZmeError(ex);
					        	}
							}
							catch (Exception ex)
							{
								authorizationCode = "";
								Log.d("ZME_Base", "Has exception",ex);
								if (dialogListener != null) {
					        		dialogListener.onZmeError(new ZME_Error("Cannot get access token from Code"));
					        	}
							}
							
							Looper.myLooper().quitSafely();
							Looper.loop();
						}
					}.start();			
				}
			} 
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				// SSO canceled: the user can still log in through the dialog
				if(dialogListener != null)
				{
					authorizeInternal(activity, new String[0], this.state, dialogListener, true);
				}
			}
			else
			{
				// Any other result: fall back to the login dialog
				authorizeInternal(activity, new String[0], this.state, dialogListener, true);
			}
		}
	}
	
	/**
	 * Clears cookies and both stored values. The expiry becomes -2 rather than the -99 sentinel,
	 * so later session checks do not reload from preferences and see the session as expired.
	 */
	public final void logout(Context context) 
	{
		AppUtils.clearCookies(context);
		
		setAccessToken(context, null);
		setAccessExpires(context, -2);
		setAuthorizationCode(context, null);
	}
	
	/**
	 * Returns at once and delivers the result only through dialogListener, on the worker thread;
	 * the caller's own listener is used only if it is the current dialogListener.
	 */
	public final void getAccessTokenFromCode(final Context context, final String authorizationCode, final String state) throws ZME_Error
	{
		// The worker reads this field when it runs, not the parameter, so the field must hold the
		// code before the thread starts.
		this.authorizationCode = authorizationCode;
		
		new Thread() 
		{
			@Override 
			public void run() 
			{
				Looper.prepare();
				
				String url = DIALOG_BASE_URL + "oauth2/accesstoken";
				Map<String, String> parameters = new HashMap<String, String>();
				
				parameters.put ("client_id", apiKey);
				parameters.put ("client_secret", secretKey);
				parameters.put ("code", ZME_Base.this.authorizationCode);
				parameters.put ("state", state);
				parameters.put ("pk", getsPk());
				parameters.put ("mzt", getsPi());
				
				try {		
					log += "AC: "+ZME_Base.this.authorizationCode +"\n";
		        	log += "start to get AT from AC at "+new Date()+"\n";
		        	// On success the token and its expiry are stored, but the stored code stays as
		        	// it was.
		        	JSONObject json = (JSONObject) ZME_Connection.request(url, parameters);
		        	Log.d("ZME_Base", "getAccessTokenFromCode - data keys: "+ (json != null ? json.names() : null));
		        	if (json != null)
		        	{
			        	setAccessToken(context, json.getString("access_token"));
						log += "AT got from server: "+accessToken + "at "+new Date()+"\n";
						setAccessExpiresIn(context, json.getLong("expires"));
		        	}
		        	if (debug)
		        	{
		        		Log.d("ZME_Base", log);
		        	}
					
					Bundle values = new Bundle();
					if (state != null && !state.equals("")) {
						values.putString("state", state);
					}
					
					if (dialogListener != null) {
						try {
							ZmeManager.getInstance(context).sendWithAction(context, getAppname(), getAccessToken(), ZmeManager.secondaryAction, true);
						} catch (Exception e) {}
						dialogListener.onComplete(values);
					}
				} 
				catch (JSONException ex)
				{
					ZME_Base.this.authorizationCode = "";
					if (dialogListener != null) {
		        		dialogListener.onZmeError(new ZME_Error("JSON decode error", -10001));
		        	}
				}
				catch (ZME_Error ex)
				{
					// Codes for a logged-out user, an expired code or a failed application check
					// also log out, so the next session check starts from nothing.
					ZME_Base.this.authorizationCode = "";
					if (ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_USER_HAD_LOGGED_OUT || ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED || ex.getErrorCode() == ZME_Error.ZOAUTH_ERR_WRONG_VALIDATE_APLLICATION)
		        	{
						logout(context);
		        	}
					
					if (dialogListener != null) {
		        		dialogListener.onZmeError(ex);
		        	}
				}
				catch (Exception ex)
				{
					ZME_Base.this.authorizationCode = "";
					Log.d("ZME_Base", "Has exception",ex);
					if (dialogListener != null) {
		        		dialogListener.onZmeError(new ZME_Error("Cannot get access token from Code"));
		        	}
				}
				
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Adds display, lang and, for oauth2/authorize, type and client_id to the bundle, signs it,
	 * and appends it as the query string. Any exception is logged and gives an empty string.
	 */
	private String buildDialogUrl(Context context, Bundle parameters, String action) {
		try {
			String endpoint = ZME_Base.DIALOG_BASE_URL + action;
			parameters.putString("display", "touch");
			
			if (action.equals("oauth2/authorize")) {
				// The authorize action also needs type and client_id
				parameters.putString("type", "user_agent");
				parameters.putString("client_id", apiKey);
			}
			
			parameters.putString("lang", lang.toString());
			
			// Signing runs after the last parameter is added and before the bundle becomes the
			// query string.
			signBundle(context.getApplicationContext(), parameters);
			endpoint += "?" + AppUtils.bundleToQuery(parameters);
			return endpoint;
		} catch (Exception e) {
			Log.e("ZME_Base", "buildAuthorizationUrl: " + e.getMessage());
			return "";
		}
	}
	
	public final boolean isFullscreen() {
		return fullscreen;
	}
	
	/**
	 * The three loaders read the same file and keys the setters write; a missing expiry reads as
	 * -1, which the session check treats as expired.
	 */
	private static String loadAccessToken(Context context) {
		return context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-at", null);
	}
	
	private static long loadAccessExpires(Context context) {
		return context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getLong("zme-ate", -1);
	}
	
	private static String loadAuthorizationCode(Context context) {
		return context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-ac", null);
	}
	
	/**
	 * Never returns null, so the value can go straight into request maps and bundles.
	 */
	public final String getsPk() {
		return this.sPk == null?"":this.sPk;
	}
	
	/**
	 * Same value as getsPi, under the name of the request parameter it fills.
	 */
	public final String getMzt() {
		return this.getsPi();
	}
	
	public final String getsPi() {
		return this.sPi == null?"":this.sPi;
	}
	
	/**
	 * True only when an active network exists and reports itself connected; any exception while
	 * asking counts as no network.
	 */
	private static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			
			if (info != null && info.isConnected()) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Static and taking a Context, so it does not override Object.finalize and is never called by
	 * the garbage collector; callers invoke it to hand shutdown to ZmeManager.
	 */
	public static void finalize(Context context)
	{
		ZmeManager manager = ZmeManager.getInstance(context);
		if (manager != null)
		{
			manager.finalize();
		}
	}
	
	/**
	 * Passes a received intent, with the app name and the current token, which may be null, to
	 * ZmeTracker.trackIntent.
	 */
	public final void ir_onreceive(Context context, Intent intent) 
	{
		ZmeTracker.trackIntent(context, intent, getAppname(), getAccessToken());
	}
}
