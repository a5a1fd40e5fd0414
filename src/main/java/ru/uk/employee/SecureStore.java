package ru.uk.employee;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte records in the app's private files, one folder per store name and one file per key. Each
 * write replaces the record whole, so a crash leaves the old or the new value.
 */
final class SecureStore {
    private final File folder;

    private SecureStore(File folder) { this.folder = folder; }

    static SecureStore open(Context context, String name) {
        File folder = new File(context.getFilesDir(), "secure-" + name);
        folder.mkdirs();
        return new SecureStore(folder);
    }

    private AtomicFile file(String key) { return new AtomicFile(new File(folder, URLEncoder.encode(key, StandardCharsets.UTF_8))); }

    /** The stored bytes, or an empty array when nothing is stored under the key. */
    byte[] read(String key) throws IOException {
        try { return file(key).readFully(); } catch (FileNotFoundException absent) { return new byte[0]; }
    }

    void write(String key, byte[] value) throws IOException {
        AtomicFile file = file(key); FileOutputStream out = file.startWrite();
        try { out.write(value); file.finishWrite(out); } catch (IOException failed) { file.failWrite(out); throw failed; }
    }

    /** The keys that hold a record. */
    List<String> keys() {
        List<String> keys = new ArrayList<>(); String[] names = folder.list();
        if (names != null) for (String name : names) if (!name.endsWith(".bak") && !name.endsWith(".new")) keys.add(URLDecoder.decode(name, StandardCharsets.UTF_8));
        return keys;
    }
}
