/*
 * Opens payment screens for a logged-in user and builds their URLs. Each show/request method
 * checks that a ZME_Base is present and that its session is valid. It then puts the app id and
 * access token in a Bundle, turns that into a query string on baseUrl, and shows a history,
 * deposit or billing dialog, or a localized alert when the INTERNET permission is missing. The
 * environment passed to the constructor picks the development or production hosts. Failures are
 * logged rather than thrown.
 */
package com.android.zingcredits;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Connection;
import com.android.zing.ZME_Error;
import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.ZME_ZC_HistoryListener;
import com.android.zing.api.ZME_ASyncGraphAPI;
import com.android.zing.dialog.ZME_ZC_B_Dialog;
import com.android.zing.dialog.ZME_ZC_D_Dialog;
import com.android.zing.dialog.ZME_ZC_H_Dialog;
import com.android.zing.lang.MultiLanguage;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class ZC_ZCredits extends ZME_ASyncGraphAPI {

  public static final String ZC_DEPOSIT = "zmCredits://deposit";
  
  public static final String ZC_HISTORY = "zmCredits://history";
  
  public static final String ZC_SMS_DEPOSIT = "zmCredits://smsdeposit";
  
  static String prodBaseUrl = "https://payments.example";
  
  static String prodRedirectUrl = "https://payments.example";
  
  static String devBaseUrl = "http://dev.payments.example";

  static String devRedirectUrl = "http://dev.payments.example";
  
  /**
   * These defaults are the development hosts, and they stay in place when the environment is null
   * or is neither DEVELOPMENT nor PRODUCTION.
   */
  private String baseUrl = devBaseUrl;
  
  private String redirectUrl = devRedirectUrl;

  private ZC_Environment environment;
  
  ZME_Base zmeBase;
  
  public ZC_ZCredits(ZME_Base zmeBase, ZC_Environment env) {
    this.environment = env;
    this.zmeBase = zmeBase;
    if (this.environment == ZC_Environment.DEVELOPMENT) {
      baseUrl = devBaseUrl;
      redirectUrl = devRedirectUrl;
    } else if (this.environment == ZC_Environment.PRODUCTION) {
      baseUrl = prodBaseUrl;
      redirectUrl = prodRedirectUrl;
    }
  }

  /**
   * Sends the access token and an amount of "1" to redirectUrl plus /test/gendata through
   * ZME_Connection.request and returns the response's "data" string; a null response or any caught
   * error yields the empty string.
   */
  public String genDataForTestOnly () {
    String data = "";

    String url = redirectUrl + "/test/gendata";

    HashMap<String, String> params = new HashMap<String, String>();
    String at = zmeBase.getAccessToken();
    params.put("access_token", at);

    Log.d("ZME_ASyncGraphAPI", "genDataForTestOnly");

    params.put("amount", "1");

    try {
      Object response;
      if ((response = ZME_Connection.request(url, params)) != null) {
        // A response that is not a JSONObject fails this cast, and the Exception handler catches
        // it, leaving data empty.
        JSONObject rs = (JSONObject) response;

        if (rs != null) {
          data = rs.getString("data");
        }
      }
    } catch (Exception e) {
      Log.e("ZME_ASyncGraphAPI", "Exception in genDataForTestOnly", e);
    } catch (ZME_Error e) {
      e.printStackTrace();
      Log.e("ZME_ASyncGraphAPI", "Exception in genDataForTestOnly", e);
    }
    
    return data;
  }
  
  /**
   * Show history screen
   * 
   * @param context
   *          The Android context in which the dialog is shown.
   * @param appIdOfZingCredits
   *          The application id for the payment service
   * @param listener
   *          Callback for the ZC result
   */
  public void showHistory(
      final Context context,
      final String appIdOfZingCredits, 
      final ZME_ZC_HistoryListener listener) {
    if (this.zmeBase == null) {
      Log.i("ZME_ASyncGraphAPI", "requestDeposit => ZME_Base null");
      return;
    }
    
    // Without a valid session the method returns silently, and the listener is never handed to a
    // dialog.
    if (!this.zmeBase.isSessionValid(context)) {
      Log.i("ZME_ASyncGraphAPI", "requestDeposit => session invalid");
      return;
    }
    
    try {
      String at = zmeBase.getAccessToken();
      
      Bundle params = new Bundle();
      params.putString("appID", appIdOfZingCredits);
      params.putString("access_token", at);
      params.putString("url_redirect", ZC_ZCredits.ZC_HISTORY);
      // Yields for example baseUrl +
      // "/history?appID=...&access_token=...&url_redirect=zmCredits%3A%2F%2Fhistory&display=native&platform=android",
      // with the keys in whatever order the Bundle iterates them.
      String url = this.buildRequestUrl(params, "/history");
      
      Log.d("ZME_ASyncGraphAPI", "request URL for ZME_Base built");
      
      // The permission check comes after the URL is built, so a missing INTERNET permission shows
      // only the localized alert and no dialog.
      if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
        ZC_ZCredits.showAlert(context, "Error", MultiLanguage.getInstance().lang_requireInternet(zmeBase.getCurrentLang()));
      } else {
        
        ZME_ZC_H_Dialog dialog = null;
        // Fullscreen is assumed unless zmeBase reports otherwise; the non-fullscreen path uses the
        // dialog constructor that takes an extra true argument.
        boolean isFullscreen = true;
        if (zmeBase != null) {
          isFullscreen = zmeBase.isFullscreen();
        }
        if(isFullscreen){
          dialog = new ZME_ZC_H_Dialog(context, url, listener, zmeBase.getCurrentLang());
        }else {
          dialog = new ZME_ZC_H_Dialog(context, url, listener, true, zmeBase.getCurrentLang());
        }
        dialog.show();
      }
    } catch (Exception e) {
      Log.e("ZME_ASyncGraphAPI", "Exception in showHistory", e);
    }
  }
  
  /**
   * Show deposit screen
   * 
   * @param context
   *          The Android context in which the dialog is shown.
   * @param appIdOfZingCredits
   *          The application id for the payment service
   * @param listener
   *          Callback for the ZC result
   */
  public void requestDeposit(
      final Context context,
      final String appIdOfZingCredits, 
      final ZME_ZC_DepositListener listener) {
    if (this.zmeBase == null) {
      Log.i("ZME_ASyncGraphAPI", "requestDeposit => ZME_Base null");
      return;
    }
    
    if (!this.zmeBase.isSessionValid(context)) {
      Log.i("ZME_ASyncGraphAPI", "requestDeposit => session invalid");
      return;
    }
    
    try {
      String at = zmeBase.getAccessToken();
      
      Bundle params = new Bundle();
      params.putString("appID", appIdOfZingCredits);
      params.putString("access_token", at);
      params.putString("url_redirect", ZC_ZCredits.ZC_DEPOSIT);
      // Only the "/deposit/t" path and the ZC_DEPOSIT redirect set this apart from showHistory;
      // the rest of the flow is the same.
      String url = this.buildRequestUrl(params, "/deposit/t");
      
      Log.d("ZME_ASyncGraphAPI", "request URL for ZME_Base built");
      
      if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
        ZC_ZCredits.showAlert(context, "Error", MultiLanguage.getInstance().lang_requireInternet(zmeBase.getCurrentLang()));
      } else {
        ZME_ZC_D_Dialog dialog = null;
        boolean isFullscreen = true;
        if (zmeBase != null) {
          isFullscreen = zmeBase.isFullscreen();
        }
        if(isFullscreen){
          dialog = new ZME_ZC_D_Dialog(context, url, listener, zmeBase.getCurrentLang());
        }else {
          dialog = new ZME_ZC_D_Dialog(context, url, listener,true, zmeBase.getCurrentLang());
        }
        dialog.show();
      }
    } catch (Exception e) {
      Log.e("ZME_ASyncGraphAPI", "Exception in requestDeposit", e);
    }
  }
  
  public void requestBill(
      Context context,
      final String appIdOfZingCredits, 
      final String data,
      final String state,
      ZME_ZC_BillingListener listener) {
    if (this.zmeBase == null) {
      Log.i("ZME_ASyncGraphAPI", "requestBill => ZME_Base null");
      return;
    }
    
    if (!this.zmeBase.isSessionValid(context)) {
      Log.i("ZME_ASyncGraphAPI", "requestDeposit => session invalid");
      return;
    }
    
    try {
      String at = zmeBase.getAccessToken();
      
      Bundle params = new Bundle();
      // A null state becomes "" because toQueryString encodes every value and encoding null
      // throws. data and appIdOfZingCredits get no such default, so a null in either makes
      // buildBillingRequestUrl return "".
      params.putString("state", state == null? "" : state);  
      params.putString("appID", appIdOfZingCredits);
      params.putString("data", data);
      params.putString("access_token", at);
      // "/requestform/n" is the path that makes the builder also add type=user_agent and the app
      // name.
      String url = this.buildBillingRequestUrl(params, "/requestform/n");
      Log.d("ZME_ASyncGraphAPI", "request URL for ZME_Base built");
      if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
        ZC_ZCredits.showAlert(context, "Error", MultiLanguage.getInstance().lang_requireInternet(zmeBase.getCurrentLang()));
      } else {
        ZME_ZC_B_Dialog dialog = null;
        boolean isFullscreen = true;
        if (zmeBase != null) {
          isFullscreen = zmeBase.isFullscreen();
        }
        if(isFullscreen){
          dialog = new ZME_ZC_B_Dialog(context, url, listener,zmeBase.getCurrentLang());
        }else {
          dialog = new ZME_ZC_B_Dialog(context, url, listener, true,zmeBase.getCurrentLang());
        }
        dialog.show();
      }
    } catch (Exception e) {
      Log.e("ZME_ASyncGraphAPI", "Exception in requestBill", e);
    }
  }
  
  private static void showAlert(Context context, String title, String text) {
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
    alertBuilder.setTitle(title);
    alertBuilder.setMessage(text);
    AlertDialog alert = alertBuilder.create();
    alert.show();
  }
  
  /**
   * Adds display and platform to the caller's Bundle, plus type and appname for "/requestform/n",
   * then joins baseUrl, the path and the encoded query. Any exception is logged and becomes an
   * empty URL, which the caller still passes to the dialog.
   */
  private String buildBillingRequestUrl(Bundle parameters, String apiUri) {
    try {
      String url = baseUrl + apiUri;
      parameters.putString("display", "native");
      parameters.putString("platform", "android");
      
      if(apiUri.equals("/requestform/n")){
        parameters.putString("type", "user_agent");
        parameters.putString("appname", zmeBase.getAppname());
      }
      
      
      return url + "?" + toQueryString(parameters);
    } catch (Exception e) {
      Log.e("ZME_ASyncGraphAPI", "buildBillingRequestUrl: " + e.getMessage());
      return "";
    }
  }
  
  /**
   * Follows the same steps as buildBillingRequestUrl; the callers in this class pass "/history" or
   * "/deposit/t", so the requestform branch is not taken from here.
   */
  private String buildRequestUrl(Bundle parameters, String apiUri) {
    try {
      String url = baseUrl + apiUri;
      parameters.putString("display", "native");
      parameters.putString("platform", "android");
      
      if(apiUri.equals("/requestform/n")){
        parameters.putString("type", "user_agent");
        parameters.putString("appname", zmeBase.getAppname());
      }
      
      return url + "?" + toQueryString(parameters);
    } catch (Exception e) {
      Log.e("ZME_ASyncGraphAPI", "buildBillingRequestUrl: " + e.getMessage());
      return "";
    }
  }
  
  /**
   * Joins key=value pairs with "&" and URL-encodes both sides with the platform default charset
   * via the one-argument URLEncoder.encode, so {appID="a b"} becomes "appID=a+b". A null bundle
   * gives "", and pair order follows the bundle's key iteration.
   */
  private static String toQueryString(Bundle bundle) {
    if (bundle == null)
      return "";
    StringBuilder queryString = new StringBuilder();
    boolean first = true;

    for (String key : bundle.keySet()) {
      if (first) {
        first = false;
      } else {
        queryString.append("&");
      }
      queryString.append(URLEncoder.encode(key)).append("=")
          .append(URLEncoder.encode(bundle.getString(key)));
    }

    return queryString.toString();
  }
  
  /**
   * Opens the SMS composer with the phone number and body filled in; a null context returns before
   * anything starts, and any failure, such as no activity handling the intent, is swallowed.
   */
  public static void composeSMS(Context context, String phone, String body) {
    try {
      Intent sendIntent = new Intent(Intent.ACTION_VIEW);
      sendIntent.setType("vnd.android-dir/mms-sms");
      sendIntent.putExtra("address", phone);
      sendIntent.putExtra("sms_body", body);
      if (context == null) return;
      context.startActivity(sendIntent);
    } catch (Exception e) {
    }
  }
}
