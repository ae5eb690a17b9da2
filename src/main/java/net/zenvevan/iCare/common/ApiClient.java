/*
 * Keeps one shared Volley request queue and builds GET URLs for server scripts. init must run with
 * a Context before getInstance returns non-null, and later init calls keep the first instance. The
 * queue is created lazily and then reused by add.
 */
package net.zenvevan.iCare.common;

import android.content.Context;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;

import net.zenvevan.iCare.api.RequestParams;

public class ApiClient {
  private static ApiClient instance;
  private static Context appContext;
  private com.android.volley.RequestQueue requestQueue;

  private ApiClient(Context context) {
    appContext = context;
    requestQueue = getRequestQueue();
  }

  public static synchronized ApiClient getInstance() {
    return instance;
  }

  public static synchronized void init(Context context) {
    if (instance == null) {
      instance = new ApiClient(context);
    }
  }

  public <T> void add(com.android.volley.Request<T> request) {
    getRequestQueue().add(request);
  }

  public com.android.volley.RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      // Installs a process-wide cookie store before the queue exists, so cookies the server sets
      // are sent on later requests.
      CookieHandler.setDefault(new CookieManager());
      requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(appContext.getApplicationContext());
    }
    return requestQueue;
  }

  public String buildUrl(RequestParams params) {
    String dataPart = "";
    String encodedKey;
    String encodedValue;
    try {
      // Index 0 names the script, so pairs start at 1. Each key and value is UTF-8 URL-encoded and
      // the pairs are joined with &; for example (q, a b) gives q=a+b.
      for (int ii = 1; ii < params.size(); ++ii) {
        if (ii > 1) {
          dataPart += "&";
        }
        encodedKey = URLEncoder.encode(params.get(ii).first, "UTF-8");
        encodedValue = URLEncoder.encode(params.get(ii).second, "UTF-8");
        dataPart += encodedKey + "=" + encodedValue;
      }
    } catch (Exception e) {
      return null;
    }

    // The first entry holds the script name; the remaining entries are query parameters. The
    // setting icare.server points the app at another server.
    String url = System.getProperty("icare.server", "http://203.0.113.1/php/") + params.get(0).second + ".php" + "?" + dataPart;
    Log.d("url", "url = " + url);
    return url;
  }
}
