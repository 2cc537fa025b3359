/*
 * Plays the host for the plug-in under Robolectric. start builds an Activity, optionally from a
 * launch intent, then attaches and loads the plug-in. call finds an annotated method by
 * reflection, invokes it and blocks until it resolves or rejects. The run test replays a script of
 * calls and prints each reply or error, then any events and started activities. Values from
 * earlier replies are filled into later lines through $name placeholders, so a token or path can
 * be reused.
 */
package com.evdetia.linkdesk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: does the host's part for the plug-in, under Robolectric. Reads the page's calls from
 * the file that -Dcalls names, one a line, and prints each reply, event and started activity:
 * mvn -q test -Dtest=RunPage -Dcalls=sample.calls
 */
@RunWith(RobolectricTestRunner.class)
public class RunPage {

    /**
     * Matches a placeholder such as $token, whose name is looked up among keys of earlier replies.
     */
    private static final Pattern KEY = Pattern.compile("\\$(\\w+)");

    /** Creates the plug-in on an Activity launched by this intent (or none), as the host does. */
    static LinkDeskFilesPlugin start(Intent launch) {
        LinkDeskFilesPlugin plugin = new LinkDeskFilesPlugin();
        // setup takes the Activity through create, start and resume before attach, so the plug-in
        // gets a live context in load.
        plugin.attach(Robolectric.buildActivity(Activity.class, launch).setup().get());
        plugin.load();
        return plugin;
    }

    /** Calls the plug-in's @PluginMethod of that name with these options and waits for its outcome. */
    static PluginCall call(LinkDeskFilesPlugin plugin, String method, String options) throws Exception {
        // getMethod finds only public methods that take exactly one PluginCall; anything else
        // throws NoSuchMethodException.
        Method m = plugin.getClass().getMethod(method, PluginCall.class);
        // Public methods without the annotation are refused, so a script can reach only page
        // methods.
        if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
        // org.json parses leniently, which is why options with single quotes and unquoted keys
        // work.
        PluginCall call = new PluginCall(new JSObject(options));
        m.invoke(plugin, call);
        // Waiting on the call's latch lets methods that answer from another thread still be seen;
        // no outcome in 10 s throws, naming the method.
        if (!call.await(10_000)) throw new TimeoutException(method + " gave no outcome");
        return call;
    }

    /** The phone's share sheet: one URI is sent alone, several as a list. */
    static Intent share(String... uris) {
        ArrayList<Uri> list = new ArrayList<>();
        for (String u : uris) list.add(Uri.parse(u));
        // A single URI goes as ACTION_SEND. Any other count, zero included, goes as
        // ACTION_SEND_MULTIPLE with a list.
        return list.size() == 1
            ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, list.get(0))
            : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
    }

    private static String describe(Intent i) {
        // Recurses so that a wrapping intent prints its inner one in brackets.
        Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return i.getAction() + " " + i.getData() + " " + i.getType() + " flags=0x"
            + Integer.toHexString(i.getFlags()) + (inner != null ? " [" + describe(inner) + "]" : "");
    }

    @Test
    public void run() throws Exception {
        Map<String, String> last = new HashMap<>();
        LinkDeskFilesPlugin plugin = null;
        // Each non-blank line is either "method {options}" or "share uri uri ...".
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            Matcher key = KEY.matcher(line.trim());
            StringBuilder filled = new StringBuilder();
            // A placeholder with no earlier value stays as written, for example $token before any
            // openRead reply.
            while (key.find()) {
                key.appendReplacement(filled, Matcher.quoteReplacement(last.getOrDefault(key.group(1), key.group())));
            }
            // The split limit of 2 keeps options JSON that contains spaces in one piece.
            String[] words = key.appendTail(filled).toString().split("\\s+", 2);
            boolean sharing = words[0].equals("share");
            Intent sent = sharing ? share(words[1].split("\\s+")) : null;
            // The first line creates the plug-in, with a share line becoming the launch intent.
            // Later share lines go to handleOnNewIntent instead.
            if (plugin == null) {
                plugin = start(sent);
            } else if (sharing) {
                plugin.handleOnNewIntent(sent);
            }
            if (!sharing) {
                PluginCall call = call(plugin, words[0], words.length > 1 ? words[1] : "{}");
                JSObject reply = call.getReply();
                // A null reply means the call was rejected.
                if (reply == null) {
                    System.out.println(words[0] + " !> " + call.getError());
                } else {
                    System.out.println(words[0] + " -> " + reply.toString().replace("\\/", "/"));
                    // Each reply key is kept as text, with a later reply overwriting the same key.
                    // Non-string values, such as an items array, are stored as their JSON text.
                    reply.keys().forEachRemaining(k -> last.put(k, reply.optString(k)));
                }
            }
            // After a share it waits up to 5 s for the event; after a call it takes only the
            // events already queued.
            for (String event : plugin.takeEvents(sharing ? 5_000 : 0)) System.out.println("event " + event);
            Intent started;
            // Drains every activity this line started, in order.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("activity " + describe(started));
            }
        }
    }
}
