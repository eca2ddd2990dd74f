/*
 * Posts form requests and multipart file uploads to the Graph API endpoints through one
 * HttpClient. That client is built in the static initializer over a thread-safe connection
 * manager, with HTTP/1.1, UTF-8 and 30-second timeouts. doRequest adds version and platform fields
 * to the caller's map and returns the raw body. request and upload both read a JSON envelope. A
 * zero error_code returns the "data" value, and any other code becomes a ZME_Error carrying the
 * server's message, type and code.
 */
package com.android.zing;

import android.util.Log;

import com.android.zing.api.ZME_ASyncGraphAPI;
import com.android.zing.multipart.MultipartEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;


public final class ZME_Connection {

	protected static final String multipartContentType = "multipart/form-data; boundary="
			+ MultipartEntity.BOUNDARY;
	/**
	 * Each part opens with "--" + boundary + CRLF, and the body ends with the same boundary
	 * followed by "--", as multipart/form-data requires.
	 */
	protected static final String partBoundary = "--"
			+ MultipartEntity.BOUNDARY + "\r\n";
	protected static final String closeBoundary = "--"
			+ MultipartEntity.BOUNDARY + "--\r\n";

	public static final int BUFFER_SIZE = 4096;
	private static HttpClient sharedHttpClient = null;
	static {
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

		sslSocketFactory
				.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		// Expect-continue is off, so the body goes out right after the headers instead of waiting
		// for a 100 Continue reply.
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", sslSocketFactory, 443));

		// The thread-safe manager pools connections so the single shared client can serve calls
		// from several threads at once.
		ThreadSafeClientConnManager tccm = new ThreadSafeClientConnManager(
				params, schReg);
		sharedHttpClient = new DefaultHttpClient(tccm, params);

	}

	/**
	 * The caller's map is modified: _ver, _client_ver and platform are written into it, replacing
	 * any values already under those keys. The map must be non-null. HTTP, protocol and I/O
	 * exceptions pass straight to the caller.
	 */
	public static String doRequest(String endpoint, Map<String, String> parameters)
			throws HttpException, ClientProtocolException, IOException {
		HttpClient httpClient = getHttpClient();

		parameters.put("_ver", ZME_Base.GRAPHAPI_VERSION);
		parameters.put("_client_ver", ZME_Base.CLIENT_GRAPHAPI_VERSION);
		parameters.put("platform", "android");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String toSign = "";
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			// Form fields are added in the map's iteration order.
			nameValuePairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			toSign += e.getKey() + "="
					+ URLEncoder.encode(e.getValue()) + "&";
		}

		HttpPost post = buildPostRequest(endpoint, nameValuePairs);

		Log.d("ZME_Connection", "doRequest-"+endpoint+"?");

		// The response body is returned as text whatever the HTTP status; request reads success or
		// failure from the JSON.
		HttpResponse httpResponse = httpClient.execute(post);
		HttpEntity he = httpResponse.getEntity();
		return EntityUtils.toString(he);
	}
	
	/**
	 * For example, the body {"error_code":-13,"error_message":"x"} throws ZME_Error("x", "", -13),
	 * which matches ZOAUTH_ERR_ACCESSTOKEN_EXPIRED. A missing error_message gives "unknown error",
	 * and a missing error_type gives "".
	 */
	public static Object request(String endpoint,
			Map<String, String> parameters) throws HttpException,
			ClientProtocolException, IOException, ZME_Error {

		Log.d("ZME_Connection", ">>>> ZME_Connection :: do request with endpoint '" + endpoint+"'");
		long start = System.currentTimeMillis();
		// This call sits outside the try, so network exceptions from doRequest reach the caller
		// unwrapped rather than as code -10001.
		String resp = doRequest(endpoint, parameters);
		
		Object result = null;
		JSONObject json;
		// Unparsable JSON, or a missing error_code or data field, becomes a ZME_Error with code
		// -10001.
		try {
			Log.d("ZME_Connection", ">>>> ZME_Connection:: response => " + resp);
			json = parseJson(resp);

			if (json != null) {
				Long err_code = json.getLong("error_code");
				if (err_code != 0) {
					String err_type = "";
					if (json.has("error_type")) {
						err_type = json.getString("error_type");
					}
					String err_msg = "unknown error";
					if (json.has("error_message")) {
						err_msg = json.getString("error_message");
					}

					throw new ZME_Error(err_msg, err_type, err_code.intValue());

				} else {
					result = json.get("data");
				}
			} else {
				throw new ZME_Error("response null", -9999);
			}

		} catch (ZME_Error e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ZME_Error("JSON decode error", -10001);
		}

		long elapse = System.currentTimeMillis() - start;
		Log.d("ZME_Connection", "<<<< ZME_Connection :: do request with endpoint '" + endpoint+"'"+"-elapse="+elapse+" msecs");
		
		return result;

	}

	public static Object upload(File aFile, String endpoint,
			Map<String, String> params, ZME_ASyncGraphAPI.RequestListener listener, int bufferSize)
			throws ZME_Error, IOException {
		
		Log.d("ZME_Connection", ">>>> ZME_Connection :: do upload with endpoint '" + endpoint+"'");
		
		long start = System.currentTimeMillis();
		
		if (aFile.canRead()) {
			FileInputStream fIn;
			try {
				fIn = new FileInputStream(aFile);
			} catch (Exception e) {				
				// A failure to open the file becomes code -100005, with "upload" as the message
				// and the exception text as the error type.
				throw new ZME_Error("upload", e.getMessage(), -100005);
			}
			int length = (int) aFile.length();
			byte[] bytes = new byte[length];
			int bytesRead = fIn.read(bytes);
			fIn.close();
		}

		
		String fullName = aFile.getAbsolutePath();
		// The name is taken after the last '/' and the extension after the last '.'. For example,
		// "/sdcard/pic.jpg" gives "pic.jpg" and "jpg", which makes the type "image/jpg". With no
		// dot, lastIndexOf returns -1, so ext becomes the whole path.
		String photoName = fullName.substring(fullName.lastIndexOf("/")+1);
		String ext = fullName.substring(fullName.lastIndexOf(".")+1);
		
		String txtResponse = "";
		Object o = null;
		

		HttpClient httpClient = getHttpClient();
		try {
			String sPostDataEntityString = buildMultipartBody(params);

			StringBuilder sb = new StringBuilder();
			sb.append(partBoundary);
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append("file");
			sb.append("\"; filename=\"");
			sb.append(photoName);
			sb.append("\"\r\n");
			sb.append("Content-Type: ");
			sb.append("image/");
			sb.append(ext);
			sb.append("\r\n\r\n");

			// Text fields are encoded as UTF-8, while the file part header and the closing
			// boundary use the platform default charset.
			byte[] afterFileDataBytes = sPostDataEntityString.getBytes("UTF-8");
			byte[] beforeFileDataBytes = sb.toString().getBytes();
			// The leading CRLF ends the file content before the closing boundary line.
			byte[] endingBoundaryBytes = ("\r\n" + ZME_Connection.closeBoundary).getBytes();

			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(endpoint);
			// The file, the three byte blocks and bufferSize are handed to MultipartEntity, which
			// produces the request body.
			MultipartEntity entity = new MultipartEntity(aFile, beforeFileDataBytes, afterFileDataBytes,
					endingBoundaryBytes, bufferSize);

			entity.setListener(listener);
			httpPost.setEntity(entity);

			
			HttpResponse response = httpClient.execute(httpPost, localContext);
			
			txtResponse = EntityUtils.toString(response.getEntity());
			
			
			JSONObject json = parseJson(txtResponse);

			if (json != null) {
				Long err_code = json.getLong("error_code");
				if (err_code != 0) {
					String err_type = "";
					if (json.has("error_type")) {
						err_type = json.getString("error_type");
					}
					String err_msg = "unknown error";
					if (json.has("error_message")) {
						err_msg = json.getString("error_message");
					}

					// Like request, a nonzero error_code throws ZME_Error with the server's
					// message, type and code. Being a Throwable, it passes the catch clauses below
					// untouched.
					throw new ZME_Error(err_msg, err_type, err_code.intValue());
				} else {
					o = json.get("data");
				}
			} else {
				throw new ZME_Error("response null", -9999);
			}
		} catch (ClientProtocolException e) {
			throw new ZME_Error("resp='"+txtResponse + "-" + e.getMessage(), "httpclient-ClientProtocolException", -100005);
		} catch (IOException e) {
			throw new ZME_Error("resp='"+txtResponse + "-" + e.getMessage(), "httpclient-IOException", -100005);
		} catch (Exception e) {
			throw new ZME_Error("resp='"+txtResponse + "-" + e.getMessage(), "httpclient-Exception", -100005);
		}
		
		long elapse = System.currentTimeMillis() - start;
		Log.d("ZME_Connection", "<<<< ZME_Connection :: do upload with endpoint '" + endpoint+"'"+"-elapse="+elapse+" msecs");
		return o;
	}

	/**
	 * Each entry becomes "--boundary CRLF Content-Disposition: form-data; name="key" CRLF CRLF
	 * value CRLF". A null or empty map yields "".
	 */
	private static String buildMultipartBody(Map<String, String> parameters) {
		StringBuilder sbPostDataEntity = new StringBuilder();
		try {
			if (parameters != null && parameters.size() > 0) {
				for (String key : parameters.keySet()) {
					String value = parameters.get(key);
					sbPostDataEntity.append(ZME_Connection.partBoundary);
					sbPostDataEntity.append("Content-Disposition: form-data; name=\"");
					sbPostDataEntity.append(key);
					sbPostDataEntity.append("\"\r\n\r\n");
					sbPostDataEntity.append(value);
					sbPostDataEntity.append("\r\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbPostDataEntity.toString();
	}

	private static HttpPost buildPostRequest(String endpoint,
			List<NameValuePair> nameValuePairs) throws HttpException {
		HttpPost post = new HttpPost(endpoint);
		try {
			// An UnsupportedEncodingException from the UTF-8 form entity is rethrown as
			// HttpException.
			HttpEntity e = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			post.setEntity(e);
		} catch (UnsupportedEncodingException e) {
			Log.d("ZME_Connection", "Got exception in getPostEntity(). Cannot initialize parameter for post request!");
			e.printStackTrace();
			throw new HttpException("Unable to initialize POST request");
		}
		return post;
	}

	private static JSONObject parseJson(String response)
			throws ParseException, JSONException, IOException {
		// Malformed text throws JSONException, which request and upload turn into ZME_Error.
		return new JSONObject(response);
	}



	/**
	 * Every caller gets the same static client, so its connection settings apply to all requests.
	 */
	public static HttpClient getHttpClient() {
		return sharedHttpClient;
	}

}
