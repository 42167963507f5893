// Stand-in for Capacitor's Android runtime (the host program that loads the plugin): see README.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of an event or a call result: a JSONObject whose puts return it and throw nothing.
 */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    public JSObject put(String key, String value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            Logger.debug("JSObject", "put " + key + ": " + e.getMessage());
        }
        return this;
    }
}
