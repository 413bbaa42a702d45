/* Stand-in for the Gigya SDK (a sign-in service that can't be had here): written from this
 * app's calls only. See README.md. */
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of request parameters or response data.
 */
public class GSObject {
    private final JSONObject json;

    public GSObject() {
        this(new JSONObject());
    }

    public GSObject(JSONObject json) {
        this.json = json;
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value instanceof GSObject ? ((GSObject) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean containsKey(String key) {
        return json.has(key);
    }

    public String getString(String key) throws GSKeyNotFoundException {
        if (!json.has(key) || json.isNull(key)) throw new GSKeyNotFoundException(key);
        return json.optString(key);
    }

    public String getString(String key, String defaultValue) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : defaultValue;
    }

    /**
     * An object given as JSON text is read as an object too.
     */
    public GSObject getObject(String key) throws GSKeyNotFoundException {
        JSONObject object = json.optJSONObject(key);
        if (object == null && json.has(key)) {
            try {
                object = new JSONObject(json.optString(key));
            } catch (JSONException e) {
                object = null;
            }
        }
        if (object == null) throw new GSKeyNotFoundException(key);
        return new GSObject(object);
    }

    JSONObject getJson() {
        return json;
    }

    public String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
