// Stand-in for Capacitor's Android runtime (a host program, not rebuilt here): a JSON object
// passed between the page and the plug-in, whose put forms throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** A null value is kept as JSON null, so the page sees the key. */
    public JSObject put(String key, String value) {
        return put(key, (Object) (value != null ? value : JSONObject.NULL));
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public long getLong(String key) {
        return optLong(key);
    }
}
