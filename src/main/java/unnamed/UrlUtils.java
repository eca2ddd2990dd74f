/*
 * Turns custom-scheme callback URLs into Bundles of string parameters. Each method rewrites the
 * scheme to http so java.net.URL accepts the string, then splits the query or fragment with
 * parseQuery. A MalformedURLException or IllegalArgumentException while parsing yields an empty
 * Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public final class UrlUtils {

    @SuppressWarnings("unused")
    private static boolean initialized = false;

    public static Bundle parseUrl(String url) {
        // hack to prevent MalformedURLException
        String m_url = url.replaceAll("(?i)zmconnect", "http");
        try {
            URL u = new URL(m_url);
            Bundle b = parseQuery(u.getQuery());
            Log.d("ZME_Utils", "after parseURL with Query : " + b);
            b.putAll(parseQuery(u.getRef()));
            Log.d("ZME_Utils", "after parseUrl : " + b);

            return b;
        } catch (MalformedURLException | IllegalArgumentException e) {
            Log.e("ZME_Utils", "got exception when parse URL");
            e.printStackTrace();
            return new Bundle();
        }
    }
    
    public static Bundle parseCreditsUrl(String url) {
        // hack to prevent MalformedURLException
        String m_url = "http://" + url.substring(12, url.length());
        m_url = m_url.replace("zmcredits://", "http://");
        Bundle b = null;
        String surl = m_url;
        String sret = "";
        String[] parts = m_url.split("#");
        if (parts == null) return null;
        if (parts.length == 1) {
        	surl = parts[0];
        } else if (parts.length >= 2){
        	surl = parts[0];
            sret = parts[1];
        }
        try {
            URL u = new URL(surl);
            b = parseQuery(u.getQuery());
            if (b != null) {
            	b.putString("ret", sret);
            }
            Log.d("ZME_Utils", "after parseURL with Query : " + b);
            // surl holds no '#', so getRef returns null and this adds nothing.
            b.putAll(parseQuery(u.getRef()));
            Log.d("ZME_Utils", "after parseUrl : " + b);

            return b;
        } catch (MalformedURLException | IllegalArgumentException e) {
            Log.e("ZME_Utils", "got exception when parse URL");
            e.printStackTrace();
            return new Bundle();
        }
    }

    public static Bundle parseHashUrl(String url) {
        // The whole URL is lowercased, so fragment keys and values come back in lowercase.
        String m_url = url.toLowerCase();
        m_url = m_url.replace("zmcredits", "http");
        Bundle b = null;
        String shash = "";
        String[] hash = m_url.split("#");
        if (hash == null) return null;
        if (hash.length == 1) {
        	m_url = hash[0];
        } else if (hash.length >= 2) {
        	m_url = hash[0];
            shash = hash[1];
        }
        try {
            // The URL is built only to reject malformed input, and just the fragment is parsed.
            // Without a '#', shash is "" and the result holds one empty key mapped to "".
            URL u = new URL(m_url);
            Log.d("ZME_Utils", "after parseURL with hash : " + shash);
            b = parseQuery(shash);
            if (b != null) {
            	b.putAll(b);
            }
            Log.d("ZME_Utils", "after parseUrl : " + b);

            return b;
        } catch (MalformedURLException | IllegalArgumentException e) {
            Log.e("ZME_Utils", "got exception when parse URL");
            e.printStackTrace();
            return new Bundle();
        }
    }

    private static Bundle parseQuery(String query) {
        Log.d("ZME_Utils", "query: " + query);
        Bundle parameters = new Bundle();
        if (query != null) {
            String[] parts = query.split("&");
            for (String part : parts) {
                String[] keyVal = part.split("=");
                // Only the text between the first and second '=' is kept, so a=1=2 gives a=1. A
                // part with no '=' maps its key to "".
                if (keyVal.length >= 2) {
                    parameters.putString(URLDecoder.decode(keyVal[0]), URLDecoder.decode(keyVal[1]));
                } else {
                    parameters.putString(URLDecoder.decode(keyVal[0]), "");
                }
            }
            return parameters;
        }
        return parameters;
    }
}
