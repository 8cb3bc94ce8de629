/*
 * Wraps a name/value pair so it can go through Java serialization and round-trip through JSON with
 * toJson and fromJson.
 */
package com.garvenia.ipadvanced.model;

import java.io.Serializable;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A name/value pair that can be stored: as a Serializable and as a JSON object
 * {"name":..., "value":...}.
 */
public class SerializableBasicNameValuePair extends BasicNameValuePair implements Serializable {

	private static final long serialVersionUID = 1L;

	public SerializableBasicNameValuePair(String name, String value) {
		super(name, value);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("name", getName());
		// A null value is written as JSONObject.NULL so the key stays present and fromJson's
		// isNull check reads it back as null.
		object.put("value", getValue() == null ? JSONObject.NULL : getValue());
		return object;
	}

	/**
	 * A missing name makes getString throw JSONException.
	 */
	public static SerializableBasicNameValuePair fromJson(JSONObject object) throws JSONException {
		return new SerializableBasicNameValuePair(object.getString("name"),
				object.isNull("value") ? null : object.getString("value"));
	}
}
