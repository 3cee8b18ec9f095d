/*
 * Sends a UTF-8 form-encoded POST whose only field, "post", carries the given data, and returns
 * the response body as text. Each call creates its own client.
 */
package net.ralrenex.pushnotification;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class httpManager {

	public httpManager() {

	}

	/**
	 * 通信メソッド
	 */
	public String doPost(String URL, String POST_data) {
		String result = null;

		try {
			HttpPost method = new HttpPost(URL);
			DefaultHttpClient client = new DefaultHttpClient();

			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
			nameValuePair.add(new BasicNameValuePair("post", POST_data));

			StringEntity paramEntity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
			// Turning chunking off sends a Content-Length header instead of chunked transfer
			// encoding.
			paramEntity.setChunked(false);

			paramEntity.setContentType("application/x-www-form-urlencoded");
			method.setEntity(paramEntity);
			HttpResponse response;
			response = client.execute(method);

			int status = response.getStatusLine().getStatusCode();

			if (status != HttpStatus.SC_OK) {
				Log.v("DEBUG_C2DM", "status = " + status);
				// This exception exists only to jump to the catch, which leaves result null.
				throw new Exception("");
			}

			Log.v("DEBUG_C2DM", "status = " + status);

			result = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {

		}

		return result;
	}
}
