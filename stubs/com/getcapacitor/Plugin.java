// Stand-in for Capacitor's Android runtime (a host program, not rebuilt here): the base of a
// plug-in, joined by the host to the app's Activity, keeping the events it sends to the page.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Plugin {

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private boolean listening;

    /** Host side: joins the plug-in to the app's Activity. */
    public void attach(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called by the host once the plug-in is joined. */
    public void load() {}

    /** Called by the host when the running app receives a new intent. */
    protected void handleOnNewIntent(Intent intent) {}

    /** Keeps the event for the page; with no page listening yet, only a retained one is kept. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        synchronized (events) {
            if (listening || retainUntilConsumed) events.add(eventName + " " + data);
            events.notifyAll();
        }
    }

    /**
     * Host side: the page listens, waiting up to millis for an event, and takes each one kept,
     * as "name json".
     */
    public List<String> takeEvents(long millis) throws InterruptedException {
        synchronized (events) {
            listening = true;
            long end = System.currentTimeMillis() + millis;
            for (long left = millis; events.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
                events.wait(left);
            }
            List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }
}
