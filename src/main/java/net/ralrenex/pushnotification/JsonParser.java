/*
 * Parses JSON replies whose top-level object holds an array under "ralrenex" into public fields,
 * and builds a JSONObject from a string map. Callers read entries, hash, uuid, gcmflag or objects
 * after a method returns true. Any JSONException, such as a missing key, a wrong type or malformed
 * text, makes a method return false. In that case the fields may hold values from elements
 * processed before the error.
 */
package net.ralrenex.pushnotification;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONパーサ
 *
 */

public class JsonParser {
	
	/**
	 * push_parse and author_parse replace this with a new list on each call.
	 */
	public List<TagObject> entries;

	public HashMap<String, String> hash;
	
	public String uuid;
	public String gcmflag;

	public JSONObject objects;

	/**
	 * Every element needs "title", "message" and "link" strings. One bad element returns false,
	 * leaving entries with the elements added before it.
	 */
	public boolean push_parse(String string) {
		try {
			JSONObject jsonObj = new JSONObject(string);
			JSONArray jArray = jsonObj.getJSONArray("ralrenex");
			int length = jArray.length();

			entries = new ArrayList<TagObject>(length);

			Log.v("C2DM DEBUG", "" + length);

			for (int i = 0; i < length; i++) {
				Log.v("C2DM DEBUG", jArray.toString());
				jsonObj = jArray.getJSONObject(i);
				entries.add(new TagObject(jsonObj.getString("title"), jsonObj
						.getString("message"), jsonObj.getString("link")));

			}

		} catch (JSONException e) {
			Log.d("NetaShare", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Each element writes the same "author" key, so the last one wins. For example,
	 * [{"author":"a"},{"author":"b"}] leaves {author=b}. The entries list is reset to empty here.
	 */
	public boolean author_parse(String string) {
		try {
			JSONObject jsonObj = new JSONObject(string);
			JSONArray jArray = jsonObj.getJSONArray("ralrenex");

			int length = jArray.length();
			Log.v("C2DM DEBUG", jArray.toString());
			entries = new ArrayList<TagObject>(length);

			Log.v("C2DM DEBUG", "" + length);
			hash = new HashMap<String, String>();

			for (int i = 0; i < length; i++) {
				jsonObj = jArray.getJSONObject(i);
				hash.put("author", jsonObj.getString("author"));

			}
		} catch (JSONException e) {
			Log.d("NetaShare", e.getMessage());
			return false;
		}
		return true;
	}

	public boolean uuid_parse(String string) {
		try {
			JSONObject jsonObj = new JSONObject(string);
			JSONArray jArray = jsonObj.getJSONArray("ralrenex");
			int length = jArray.length();

			// Here too the last element wins. An empty array leaves earlier uuid and gcmflag
			// values untouched.
			for (int i = 0; i < length; i++) {
				jsonObj = jArray.getJSONObject(i);
				uuid = jsonObj.getString("uuid");
				gcmflag = jsonObj.getString("gcmflag");
			}
		} catch (JSONException e) {
			Log.d("NetaShare", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * objects is replaced only when every put succeeds; a null key makes put throw, and objects
	 * then keeps its previous value.
	 */
	public boolean compose(HashMap<String, String> hash) {
		JSONObject obj = new JSONObject();
		try {
			for (Map.Entry<String, String> e : hash.entrySet()) {
				System.out.println(e.getKey() + " : " + e.getValue());
				obj.put(e.getKey(), e.getValue());
			}
			objects = obj;
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;
	}

}
