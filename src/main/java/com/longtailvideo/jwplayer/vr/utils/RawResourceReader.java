/*
 * Reads a raw resource in 4 KB chunks into memory and returns it decoded as UTF-8, turning a read
 * failure into an unchecked exception.
 */
package com.longtailvideo.jwplayer.vr.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a raw resource, such as a script or shader, as UTF-8 text.
 */
public class RawResourceReader {

    public static String readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read returns -1 at end of stream; each chunk may be shorter than the
            // buffer.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // Decodes only after all bytes are in, so a multi-byte character split across two
            // chunks still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Cannot read raw resource " + resId, e);
        }
    }
}
