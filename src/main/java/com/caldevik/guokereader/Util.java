/*
 * Static helpers for debug logging, centred toast messages and copying a file out of the app's
 * assets into a directory.
 */
package com.caldevik.guokereader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
    /**
     * DEBUG is a compile-time true, so both Log overloads always write to Log.d.
     */
    public static final boolean DEBUG = true;
    private static final String TAG = "guokeReader";

    public static void Log(String tag, String log) {
        if (DEBUG) {
            Log.d(tag, log);
        }
    }

    /**
     * Uses the fixed tag guokeReader instead of a caller tag.
     */
    public static void Log(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }

    public static void showResult(Context context, String result) {
        Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Unlike the String overload, this one uses a short duration and skips a null context.
     */
    public static void showResult(Context context, int id) {
        if (null != context) {
            Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The copy is written to destPath under the asset's own name, so a fileName whose subfolder is
     * missing under destPath makes the FileOutputStream fail. Any IOException is logged, not
     * thrown, and the finally block closes whatever stream is still open.
     */
    public static void copyFromAssets(Context context, String fileName, String destPath) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fileName);
            File outFile = new File(destPath, fileName);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (IOException e) {
            Log(TAG, "Failed to copy asset file: " + fileName + " exception => " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1 KB chunks and writes only the bytes read, so a 2500-byte asset is written as
        // 1024, 1024 and 452 bytes.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
