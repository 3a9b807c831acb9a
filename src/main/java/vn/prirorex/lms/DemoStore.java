package vn.prirorex.lms;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * The page's durable demo store: one JSON envelope {"value": …} in the app's files directory.
 */
final class DemoStore {
    private final File file;

    DemoStore(Context context) { file = new File(context.getFilesDir(), "prirorex-demo-store.json"); }

    /** The stored envelope as text, or null when nothing was saved yet. */
    synchronized String readEnvelope() throws IOException {
        if (!file.exists()) return null;
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a temporary file and renames it over the old one, so a reader never sees half a value. */
    synchronized boolean writeValue(String value) {
        if (value == null) return false;
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("value", value).toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception e) {
            temp.delete();
            return false;
        }
    }
}
