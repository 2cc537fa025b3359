package com.evdetia.linkdesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LinkDeskFilesPluginTest {

    private LinkDeskFilesPlugin plugin;

    @Before
    public void start() {
        plugin = RunPage.start(null);
    }

    private JSObject call(String method, String options) throws Exception {
        return RunPage.call(plugin, method, options).getReply();
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void receivesAFileIntoDownloads() throws Exception {
        assertEquals("docs/a.txt", call("begin", "{id: '1', rel: 'docs/a.txt'}").getString("name"));
        call("chunk", "{id: '1', data: '" + b64("hello ") + "'}");
        call("chunk", "{id: '1', data: '" + b64("world") + "'}");
        String path = call("end", "{id: '1', ok: true}").getString("path");
        try (InputStream in = plugin.getContext().getContentResolver().openInputStream(Uri.parse(path))) {
            assertArrayEquals("hello world".getBytes(), in.readAllBytes());
        }
    }
}
