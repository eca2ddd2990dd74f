package com.android.zing.api;

import android.content.Context;
import android.util.Log;

import com.android.zing.ZME_Base;

import java.util.HashMap;

public class ZME_Me extends ZME_ASyncGraphAPI
{
	public ZME_Me(ZME_Base zmeBase)
	{
		super(zmeBase);
	}
	
	/**
	 * get info of person logging in app now
	 * @param context
	 * @param fields : is array kind String contain some information as follow: 
	 * 					   uId: UID of this user 
	 *					   name: ZME Name of this user 
	 *					   avatar - profile photo 
	 *					   gender 
	 *					   region - Region of this user 
	 *					   age Age of this user 
	 *					   location : ZME : Location of this user 
	 *					   friendCount Count of this user's friend 
	 *					   zineCount Count of this user's zine 
	 *					   profileURL The URL of this user 
	 *					   socialId 
	 *					   gsku: GSKU of this user (depend on appname) 
	 *					   isFan : Is fan of this user (depend on appname)
	 * @param listener
	 */
	public void getInfo(Context context, String fields, RequestListener listener)
	{
		Log.d("ZME_ASyncGraphAPI", ">>>> ZME_Me :: getInfo");
		
		// Plain concatenation, so GRAPH_BASE_URL is expected to end with a slash.
		String endpoint = ZME_Base.GRAPH_BASE_URL + meInfoEndpoint;
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		// The token is read now, on the caller's thread. A token refreshed after this call is not
		// seen by the request already started.
		params.put("access_token", zmeBase.getAccessToken());
		// Passed through unchanged. The caller builds the field list in the form the server
		// expects.
		params.put("fields", fields);
		
		this.request(context, endpoint, params, listener);
		
		Log.d("ZME_ASyncGraphAPI", "<<<< ZME_Me :: getInfo");
	}
	
	/**
	 * get info of friend of user logging in app now
	 * @param context
	 * @param listener
	 */	
	public void getFriends(Context context, RequestListener listener)
	{
		Log.d("ZME_ASyncGraphAPI", ">>>> ZME_Me :: getFriends");
		
		String endpoint = ZME_Base.GRAPH_BASE_URL + meFriendsEndpoint;	
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		// The access token is the only parameter. Friends of the logged-in user are returned.
		params.put("access_token", zmeBase.getAccessToken());
		
		this.request(context, endpoint, params, listener);
		
		Log.d("ZME_ASyncGraphAPI", "<<<< ZME_Me :: getFriends");
	}
	
	/**
	 * check user logging in is fan of ZME username
	 * @param context
	 * @param zmeUsername : profile name of ZME user
	 * @param listener
	 */
	public void isFanOf(Context context, String zmeUsername, RequestListener listener)
	{
		Log.d("ZME_ASyncGraphAPI", ">>>> ZME_Me :: isFanOf");
		
		String endpoint = ZME_Base.GRAPH_BASE_URL + isFanOfEndpoint;	
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("access_token", zmeBase.getAccessToken());
		// Sent under the key "profile", not "username".
		params.put("profile", zmeUsername);
		
		this.request(context, endpoint, params, listener);
		
		Log.d("ZME_ASyncGraphAPI", "<<<< ZME_Me :: isFanOf");
	}
}
