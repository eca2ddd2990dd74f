/*
 * Base class for the graph API wrappers: it runs one HTTP call per request on a new background
 * thread and reports the outcome through a RequestListener. Subclasses build a full URL by
 * appending one of the endpoint suffixes below to a base URL from ZME_Base, put the access token
 * from zmeBase into a parameter map, and call one of the two request overloads. The plain overload
 * goes through ZME_Connection.request, and the upload overload goes through ZME_Connection.upload.
 * Both return to the caller at once, and every listener callback they make runs on the spawned
 * thread.
 */
package com.android.zing.api;

import android.content.Context;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Connection;
import com.android.zing.ZME_Error;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONException;

public class ZME_ASyncGraphAPI
{
	/**
	 * Shared with subclasses, which read the access token and app name from it; the plain request
	 * overload also uses it to log out. It stays null when the no-argument constructor is used.
	 */
	ZME_Base zmeBase;
    /**
     * Relative paths with no leading slash; for example, a subclass forms GRAPH_BASE_URL +
     * "me/info".
     */
    protected final String meInfoEndpoint = "me/info"; 
    protected final String meFriendsEndpoint = "me/friends"; 
    protected final String userInfoEndpoint = "user/info"; 
    protected final String isFanOfEndpoint = "me/isfanof"; 
    protected final String photoUploadEndpoint = "photo/upload";
    protected final String inviteEndpoint = "social/invite";
    protected final String inviteWithPicsEndpoint = "social/invitewithpics";
    protected final String shareEndpoint = "social/share";
    protected final String postEndpoint = "social/post";
    protected final String postWithPicsEndpoint = "social/postwithpics";
    protected final String isFriendsEndpoint = "social/isfriends";
    protected final String addFriendRequestEndpoint = "social/addfriendrequest";

	/**
	 * Leaves zmeBase null, so subclass methods that read the token from it cannot work on an
	 * instance built this way.
	 */
	public ZME_ASyncGraphAPI()
	{

	}
	
	public ZME_ASyncGraphAPI(ZME_Base zmeBase)
	{
		this.zmeBase = zmeBase;
	}
	
    /**
     * A null listener is allowed; the request still runs and its result is dropped.
     */
    protected final void request(final Context ctx, final String endpoint, final HashMap<String, String> params, final RequestListener listener)
    {
    	Log.d("ZME_ASyncGraphAPI", ">>>> ZME_ASyncGraphAPI :: request");

        // A new unpooled thread is started for every call, so several requests can run at once and
        // finish in any order.
        new Thread()
        {
            public void run()
            {
                try
                {
                	// A null params map throws here, inside the try, and is reported through
                	// onNullPointerException.
                	Log.d("ZME_ASyncGraphAPI", "before request to server :: endpoint : " + endpoint + " - params: " + params.keySet());
                	
                    Object response = ZME_Connection.request(endpoint, params);
                    
                    // A null response also throws here, so it reaches onNullPointerException
                    // instead of onComplete.
                    Log.d("ZME_ASyncGraphAPI", "response from server : " + response.toString());
                    
                    if (listener == null)
                    {
                        return;
                    }
                    
                    // Runs on the background thread, not the Android main thread, so the listener
                    // must post any UI work back itself.
                    listener.onComplete(response);
                }
                catch (NullPointerException e)
                {
                    if (listener != null)
                    {
                        listener.onNullPointerException(e);
                    }
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    if (listener != null)
                    {
                        listener.onFileNotFoundException(e);
                    }

                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    if (listener != null)
                    {
                        listener.onMalformedURLException(e);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if (listener != null)
                    {
                        listener.onIOException(e);
                    }
                }
                catch (HttpException e)
                {
                    e.printStackTrace();
                    if (listener != null)
                    {
                        listener.onHttpException(e);
                    }
                }
                catch (ZME_Error e)
                {
                	// Logging out happens before the listener hears of the error. Any exception
                	// from logout, including a null zmeBase, is swallowed, so onZmeError is still
                	// delivered.
                	try
                	{
	                	// these error codes mean the session is no longer valid
	                	if (e.getErrorCode() == ZME_Error.ZOAUTH_ERR_ACCESSTOKEN_EXPIRED || e.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED)
	                	{
	                		zmeBase.logout(ctx);
	                	}
                	}
                	catch (Exception ex){}
                	

                    if (listener != null)
                    {
                        listener.onZmeError(e);
                    }
                }
            }
            
        }.start();
        
        // Logged as soon as the thread is started, normally before the server has answered.
        Log.d("ZME_ASyncGraphAPI", "<<<< ZME_ASyncGraphAPI :: request");
    }

    /**
     * Upload variant. As in the other overload, a null listener is allowed. The listener is also
     * handed to the upload for progress callbacks. Here a ZME_Error never triggers logout, and
     * HttpException is not caught.
     */
    protected final void request(final File uploadFile, final String endpoint, final HashMap<String, String> params, final RequestListener listener, final int bufferSize)
    {
    	Log.d("ZME_ASyncGraphAPI", ">>>> ZME_ASyncGraphAPI :: request");

        new Thread()
        {
            public void run()
            {
                try
                {
                	Log.d("ZME_ASyncGraphAPI", "before request to server :: endpoint : " + endpoint + " - params: " + params.keySet());
                	
                    // The same listener is passed into the upload along with the buffer size, so
                    // the upload can report progress through it on this thread.
                    Object response = ZME_Connection.upload(uploadFile, endpoint, params, listener, bufferSize);
                    
                    Log.d("ZME_ASyncGraphAPI", "response from server : " + response.toString());
                    
                    if (listener != null)
                    {
                        listener.onComplete(response);
                    }
                }
                catch (NullPointerException e)
                {
                    if (listener != null)
                    {
                        listener.onNullPointerException(e);
                    }
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    if (listener != null)
                    {
                        listener.onFileNotFoundException(e);
                    }
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    if (listener != null)
                    {
                        listener.onMalformedURLException(e);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if (listener != null)
                    {
                        listener.onIOException(e);
                    }
                }
                catch (ZME_Error e)
                {
                    if (listener != null)
                    {
                        listener.onZmeError(e);
                    }
                }
            }
            
        }.start();
        
        Log.d("ZME_ASyncGraphAPI", "<<<< ZME_ASyncGraphAPI :: request");
    }

    /**
     * The two request methods only ever call onComplete and the exception callbacks for the
     * failures they catch. The progress and cancel methods are reached only through whatever
     * ZME_Connection.upload does with the listener.
     */
    public interface RequestListener
    {
        /**
         * Called when a request completes with the given response.
         *
         * Executed by a background thread: DO NOT perform any strong reference
         * to views or you risks leaks.
         */
        public void onComplete(Object response);

        public void onZmeError(ZME_Error e);

        public void onIOException(IOException e);

        public void onFileNotFoundException(FileNotFoundException e);

        public void onProgressError(String message);

        public void onProgressStarted(long size);

        public int onProgress(int progress);

        public void onCancelUpload();

        public void onMalformedURLException(MalformedURLException e);

        public void onProgressFinished();

        void onNullPointerException(NullPointerException e);

        void onHttpException(HttpException e);

        void onJsonException(JSONException e);

    }
}
