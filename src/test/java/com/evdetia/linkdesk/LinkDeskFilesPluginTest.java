/*
 * Runs the plug-in's page-facing methods under Robolectric through RunPage, one call at a time,
 * and checks replies, reject messages, rows in the emulated MediaStore Downloads table, started
 * activities and queued events. Each test gets a fresh plug-in from start. A file picked on the
 * phone is faked by writing it into the app's external files dir and handing out its FileProvider
 * content URI. Uploads go begin, chunk, end, keyed by a page-chosen id. Reads go openRead, read,
 * closeRead, keyed by the returned token.
 */
package com.evdetia.linkdesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinkDeskFilesPluginTest {

    /**
     * FileProvider authority used to build picked URIs and, in the Android 9 test, the URI that
     * show is expected to hand out.
     */
    private static final String PROVIDER = "com.evdetia.linkdesk.fileprovider";
    private LinkDeskFilesPlugin plugin;

    @Before
    public void start() {
        // FileProvider keeps its roots from an earlier test's temp dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // A null launch intent means the Activity starts with no shared files pending.
        plugin = RunPage.start(null);
    }

    private PluginCall call(String method, String options) throws Exception {
        // RunPage waits up to 10 s for resolve or reject, so the returned call always holds an
        // outcome and either getReply or getError can be read.
        return RunPage.call(plugin, method, options);
    }

    private JSObject reply(String method, String options) throws Exception {
        // getReply is null for a rejected call, so only use this where the call must succeed.
        return call(method, options).getReply();
    }

    private static String b64(String s) {
        // NO_WRAP keeps the chunk on one line so it can sit inside the single-quoted options JSON;
        // "hello " encodes to "aGVsbG8g".
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** A picked file, as a content URI that tells its name and size. */
    private Uri picked(String name, String text) throws Exception {
        File f = new File(plugin.getContext().getExternalFilesDir(null), name);
        // getBytes writes one byte per ASCII character, so "hello" gives the size 5 that walk
        // reports.
        Files.write(f.toPath(), text.getBytes());
        return FileProvider.getUriForFile(plugin.getContext(), PROVIDER, f);
    }

    private Intent started() {
        // Pops one started intent per call, or null, so each show is read back by exactly one
        // started().
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int downloads() {
        // Counts every Downloads row, including one made by begin that has not reached end yet.
        try (Cursor c = plugin.getContext().getContentResolver().query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void receivesAFileIntoDownloads() throws Exception {
        // begin replies with the relative path, folder included, as the name.
        assertEquals("docs/a.txt", reply("begin", "{id: '1', rel: 'docs/a.txt'}").getString("name"));
        call("chunk", "{id: '1', data: '" + b64("hello ") + "'}");
        call("chunk", "{id: '1', data: '" + b64("world") + "'}");
        // On this SDK level the path is a content URI of the Downloads row, so reading it back
        // checks that both chunks were joined in order.
        String path = reply("end", "{id: '1', ok: true}").getString("path");
        try (InputStream in = plugin.getContext().getContentResolver().openInputStream(Uri.parse(path))) {
            assertArrayEquals("hello world".getBytes(), in.readAllBytes());
        }
        // The disk fills as the last bytes go out: that file is not reported, nor left behind
        Uri next = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                ContentUris.parseId(Uri.parse(path)) + 1);
        // The registered stream accepts every write and fails only on close, so the failure
        // surfaces at end.
        shadowOf(plugin.getContext().getContentResolver()).registerOutputStream(next,
                new ByteArrayOutputStream() {
                    @Override
                    public void close() throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
        call("begin", "{id: '2', rel: 'b.txt'}");
        call("chunk", "{id: '2', data: '" + b64("hello") + "'}");
        // end gives a null path and removes the failed row, leaving only the first file's row.
        assertTrue(reply("end", "{id: '2', ok: true}").isNull("path"));
        assertEquals(1, downloads());
    }

    @Test
    public void abandonsAFileAndRejectsBadChunks() throws Exception {
        call("begin", "{id: '1', rel: 'a.txt'}");
        // begin already makes a row before any data arrives.
        assertEquals(1, downloads());
        assertEquals("Unknown file", call("chunk", "{id: '2', data: 'YQ=='}").getError());
        // Only the presence of an error is checked for undecodable data, not its wording.
        assertNotNull(call("chunk", "{id: '1', data: '*not base64*'}").getError());
        // ok false abandons the upload: there is no path and its row is gone.
        assertTrue(reply("end", "{id: '1', ok: false}").isNull("path"));
        assertEquals(0, downloads());
        // A second end for an id already ended still resolves, with a null path.
        assertTrue(reply("end", "{id: '1', ok: true}").isNull("path"));
    }

    @Test
    public void resumeTellsTheBytesWritten() throws Exception {
        call("begin", "{id: '1', rel: 'a.txt'}");
        call("chunk", "{id: '1', data: '" + b64("hello") + "'}");
        call("pause", "{id: '1'}");
        // After the 5 bytes of "hello", resume reports have 5. An id that was never begun gives 0,
        // not an error.
        assertEquals(5, reply("resume", "{id: '1'}").getLong("have"));
        assertEquals(0, reply("resume", "{id: '2'}").getLong("have"));
    }

    @Test
    public void showOpensWhatCame() throws Exception {
        Uri uri = picked("a.txt", "hi");
        call("show", "{path: '" + uri + "'}");
        // The started intent wraps the VIEW intent in EXTRA_INTENT.
        Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        // The type comes from the .txt name, and the only flag set is the read grant.
        assertEquals("text/plain", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

        call("show", "{path: ''}");
        // An empty path opens the system Downloads list instead of one file.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());

        // With activity checking on, startActivity fails when nothing resolves the intent, and
        // show turns that failure into this message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("No app on this phone opens this file.", call("show", "{path: '" + uri + "'}").getError());
    }

    @Test
    public void walkDescribesPickedFiles() throws Exception {
        Uri a = picked("a.txt", "hello"), b = picked("b.bin", "hi");
        // The empty entry is skipped and order is kept. rel is the provider's display name, and
        // size is the byte count.
        JSObject items = reply("walk", "{paths: ['" + a + "', '', '" + b + "']}");
        assertEquals("[{\"path\":\"" + a + "\",\"rel\":\"a.txt\",\"size\":5},"
            + "{\"path\":\"" + b + "\",\"rel\":\"b.bin\",\"size\":2}]",
            items.getJSONArray("items").toString().replace("\\/", "/"));
    }

    @Test
    public void streamsAPickedFileFromAnOffset() throws Exception {
        Uri uri = picked("a.txt", "hello world");
        // from 6 skips "hello ", yet size is the whole file, 11, not the 5 remaining bytes.
        JSObject opened = reply("openRead", "{path: '" + uri + "', from: 6}");
        assertEquals(11, opened.getLong("size"));
        String token = "{token: '" + opened.getString("token") + "'}";
        assertEquals(b64("world"), reply("read", token).getString("data"));
        // Once the bytes run out, read returns empty data rather than an error.
        assertEquals("", reply("read", token).getString("data"));

        String closed = "{token: '" + reply("openRead", "{path: '" + uri + "'}").getString("token") + "'}";
        call("closeRead", closed);
        // A closed token reads as empty too.
        assertEquals("", reply("read", closed).getString("data"));
    }

    @Test
    public void takesFilesFromTheShareSheet() throws Exception {
        Uri a = picked("a.txt", "hello");
        // The share event is expected to be queued from the launch intent before the page listens,
        // and takeEvents waits up to 5 s for it.
        plugin = RunPage.start(RunPage.share(a.toString()));
        assertEquals(List.of("shared {}"), plugin.takeEvents(5_000));
        assertEquals("a.txt", reply("takeShared", "{}").getJSONArray("items").getJSONObject(0).getString("rel"));
        // takeShared drains the list, so a second take is empty.
        assertEquals(0, reply("takeShared", "{}").getJSONArray("items").length());

        // A running plug-in receiving a multi-URI share reports both items in one event.
        plugin.handleOnNewIntent(RunPage.share(a.toString(), picked("b.txt", "hi").toString()));
        assertEquals(List.of("shared {}"), plugin.takeEvents(5_000));
        assertEquals(2, reply("takeShared", "{}").getJSONArray("items").length());
    }

    @Test
    public void android9SavesIntoTheAppsDownloads() throws Exception {
        // Forcing SDK 28 sends saves to plain files instead of MediaStore.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        assertEquals("docs/a.txt", reply("begin", "{id: '1', rel: 'docs/a.txt'}").getString("name"));
        // A second begin with the same rel while the first is still open gets " (1)" before the
        // extension.
        assertEquals("docs/a (1).txt", reply("begin", "{id: '2', rel: 'docs/a.txt'}").getString("name"));
        String path = reply("end", "{id: '1', ok: true}").getString("path");
        File dir = plugin.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(new File(dir, "LinkDesk/docs/a.txt").getAbsolutePath(), path);

        call("show", "{path: '" + path + "'}");
        Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // show turns a plain file path into its FileProvider content URI.
        assertEquals(FileProvider.getUriForFile(plugin.getContext(), PROVIDER, new File(path)), view.getData());
    }

    @Test
    public void namesComeFromRel() throws Exception {
        // The plain file branch, as the fake MediaStore gives a name with no extension one
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // Repeated slashes collapse, and ':' and '?' each become '_'.
        assertEquals("a/b_c/d_.txt", reply("begin", "{id: '1', rel: 'a//b:c/d?.txt'}").getString("name"));
        // An empty rel falls back to the name "file".
        assertEquals("file", reply("begin", "{id: '2', rel: ''}").getString("name"));
    }
}
