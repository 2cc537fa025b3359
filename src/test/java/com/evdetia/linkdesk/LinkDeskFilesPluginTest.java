package com.evdetia.linkdesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LinkDeskFilesPluginTest {

    private LinkDeskFilesPlugin plugin;

    @Before
    public void attach() {
        plugin = new LinkDeskFilesPlugin();
        plugin.attach(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.load();
    }

    private JSObject call(Consumer<PluginCall> method, String options) throws Exception {
        PluginCall c = new PluginCall(new JSObject(options));
        method.accept(c);
        c.await(5000);
        if (c.getError() != null) throw new Exception(c.getError());
        return c.getReply();
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void receivesAFileIntoDownloads() throws Exception {
        assertEquals("docs/a.txt", call(plugin::begin, "{id: '1', rel: 'docs/a.txt'}").getString("name"));
        call(plugin::chunk, "{id: '1', data: '" + b64("hello ") + "'}");
        call(plugin::chunk, "{id: '1', data: '" + b64("world") + "'}");
        String path = call(plugin::end, "{id: '1', ok: true}").getString("path");
        try (InputStream in = plugin.getContext().getContentResolver().openInputStream(Uri.parse(path))) {
            assertArrayEquals("hello world".getBytes(), in.readAllBytes());
        }
    }
}
