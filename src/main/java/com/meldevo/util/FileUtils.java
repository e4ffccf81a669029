package com.meldevo.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.meldevo.tool.Logd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件与图片工具 (头像选择/压缩/上传用)
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** 压缩后的最大宽高 */
    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;

    /**
     * SD卡是否可用
     */
    public static boolean isSdcardExisting() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Decodes the image at path scaled down (power-of-two sampling) to fit MAX_WIDTH x MAX_HEIGHT.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap getSmallImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the size; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles while a further halving would still reach a limit: 2000x1500 gives 4, decoded at
        // 500x375. An unreadable file leaves the sizes at -1 and the loop stops at 1.
        while (options.outWidth / (inSampleSize * 2) >= MAX_WIDTH
                || options.outHeight / (inSampleSize * 2) >= MAX_HEIGHT) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Saves the bitmap as a JPEG in the temp dir (the app's cache dir on Android), overwriting the
     * previous one, and returns the file; null when bitmap is null or writing fails.
     */
    public static File saveBitmapFile(Bitmap bitmap) {
        if (bitmap == null) {
            Logd.e(TAG, "saveBitmapFile: no bitmap");
            return null;
        }
        // Fixed name, so each call overwrites the last file; upload it before saving another.
        File file = new File(System.getProperty("java.io.tmpdir"), "mwdl_avatar_small.jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG quality 80 on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            return file;
        } catch (IOException e) {
            Logd.e(TAG, "saveBitmapFile: " + e);
            return null;
        } finally {
            // Also runs after the return of file; close errors are ignored.
            closeQuietly(out);
        }
    }

    /**
     * A readable file path for a picked image Uri: file Uris give their path, content Uris the
     * MediaStore data column when that file is readable, otherwise a copy in the cache dir.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // file: Uris need no query.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other scheme gives null.
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String path = queryDataColumn(context, uri);
        // The data column may be missing or point to a file this app cannot read, hence the copy.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no data column; that is
                // caught below and returns null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            Logd.e(TAG, "queryDataColumn: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // Fixed name, so each pick overwrites the previous copy.
        File file = new File(context.getCacheDir(), "mwdl_avatar_picked");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Without a stream nothing is written and null is returned.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logd.e(TAG, "copyToCache: " + e);
            return null;
        } finally {
            // Both are closed even when copying fails; a partly written file may stay in the
            // cache.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
