package com.android.zing.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.zing.ZME_Base;

import java.util.HashMap;
import java.util.List;

public class ZME_User extends ZME_ASyncGraphAPI
{
	public ZME_User(ZME_Base zmeBase)
	{
		super(zmeBase);
	}
	
    /**
     * get info of user by list of uId, with fields that want to get back
     * @param context
     * @param uIds : list of integer contain uIds 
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
     * @param listener when result is returned or status of its progress
     */
    public void getInfo(Context context, List<Integer> uIds, String fields, RequestListener listener)
    {
    	Log.d("ZME_User", ">>>> ZME_User :: getMeFriendInfo");

        String endpoint = ZME_Base.GRAPH_BASE_URL + userInfoEndpoint;

    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	params.put("access_token", zmeBase.getAccessToken());
    	// Unlike ZME_Social.isFriend, there is no guard here. A null uIds throws
    	// NullPointerException on the caller's thread before any request starts. An empty list
    	// sends an empty "uids". For [12, 34] the value is "12,34".
    	params.put("uids", TextUtils.join(",",  uIds.toArray()));
    	// Same field names as ZME_Me.getInfo, passed through unchanged.
    	params.put("fields", fields);
        
    	this.request(context, endpoint, params, listener);
    	
		Log.d("ZME_User", "<<<< ZME_User :: getMeFriendInfo");
    }	
}
