/*
 * Groups static file helpers. from copies a content or file Uri into the app cache under a
 * time-prefixed, sanitised name found by fileName. saveScaledPhotoToFile shrinks a bitmap and
 * writes it as JPEG, and refreshGallery asks the media scanner to index a path.
 */
package com.alrovik.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * Upper bound, in pixels, for the longer side of a saved photo.
     */
    private static final int MAX_SIDE = 1280;

    /** Copies the content behind uri into a cache file. */
    public static File from(Context context, Uri uri) throws IOException {
        if (context == null || uri == null) throw new IOException("No content");
        // The millisecond prefix keeps two copies of the same source apart in the cache directory.
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + fileName(context, uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null, and this turns that into an IOException;
            // try-with-resources still closes the output stream.
            if (in == null) throw new IOException("Cannot open " + uri);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return file;
    }

    private static String fileName(Context context, Uri uri) {
        String name = null;
        // Only content Uris are queried for a display name; other schemes go straight to the last
        // path segment.
        if ("content".equals(uri.getScheme())) {
            // Runtime errors from the provider are caught, so naming falls back to the path
            // segment instead of failing the copy.
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) name = c.getString(0);
            } catch (RuntimeException ignored) {
            }
        }
        if (name == null) name = uri.getLastPathSegment();
        // Every character that is not a word character, dot or hyphen becomes an underscore, e.g.
        // "my photo (1).jpg" becomes "my_photo__1_.jpg"; with no name at all, "file" is used.
        return name == null ? "file" : name.replaceAll("[^\\w.-]", "_");
    }

    public static void refreshGallery(Context context, String path) {
        if (context == null || path == null) return;
        // The application context is passed so the scan does not hold on to an activity.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** Writes bitmap, scaled down to at most MAX_SIDE pixels, as JPEG to path; null without a bitmap. */
    public static File saveScaledPhotoToFile(Context context, Bitmap bitmap, String path) {
        if (bitmap == null || path == null) return null;
        // scale = min(1, 1280 / longer side), so a 2560x1440 bitmap gets 0.5 and becomes 1280x720,
        // while an 800x600 bitmap keeps 1 and is written unscaled.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true) : bitmap;
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 80, whatever format the source had.
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure returns null, the same result as a missing bitmap or path.
            return null;
        }
        return file;
    }
}
