package com.android.zing.api;

import android.content.Context;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Connection;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class ZME_Photo extends ZME_ASyncGraphAPI
{
	public ZME_Photo(ZME_Base zmeBase)
	{
		super(zmeBase);
	}
	
    /**
     * upload photo to the cloud 
     * @param path of picture media which want to upload to ZME
     * @param photoDescription : description of your photo
     * @param listener
     */
    public void uploadPhoto(Context context, String path, String photoDescription, RequestListener listener)
    {
    	// new File(null) throws NullPointerException here, on the caller's thread.
    	File uploadFile = new File(path);
    	
    	this.uploadPhoto(context, uploadFile, photoDescription, listener);
    }
	
	/**
	 * A null or missing file is reported synchronously to onFileNotFoundException, and no thread
	 * is started. A null listener is allowed; the upload then runs without callbacks.
	 */
	public void uploadPhoto(Context context, File uploadFile, String photoDescription, RequestListener listener)
	{
    	if (uploadFile == null || !uploadFile.exists())
        {
            if (listener != null)
            {
                listener.onFileNotFoundException(new FileNotFoundException("path '" + uploadFile + "' not found"));
            }
            return;
        }

        Log.d("ZME_ASyncGraphAPI", ">>>> ZME_Photo :: uploadPhoto");

        String endpoint = ZME_Base.PHOTOUPLOAD_BASE_URL + photoUploadEndpoint;

    	HashMap<String, String> params = new HashMap<String, String>();
    	
		params.put("access_token", zmeBase.getAccessToken());
		params.put("description", photoDescription);
		this.request(uploadFile, endpoint, params, listener, ZME_Connection.BUFFER_SIZE);
		
        Log.d("ZME_ASyncGraphAPI", "<<<< ZME_Photo :: uploadPhoto");
	}
}
