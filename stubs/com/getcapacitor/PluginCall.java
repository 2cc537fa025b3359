// Stand-in for Capacitor's Android runtime (a host program, not rebuilt here): one call from the
// page, holding its options, that hands its outcome back to whoever made it.
package com.getcapacitor;

import org.json.JSONArray;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final JSObject data;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile JSObject reply;
    private volatile String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray v = data.optJSONArray(name);
        if (v == null) return defaultValue;
        JSArray a = new JSArray();
        for (int i = 0; i < v.length(); i++) a.put(v.opt(i));
        return a;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject ret) {
        reply = ret;
        done.countDown();
    }

    public void reject(String message) {
        error = message;
        done.countDown();
    }

    /** Host side: waits up to millis for the outcome; false if none came. */
    public boolean await(long millis) throws InterruptedException {
        return done.await(millis, TimeUnit.MILLISECONDS);
    }

    /** Host side: the reply, or null when the call was rejected or has no outcome yet. */
    public JSObject getReply() {
        return reply;
    }

    /** Host side: the reject message, or null. */
    public String getError() {
        return error;
    }
}
