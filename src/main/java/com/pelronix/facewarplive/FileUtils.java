/*
 * Copies a raw resource out to a file path in 8 KiB chunks after creating its folders; an
 * IOException while copying is logged, not thrown.
 */
package com.pelronix.facewarplive;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Copies the raw resource resId to the file at path, making its folder when needed. */
    public static void copyRawResource(Context context, int resId, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            InputStream in = context.getResources().openRawResource(resId);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Only the bytes read are written, e.g. a 10000-byte resource goes out as 8192 then
            // 1808.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e("FileUtils", "Can't copy resource to " + path, e);
        }
    }
}
