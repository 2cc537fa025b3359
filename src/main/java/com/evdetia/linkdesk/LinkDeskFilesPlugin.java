/*
 * Lets the web page save incoming files to the phone's Downloads, open them, stream picked files
 * out, and pick up files shared into the app. Receiving runs begin, then chunk calls carrying
 * base64 pieces, then end, all keyed by a caller-chosen id in the incoming map; pause flushes and
 * resume reports bytes written so far. Sending runs walk to describe picked URIs, openRead to get
 * a token for a stream kept in reads, read until it returns empty data, then closeRead. Most calls
 * queue their work on one single-thread executor, so calls for one file run in arrival order; show
 * runs on the UI thread and takeShared on the calling thread. Shared intents are described into
 * the shared list, and a "shared" event tells the page to collect them with takeShared.
 */
package com.evdetia.linkdesk;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "LinkDeskFiles")
public class LinkDeskFilesPlugin extends Plugin {

    /**
     * Subfolder created under Downloads: the public Downloads on Android 10+, the app's own
     * external Downloads folder below that.
     */
    private static final String FOLDER = "LinkDesk";
    /**
     * Each read call returns at most 64 KiB of raw bytes, which is 87,384 characters once base64
     * encoded (21,846 groups of 4).
     */
    private static final int READ_BYTES = 64 * 1024;

    /**
     * State of one file being received; begin sets either uri or file, depending on the Android
     * version.
     */
    private static class Incoming {
        OutputStream out;          // where the bytes land
        Uri uri;                   // the pending Downloads row (Android 10+)
        File file;                 // the plain file (Android 9 and below)
        long written;              // bytes already on disk (for resume)
        String shown;              // the name the user sees
    }

    /**
     * Keyed by the id the page passes to begin, chunk and end; every access locks the map itself.
     */
    private final Map<String, Incoming> incoming = new HashMap<>();
    /**
     * Streams opened by openRead, keyed by a random token; an entry leaves only through closeRead.
     */
    private final Map<String, InputStream> reads = new HashMap<>();
    /**
     * One worker thread: a chunk queued after begin for the same id always sees the entry begin
     * stored, and pieces are written in the order their calls arrived.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // Files handed to us (the share sheet) before the web page is ready
    // to hear about them. Handed over again when the page asks.
    private final List<JSObject> shared = new ArrayList<>();

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }

    // ── receiving ───────────────────────────────────────────────────────

    private static String clean(String name) {
        // Replaces slashes, backslashes, reserved characters and control characters with
        // underscores, then trims; "a/b:c.txt" becomes "a_b_c.txt".
        String n = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // These names would resolve to the folder itself or its parent, so they are replaced.
        if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "file";
        // Caps the name at 120 characters, which can cut off the extension of a very long name.
        return n.length() > 120 ? n.substring(0, 120) : n;
    }

    /**
     * Looks up the type from the text after the last dot, lowercased ("report.PDF" gives "pdf"),
     * falling back to application/octet-stream when the map knows no type.
     */
    private static String mimeOf(String name) {
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) ext = name.substring(dot + 1).toLowerCase();
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m != null ? m : "application/octet-stream";
    }

    // Start an incoming file: a pending Downloads row on Android 10+,
    // a file in the app's own Downloads folder below that.
    @PluginMethod
    public void begin(PluginCall call) {
        // A missing id falls back to "", so calls without an id all share one slot.
        final String id = call.getString("id", "");
        final String rel = call.getString("rel", "file");
        io.execute(() -> {
            try {
                // Folders come as a path in the name
                String[] parts = rel.split("/");
                // Last segment is the file name and the rest become folders: "photos/trip/a.jpg"
                // gives name "a.jpg" and dirs "/photos/trip".
                String name = clean(parts[parts.length - 1]);
                StringBuilder dirs = new StringBuilder();
                // Empty segments (from "//" or a leading "/") are skipped, and only the first 20
                // folder levels are kept.
                for (int i = 0; i < parts.length - 1 && i < 20; i++) {
                    if (!parts[i].isEmpty()) {
                        dirs.append('/').append(clean(parts[i]));
                    }
                }

                Incoming in = new Incoming();
                String shown;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    v.put(MediaStore.Downloads.MIME_TYPE, mimeOf(name));
                    v.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + dirs);
                    // Marking the row pending keeps it out of other apps' view until end clears
                    // the flag.
                    v.put(MediaStore.Downloads.IS_PENDING, 1);
                    in.uri = resolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if (in.uri == null) throw new Exception("Downloads refused the file");
                    in.out = resolver().openOutputStream(in.uri);
                    // The phone may rename to avoid a clash — ask it what it did
                    try (Cursor c = resolver().query(in.uri,
                        new String[] { MediaStore.Downloads.DISPLAY_NAME }, null, null, null)) {
                        if (c != null && c.moveToFirst()) name = c.getString(0);
                    }
                    // Drops the leading slash of dirs: "photos/trip" plus "a (1).jpg" gives
                    // "photos/trip/a (1).jpg".
                    shown = (dirs.length() > 0 ? dirs.substring(1) + "/" : "") + name;
                } else {
                    File dir = new File(getContext().getExternalFilesDir(
                        Environment.DIRECTORY_DOWNLOADS), FOLDER + dirs);
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new Exception("Can't make the folder");
                    File f = new File(dir, name);
                    // Tries numbered names until one is free: "a.jpg" taken gives "a (1).jpg",
                    // then "a (2).jpg". With dot > 0, a name like ".bashrc" is all base and
                    // becomes ".bashrc (1)".
                    for (int i = 1; f.exists(); i++) {
                        int dot = name.lastIndexOf('.');
                        String base = dot > 0 ? name.substring(0, dot) : name;
                        String ext = dot > 0 ? name.substring(dot) : "";
                        f = new File(dir, base + " (" + i + ")" + ext);
                    }
                    in.file = f;
                    in.out = new FileOutputStream(f);
                    shown = (dirs.length() > 0 ? dirs.substring(1) + "/" : "") + f.getName();
                }

                in.shown = shown;
                synchronized (incoming) {
                    // Stored only once the output stream is open, so chunk calls never find an
                    // entry without one.
                    incoming.put(id, in);
                }

                JSObject ret = new JSObject();
                ret.put("name", shown);
                call.resolve(ret);
            } catch (Exception e) {
                // Any failure along the way rejects begin and stores no entry for the id.
                call.reject(e.getMessage() != null ? e.getMessage() : "Can't save the file");
            }
        });
    }

    private Incoming get(String id) {
        synchronized (incoming) {
            return incoming.get(id);
        }
    }

    // One piece of a file, written straight to disk.
    @PluginMethod
    public void chunk(PluginCall call) {
        final String id = call.getString("id", "");
        final String data = call.getString("data", "");
        io.execute(() -> {
            Incoming in = get(id);
            if (in == null) {
                call.reject("Unknown file");
                return;
            }
            try {
                // NO_WRAP decoding; malformed base64 throws and the call is rejected with nothing
                // written. written counts decoded bytes, not base64 characters.
                byte[] b = Base64.decode(data, Base64.NO_WRAP);
                in.out.write(b);
                in.written += b.length;
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Write failed");
            }
        });
    }

    // The file arrived whole, or it didn't. Either way, the phone hears now.
    @PluginMethod
    public void end(PluginCall call) {
        final String id = call.getString("id", "");
        // Treated as failure unless the page explicitly passes ok: true.
        final boolean ok = Boolean.TRUE.equals(call.getBoolean("ok", false));
        io.execute(() -> {
            Incoming in;
            synchronized (incoming) {
                in = incoming.remove(id);
            }
            JSObject ret = new JSObject();
            // An unknown or already-ended id resolves with a null path instead of rejecting.
            if (in == null) {
                ret.put("path", (String) null);
                call.resolve(ret);
                return;
            }
            boolean closed = true;
            try {
                in.out.close();
            } catch (Exception e) {
                // The last bytes didn't reach the disk (it may be full), so the file failed.
                closed = false;
            }

            try {
                // The file is published only when the sender reported success and the close
                // flushed every byte.
                if (ok && closed) {
                    if (in.uri != null) {
                        ContentValues v = new ContentValues();
                        // Clearing the pending flag makes the row visible; the page receives the
                        // content URI string, which show accepts as-is.
                        v.put(MediaStore.Downloads.IS_PENDING, 0);
                        resolver().update(in.uri, v, null, null);
                        ret.put("path", in.uri.toString());
                    } else {
                        // Below Android 10 the page receives a plain path, which show wraps
                        // through the FileProvider.
                        ret.put("path", in.file.getAbsolutePath());
                    }
                } else {
                    // Failed — leave nothing behind
                    if (in.uri != null) resolver().delete(in.uri, null, null);
                    else if (in.file != null) in.file.delete();
                    ret.put("path", (String) null);
                }
            } catch (Exception e) {
                ret.put("path", (String) null);
            }
            call.resolve(ret);
        });
    }

    // Push whatever is buffered for this file out to disk.
    @PluginMethod
    public void pause(PluginCall call) {
        final String id = call.getString("id", "");
        io.execute(() -> {
            // An unknown id still resolves; flush errors are ignored and the entry stays in place.
            Incoming in = get(id);
            if (in != null) {
                try {
                    in.out.flush();
                } catch (Exception ignored) {}
            }
            call.resolve();
        });
    }

    // How much of this file is already on disk here — so a sender who
    // reappears knows where to carry on from.
    @PluginMethod
    public void resume(PluginCall call) {
        final String id = call.getString("id", "");
        io.execute(() -> {
            Incoming in = get(id);
            JSObject ret = new JSObject();
            // Reports 0 for an unknown id, including one that end has already removed.
            ret.put("have", in != null ? in.written : 0L);
            call.resolve(ret);
        });
    }

    // ── opening what came ───────────────────────────────────────────────

    @PluginMethod
    public void show(PluginCall call) {
        final String path = call.getString("path", "");
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent;
                // No path opens the system Downloads list instead of a single file.
                if (path == null || path.isEmpty()) {
                    intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                } else {
                    // Content URIs are used directly; a file path is wrapped with the authority
                    // package name plus ".fileprovider", which throws if the path lies outside
                    // that provider's roots and lands in the generic reject.
                    Uri uri = path.startsWith("content:")
                        ? Uri.parse(path)
                        : FileProvider.getUriForFile(getContext(),
                            getContext().getPackageName() + ".fileprovider", new File(path));
                    String type = resolver().getType(uri);
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    view.setDataAndType(uri, type != null ? type : mimeOf(path));
                    // Lets the chosen viewer read a URI that belongs to this app.
                    view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent = Intent.createChooser(view, null);
                }
                // Needed because the activity is started through the context rather than directly
                // from the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                call.resolve();
            } catch (ActivityNotFoundException e) {
                call.reject("No app on this phone opens this file.");
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Can't open it");
            }
        });
    }

    // ── sending files ───────────────────────────────────────────────────

    // Describe each picked file: its name and size. Nothing is read
    // from the files here.
    @PluginMethod
    public void walk(PluginCall call) {
        // Each entry is a URI string; empty entries are skipped.
        final JSArray paths = call.getArray("paths", new JSArray());
        io.execute(() -> {
            JSArray items = new JSArray();
            for (int i = 0; i < paths.length(); i++) {
                String uriStr = paths.optString(i, "");
                if (uriStr.isEmpty()) continue;
                Uri uri = Uri.parse(uriStr);
                JSObject item = describe(uri);
                // URIs whose query fails are dropped, so items can be shorter than paths.
                if (item != null) items.put(item);
            }
            JSObject ret = new JSObject();
            ret.put("items", items);
            call.resolve(ret);
        });
    }

    /**
     * Reads the display name and size from the provider; an unknown size (-1) is reported as 0,
     * and a missing name falls back to the URI's last path segment, then "file".
     */
    private JSObject describe(Uri uri) {
        String name = null;
        long size = -1;
        try (Cursor c = resolver().query(uri,
                new String[] {
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE,
                }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                if (!c.isNull(0)) name = c.getString(0);
                if (!c.isNull(1)) size = c.getLong(1);
            }
        } catch (Exception e) {
            return null;
        }
        if (name == null) name = uri.getLastPathSegment() != null
            ? uri.getLastPathSegment() : "file";
        JSObject item = new JSObject();
        item.put("path", uri.toString());
        // Only the cleaned bare name is returned, never a folder path.
        item.put("rel", clean(name));
        item.put("size", Math.max(size, 0));
        return item;
    }

    // Open a picked file for a pull: size it, remember the stream.
    @PluginMethod
    public void openRead(PluginCall call) {
        final String path = call.getString("path", "");
        // Read straight from the call data, so a missing "from" means starting at byte 0.
        final long skip = call.getData().optLong("from", 0);
        io.execute(() -> {
            InputStream in = null;
            try {
                Uri uri = Uri.parse(path);
                in = resolver().openInputStream(uri);
                if (in == null) throw new Exception("Can't read it");
                // Skip what the sender already has on disk
                long left = skip;
                // skip may move less than asked, so it loops: from = 100000 could skip 65536 and
                // then 34464. A zero or negative return ends the loop, leaving the stream wherever
                // it stopped.
                while (left > 0) {
                    long s = in.skip(left);
                    if (s <= 0) break;
                    left -= s;
                }
                String token = UUID.randomUUID().toString();
                synchronized (reads) {
                    reads.put(token, in);
                }
                // The size returned is the whole file's size, not what is left after skipping.
                JSObject item = describe(uri);
                JSObject ret = new JSObject();
                ret.put("token", token);
                ret.put("size", item != null ? item.getLong("size") : 0);
                call.resolve(ret);
            } catch (Exception e) {
                // The stream is stored under no token yet, so nothing else would close it.
                if (in != null) try { in.close(); } catch (Exception ignored) {}
                call.reject(e.getMessage() != null ? e.getMessage() : "Can't read it");
            }
        });
    }

    /**
     * Returns one piece of up to 64 KiB per call, or "" when the stream is finished, the token is
     * unknown or nothing was read; the page reads until it gets "".
     */
    @PluginMethod
    public void read(PluginCall call) {
        final String token = call.getString("token", "");
        io.execute(() -> {
            InputStream in;
            synchronized (reads) {
                in = reads.get(token);
            }
            JSObject ret = new JSObject();
            try {
                byte[] buf = new byte[READ_BYTES];
                int n = in == null ? -1 : in.read(buf);
                ret.put("data", n > 0
                    ? Base64.encodeToString(buf, 0, n, Base64.NO_WRAP) : "");
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Read failed");
            }
        });
    }

    /**
     * Removes the token first, so later read calls on it return ""; unknown tokens still resolve.
     */
    @PluginMethod
    public void closeRead(PluginCall call) {
        final String token = call.getString("token", "");
        io.execute(() -> {
            InputStream in;
            synchronized (reads) {
                in = reads.remove(token);
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {}
            }
            call.resolve();
        });
    }

    // ── getting files from the share sheet ──────────────────────────────

    @Override
    public void load() {
        // Takes a share that launched the app before the page existed.
        take(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        take(intent);
    }

    /**
     * Only SEND and SEND_MULTIPLE intents carrying stream URIs are taken; anything else returns
     * untouched.
     */
    private void take(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        final List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> us = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (us != null) uris.addAll(us);
        } else {
            return;
        }
        if (uris.isEmpty()) return;
        // So the same intent isn't taken twice
        intent.setAction(Intent.ACTION_MAIN);
        // Provider queries run on the worker thread; the true flag asks Capacitor to keep the
        // event if no listener is attached yet.
        io.execute(() -> {
            synchronized (shared) {
                for (Uri u : uris) {
                    JSObject item = describe(u);
                    if (item != null) shared.add(item);
                }
            }
            notifyListeners("shared", new JSObject(), true);
        });
    }

    @PluginMethod
    public void takeShared(PluginCall call) {
        JSArray items = new JSArray();
        synchronized (shared) {
            for (JSObject it : shared) items.put(it);
            shared.clear();
        }
        JSObject ret = new JSObject();
        ret.put("items", items);
        call.resolve(ret);
    }
}
