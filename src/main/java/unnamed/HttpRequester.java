package unnamed;

import android.util.Log;

import com.android.zing.ZME_RequestMethodEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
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
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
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

/**
 * Singleton that runs GET and POST requests over one shared static connection manager. Each
 * request builds its own HttpClient, and the client is dropped once the request ends.
 */
final class HttpRequester {

	public static String logTag = "ZME_Request";
	
	public static int connectTimeout = 30 * 1000;
	
	public static int socketTimeout = 30 * 1000;
	
	public static int idleTimeout = 20 * 1000;
	
	private static HttpParams httpParams;
	
	private static ClientConnectionManager connectionManager = null;
	
	private HttpClient httpClient = null;
	
	private boolean debugEnabled = false;
	
	private static HttpRequester instance = null;

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static HttpRequester getInstance(){
		if (instance == null)
			instance = new HttpRequester();
		return instance;
	}
	
	/**
	 * Prepare HttpParams to connection
	 */
	static {	

		//make parameters
		httpParams = new BasicHttpParams();
		// Without this, a POST would send "Expect: 100-continue" and wait for an interim reply
		// before sending its body.
		httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1); 
		HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		// These repeat the two timeouts set above. The static block runs once, so changing those
		// fields later does not change the timeouts.
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
	
		//make thread safe client connection manager
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		// Certificate host names are matched the way browsers match them, including wildcard
		// names.
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		
		//init client connection manager
		connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
	}

	/**
	 * Do request to given URL with given params
	 * @param url
	 * @param method
	 * @param params
	 * @param debugEnabled
	 * @return string content if request succeed, otherwise return ""
	 * @throws HttpException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public final String request(String url, ZME_RequestMethodEnum method, Map<String, String> params, boolean debugEnabled) throws HttpException, ClientProtocolException, IOException{
		// Kept in an instance field so logDebug can see it. The instance is shared, so the flag
		// from the most recent call applies.
		this.debugEnabled = debugEnabled;
		//prepare to receive the response
		String responseString = "";
		//get content of http response
		InputStream responseInput = null;
		//prepare a stream to read gzip
		GZIPInputStream responseInputStream = null;

		long startRequest = System.currentTimeMillis();
		
		try {	
			//initialize http client if null
			if (httpClient == null){
				// The finally block sets httpClient to null after every request, so this runs on
				// every call. Every client uses the same static connection manager.
				httpClient = new DefaultHttpClient(connectionManager, httpParams);
			}
			
			//prepare a http client to execute request
			HttpClient client = httpClient;
			
			HttpResponse response;
			HttpEntity httpEntity;
			//check the http method
			//made a get request
			if (method == ZME_RequestMethodEnum.GET){
				//make get url
				String httpGetURL = url + "?" + buildQueryString(params);
				logDebug("url=" + httpGetURL);
				HttpGet httpGet = new HttpGet(httpGetURL);
				//get gzip
		        httpGet.setHeader("Accept-Encoding", "gzip");
		        //set user agent
		        httpGet.setHeader("User-Agent", "ZingMe");
		        //execute the get request
				response = client.execute(httpGet);
				//when request finish
				long endRequest = System.currentTimeMillis();
				// Time until the response headers arrive. Reading the body is not included.
				long duration = endRequest - startRequest;
				httpEntity = response.getEntity();
				responseInput = httpEntity.getContent();
                Header contentEncoding = httpEntity.getContentEncoding();
            	//check request debug enabled then show receive time
            	if (debugEnabled) {
    				Log.d(logTag, "Do get url='" + url + "' take " + duration + " msec");
    			}
            	//if response has gzip
	            //wrap response with gzip if contain gzip in response header
	            if(contentEncoding != null && contentEncoding.getValue().equals("gzip")){	            
	            	// Only an exact "gzip" Content-Encoding is decompressed. Any other value is
	            	// read as plain text.
	            	responseInputStream = new GZIPInputStream(responseInput);
	            	responseString = readStream(responseInputStream);
	            } else {
	            	//just read stream of http response
	            	//read http response
	            	responseString = readStream(responseInput);
	            }
			} else {
				//create post request
				HttpPost httpPost = createPostRequest(url, params);
				//check is not null
				if (httpPost == null){
					//post request given encounter error
					if (debugEnabled){
						Log.d(logTag, "httpPost null");
					}
					return "";
				}
				
				//execute to get response
				response = client.execute(httpPost);
				//when request finish
				long endRequest = System.currentTimeMillis();
				long duration = endRequest - startRequest;
				httpEntity = response.getEntity();
				responseInput = httpEntity.getContent();
                Header contentEncoding = httpEntity.getContentEncoding();
            	//check request debug enabled then show receive time
            	if (debugEnabled) {
    				Log.d(logTag, "Do get url='" + url + "' take " + duration + " msec");
    			}
            	//if response has gzip
	            //wrap response with gzip if contain gzip in response header
	            if(contentEncoding != null && contentEncoding.getValue().equals("gzip")){	            
	            	responseInputStream = new GZIPInputStream(responseInput);
	            	responseString = readStream(responseInputStream);
	            } else {
	            	//just read stream of http response
	            	//read http response
	            	responseString = readStream(responseInput);
	            }
			}	
		} catch (SocketTimeoutException e) {
            httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
			Log.e(logTag, "\nexception_request"+e.toString(), e);
			throw e;
		} catch (ClientProtocolException e){
             httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
             Log.e(logTag, "\nexception_request" + e.toString(), e);
			 throw e;
		} catch (HttpHostConnectException e){
             httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
            Log.e(logTag, "\nexception_request" + e.toString(), e);
			throw e;
		} catch (ConnectException e) {
            httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
			Log.e(logTag, "\nexception_request"+e.toString(), e);
			e.printStackTrace();
		} catch (IOException e){
			Log.e(logTag, "\nexception_request"+e.toString(), e);
			throw e;
		} finally {
            try {
                if (responseInputStream != null)
                    responseInputStream.close();
                if (responseInput != null)
                    responseInput.close();
                // Forces the next request to build a new client over the shared connection
                // manager.
                httpClient = null;
                System.gc();
            } catch (Exception e) {
            }
        }
		
		// Empty when the body is empty or the connection was refused.
		return responseString;
	}
	
	private void logDebug(String message){
		if (debugEnabled){
			Log.d(logTag, message);
		}
	}
	
	/**
	 * Create post request given url and params
	 * @param url: url to send the request to
	 * @param params: params that will be post in request
	 * @return post request with given url and params
	 * @throws HttpException if the params cannot be encoded
	 */
	private HttpPost createPostRequest(String url, Map<String, String> params) throws HttpException{
		HttpPost result = new HttpPost(url);
		// With null params the request has no body and returns before the Accept-Encoding and
		// User-Agent headers are set.
		if (params == null) return result;
		try {
			result.setEntity(new UrlEncodedFormEntity(toNameValuePairs(params)));
		} catch (UnsupportedEncodingException e){
			logDebug("Got exception in getPostEntity(). Cannot initialize parameter for post request!");
			e.printStackTrace();
			throw new HttpException("Unable to initialize POST request");
		}
		
		//get gzip
		result.setHeader("Accept-Encoding", "gzip");
		//set user agent
		result.setHeader("User-Agent", "ZingMe");
		
     	return result;
     }
	
	private static String buildQueryString(Map<String, String> params) {
		if (params == null)
			return "";
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : params.keySet()) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			// Pairs follow the map's iteration order and are encoded with the platform default
			// charset, e.g. {"q":"a b"} gives "q=a+b".
			sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(params.get(key)));
		}
		return sb.toString();
	}
	
	private static List<NameValuePair> toNameValuePairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			pairs.add(new BasicNameValuePair(key, params.get(key)));
		}
		return pairs;
	}
	
	/**
	 * Read content of response
	 * @param in : input stream represent content of response
	 * @return string content of response
	 */
	private static String readStream(InputStream in){
		// Every line gets "\n" appended, so "\r\n" becomes "\n" and a trailing "\n" is added even
		// if the body had none. An empty stream yields "".
		String result = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String line = null;

			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.gc();
			} finally {
				try {
					in.close();
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.gc();
				}
			}
			result =  sb.toString();
		} catch(Exception e){
			System.gc();
		}
		return result;
	}
}
