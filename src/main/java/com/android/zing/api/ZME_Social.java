/*
 * Wraps the social endpoints, which post, share, invite and check friendships. Each method builds
 * the URL as SOCIAL_BASE_URL plus an endpoint suffix plus "/@" plus the app name from zmeBase. It
 * fills a map with the access token, the caller's values and the state string, and passes it to
 * the inherited asynchronous request. Results arrive later on a background thread through the
 * listener. isFriend and addFriendRequest may instead return without sending anything and without
 * calling the listener.
 */
package com.android.zing.api;

import android.content.Context;
import android.util.Log;

import com.android.zing.ZME_Base;

import java.util.HashMap;
import java.util.List;

public class ZME_Social extends ZME_ASyncGraphAPI
{
	public ZME_Social(ZME_Base zmeBase)
	{
		super(zmeBase);		
	}
	
	public void invite(Context context, int uidTo, String link, String encodedState, RequestListener listener)
	{
		Log.d("ZME_Social", ">>>> ZME_Social :: invite");

		// For example, with app name "demo" the URL ends in "social/invite/@demo".
		String endpoint = ZME_Base.SOCIAL_BASE_URL + inviteEndpoint + "/@" + zmeBase.getAppname();
		
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	params.put("access_token", zmeBase.getAccessToken());
    	// The numeric id is sent as its decimal string, so 42 becomes "42".
    	params.put("uidTo", String.valueOf(uidTo));
    	params.put("link", link);
    	// The state is sent exactly as given; any encoding is up to the caller.
    	params.put("state", encodedState);
    	
    	this.request(context, endpoint, params, listener);

		Log.d("ZME_Social", "<<<< ZME_Social :: invite");
	}
	
	public void inviteWithPics(Context context, int uidTo, String link, String actionLink, String urlImages, String encodedState, RequestListener listener)
	{
		Log.d("ZME_Social", ">>>> ZME_Social :: inviteWithPics");

		String endpoint = ZME_Base.SOCIAL_BASE_URL + inviteWithPicsEndpoint + "/@" + zmeBase.getAppname();
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	params.put("access_token", zmeBase.getAccessToken());
    	params.put("uidTo", String.valueOf(uidTo));
    	params.put("link", link);
    	// All image URLs travel as one string under the key "urlImgs"; no joining or splitting is
    	// done here.
    	params.put("urlImgs", urlImages);
    	params.put("actionLink", actionLink);
    	params.put("state", encodedState);

    	this.request(context, endpoint, params, listener);
    	
		Log.d("ZME_Social", "<<<< ZME_Social :: inviteWithPics");
	}
	
	public void share(Context context, String name, String title, String description, String urlImg, String titleLink, String actionLink, String encodedState, RequestListener listener)
	{
		Log.d("ZME_Social", ">>>> ZME_Social :: share");
		
		String endpoint = ZME_Base.SOCIAL_BASE_URL + shareEndpoint + "/@" + zmeBase.getAppname();
		
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	params.put("access_token", zmeBase.getAccessToken());
    	params.put("name", name);
    	params.put("title", title);
    	params.put("description", description);
    	params.put("urlImg", urlImg);
    	// titleLink is sent under the key "link", the same key that invite uses for its link.
    	params.put("link", titleLink);
    	params.put("actionLink", actionLink);
    	params.put("state", encodedState);
    	
    	this.request(context, endpoint, params, listener);
    	
		Log.d("ZME_Social", "<<<< ZME_Social :: share");
	}
	
	public void post(Context context, String name, String title, String description, String urlImg, String titleLink, String actionLink, String encodedState, boolean isWide, RequestListener listener)
	{
		Log.d("ZME_Social", ">>>> ZME_Social :: post");

		String endpoint = ZME_Base.SOCIAL_BASE_URL + postEndpoint + "/@" + zmeBase.getAppname();
		
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	params.put("access_token", zmeBase.getAccessToken());
    	params.put("name", name);
    	params.put("title", title);
    	params.put("description", description);
    	params.put("urlImg", urlImg);
    	params.put("link", titleLink);
    	params.put("actionLink", actionLink);
    	params.put("state", encodedState);
    	
    	// When isWide is false, "wide" is left out of the map entirely rather than being sent as
    	// "0".
    	if (isWide)
    	{
        	params.put("wide", "1");
    	}

		this.request(context, endpoint, params, listener);
    	
		Log.d("ZME_Social", "<<<< ZME_Social :: post");
	}
	
	public void postWithPics(Context context, String title, String urlImages, String imageLink, String actionLink, String encodedState, RequestListener listener)
	{
		Log.d("ZME_Social", ">>>> ZME_Social :: postWithPics");

		String endpoint = ZME_Base.SOCIAL_BASE_URL + postWithPicsEndpoint + "/@" + zmeBase.getAppname();

    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	params.put("access_token", zmeBase.getAccessToken());
    	params.put("title", title);
    	params.put("urlImgs", urlImages);
    	params.put("link", imageLink);
    	params.put("actionLink", actionLink);
    	params.put("state", encodedState);

    	this.request(context, endpoint, params, listener);
    	
		Log.d("ZME_Social", "<<<< ZME_Social :: postWithPics");
	}
	
	public void isFriend(Context context, List<Integer> uIds, String encodedState, RequestListener listener)
	{
		Log.d("ZME_Social", ">>>> ZME_Social :: isFriend");
		
		// A null or empty list sends no request and never calls the listener, so the caller gets
		// no result at all.
		if (uIds != null && uIds.size() != 0)
    	{
    		StringBuilder builder = new StringBuilder();
    		
    		for (Integer uId : uIds) 
    		{
    			// Because String.valueOf receives an Integer, a null element is written as the
    			// text "null".
    			builder.append(String.valueOf(uId));
    			builder.append(",");
			}
    		
    		// The list is non-empty here, so at least one comma was appended. For [12, 34] the
    		// builder holds "12,34," with length 6, and deleting from 5 to 6 leaves "12,34".
    		int index = builder.length();
    		
    		// drop the trailing separator
    		builder.delete(index - 1, index);
    		
        	String userIds = builder.toString();

    		String endpoint = ZME_Base.SOCIAL_BASE_URL + isFriendsEndpoint + "/@" + zmeBase.getAppname();
    		
        	HashMap<String, String> params = new HashMap<String, String>();
        	
        	params.put("access_token", zmeBase.getAccessToken());
        	params.put("userIds", userIds);
        	params.put("state", encodedState);
        	
        	this.request(context, endpoint, params, listener);    		
    	}
		
		Log.d("ZME_Social", "<<<< ZME_Social :: isFriend");		
	}
	
	public void addFriendRequest(Context context, int uidTo, String encodedState, RequestListener listener)
	{
		Log.d("ZME_Social", ">>>> ZME_Social :: addFriendRequest");
		
		// Zero or negative ids are dropped silently, with no request and no listener callback.
		if (uidTo > 0)
    	{
    		String endpoint = ZME_Base.SOCIAL_BASE_URL + addFriendRequestEndpoint + "/@" + zmeBase.getAppname();
    		
        	HashMap<String, String> params = new HashMap<String, String>();
        	
        	params.put("access_token", zmeBase.getAccessToken());
        	params.put("uidTo", String.valueOf(uidTo));
        	params.put("state", encodedState);
        	
        	this.request(context, endpoint, params, listener);    		
    	}
		
		Log.d("ZME_Social", "<<<< ZME_Social :: addFriendRequest");		
	}
}
