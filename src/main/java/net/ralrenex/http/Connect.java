/*
 * Performs a blocking HTTP GET that returns the whole response body as bytes, and reports whether
 * an active network is connected. get builds its own client on every call and shuts it down
 * afterwards, so calls share no connection state. WebviewFragment calls it from a worker thread.
 */
package net.ralrenex.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP接続
 */

public class Connect {

	/**
	 * 通信メソッド
	 */
	public static byte[] get(String url) throws HttpException {

		byte[] res = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpParams httpParams = httpClient.getParams();
		// The 10 000 ms limit applies both to connecting and to each socket read; a timeout
		// reaches the caller as HttpException.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		HttpUriRequest httpRequest = new HttpGet(url);

		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// Only 200 returns a body. 404 gives "not found", and any other code, for example 500
			// or 204, gives "connection error".
			switch (httpResponse.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				res = EntityUtils.toByteArray(httpResponse.getEntity());
				break;
			case HttpStatus.SC_NOT_FOUND:
				// HttpException is not an IOException, so the catches below skip it and it reaches
				// the caller after the finally block runs.
				throw new HttpException("not found");
			default:
				throw new HttpException("connection error");
			}
		} catch (ClientProtocolException e) {
			Log.d("DEBUG_AB","ERROR:ClientProtocolException File Connect.java Line 50");
			throw new HttpException("connection error", e);
		} catch (IOException e) {
			Log.d("DEBUG_AB","ERROR:IOException File Connect.java Line 52");
			throw new HttpException("connection error", e);
		} finally {
			// This runs on both success and failure, after the body has already been copied into
			// memory.
			httpClient.getConnectionManager().shutdown();
		}

		return res;
	}

	/**
	 * ネット接続状態の確認
	 */
	public static boolean isConnected(Context context) {

		ConnectivityManager cm;
		NetworkInfo ni;
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ni = cm.getActiveNetworkInfo();
		
		// Null network info means there is no active network, so the result is false.
		return (ni != null) ? cm.getActiveNetworkInfo().isConnected() : false;

	}
}
